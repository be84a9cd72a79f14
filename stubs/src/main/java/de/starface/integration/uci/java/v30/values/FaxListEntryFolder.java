// Stands in for the host's fax folders (not the host).
package de.starface.integration.uci.java.v30.values;

public enum FaxListEntryFolder {
  NEW, SENT, ARCHIVE
}
