// Stands in for the host's SMB mounting (not the host): the share //host/share is the folder
// <standin.smbRoot>/<host>/<share>, and a share without such a folder cannot be mounted.
package de.vertico.starface.module.core.runtime;

import java.io.File;

import org.apache.commons.logging.Log;

public final class SmbClient {

  private SmbClient() {
  }

  public static File mount(final String moduleInstanceId, final String host, final String share,
      final String user, final String password, final String security, final Log log) {
    final File dir = new File(new File(System.getProperty("standin.smbRoot", "smb"), host), share);
    if (!dir.isDirectory()) {
      log.error("Cannot mount //" + host + "/" + share + " (sec=" + security + "): no folder " + dir);
      return null;
    }
    log.debug("Mounted //" + host + "/" + share + " for " + moduleInstanceId + " at " + dir);
    return dir;
  }

  public static void unmount(final File mountDir, final Log log) {
    log.debug("Unmounted " + mountDir);
  }
}
