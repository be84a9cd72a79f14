// Stands in for the host's defaults (not the host): the fax storage folder is the system property
// standin.faxStorage.
package de.vertico.starface;

public final class Defaults {

  private Defaults() {
  }

  public static final class Asterisk {

    public static final String FAX_STORAGE =
        System.getProperty("standin.faxStorage", "/var/spool/asterisk/fax/").replaceFirst("/*$", "/");

    private Asterisk() {
    }
  }
}
