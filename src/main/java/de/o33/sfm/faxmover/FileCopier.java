package de.o33.sfm.faxmover;

import de.o33.sfm.faxmover.system.OCopyFileToSmb;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import org.apache.commons.logging.Log;

/**
 * Holds the SMB target settings for one pattern and performs the copy for each matching fax.
 */
public class FileCopier {

  private final Log log;

  private final String host;
  private final String share;
  private final String destDir;
  private final String user;
  private final String password;
  private final String workgroup;

  private final boolean ignoreOutgoing;
  private final String smbsecurity;
  private final IRuntimeEnvironment context;

  public FileCopier(final IRuntimeEnvironment context, final Log log, final String host,
      final String share, final String destDir, final String user, final String password,
      final String workgroup, final String smbsecurity, final boolean ignoreOutgoing) {
    // Only the host is checked; the other settings may be empty or null.
    if (host == null || host.isEmpty()) {
      throw new IllegalArgumentException("Host name must be provided!");
    }
    this.log = log;
    this.host = host;
    this.share = share;
    this.destDir = destDir;
    this.user = user;
    this.password = password;
    this.smbsecurity = smbsecurity;
    this.workgroup = workgroup;
    this.ignoreOutgoing = ignoreOutgoing;
    this.context = context;
  }


  public void copyToSmb(final String faxFile, final boolean partial) {
    log.info("Moving fax file " + faxFile);

    OCopyFileToSmb copyFileToSmb = new OCopyFileToSmb(this.host, this.share, this.destDir, this.user,
        this.password, this.smbsecurity, this.workgroup, faxFile, partial);
    // Errors are logged and swallowed, so the scheduled task ends normally and the fax is not
    // retried.
    try {
      copyFileToSmb.execute(context);
      // Turns an unsuccessful copy into an exception so it reaches the same error log.
      if (!copyFileToSmb.success) {
        throw new RuntimeException("Copying failed");
      }
    } catch (Exception e) {
      log.error(e);
    }
  }


  public boolean isIgnoreOutgoing() {
    return ignoreOutgoing;
  }

}
