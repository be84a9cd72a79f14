// Stands in for the host's SMB copy function (not the host): only its security options are used.
package de.vertico.starface.module.core.runtime.functions.io;

public class CopyFileToSmb3 {

  /** The sec= options of a CIFS mount. */
  public enum SECURITY {
    none, krb5, krb5i, ntlm, ntlmi, ntlmv2, ntlmv2i, ntlmssp, ntlmsspi
  }
}
