// Stands in for the host's release info (not the host): the version is the system property
// standin.version.
package de.vertico.starface;

public final class StarfaceReleaseInfo {

  private StarfaceReleaseInfo() {
  }

  public static String getVersion() {
    return System.getProperty("standin.version", "6.7.0");
  }
}
