// Stands in for the host's fax list entry (not the host).
package de.starface.integration.uci.java.v30.types;

import de.starface.integration.uci.java.v30.values.FaxListEntryFolder;

public class FaxListEntry {

  private final int id;
  private final FaxListEntryFolder folder;
  private final String callerNumber;
  private final String calledNumber;
  private final boolean partial;

  public FaxListEntry(final int id, final FaxListEntryFolder folder, final String callerNumber,
      final String calledNumber, final boolean partial) {
    this.id = id;
    this.folder = folder;
    this.callerNumber = callerNumber;
    this.calledNumber = calledNumber;
    this.partial = partial;
  }

  public int getId() {
    return id;
  }

  public FaxListEntryFolder getFolder() {
    return folder;
  }

  public String getCallerNumber() {
    return callerNumber;
  }

  public String getCalledNumber() {
    return calledNumber;
  }

  public boolean isPartial() {
    return partial;
  }

  @Override
  public String toString() {
    return "FaxListEntry[" + id + " " + folder + " " + callerNumber + " -> " + calledNumber
        + (partial ? " partial" : "") + "]";
  }
}
