// Stands in for the host's root shell function (not the host): runs commandFile with bash as
// root (the stand-in runs as root) and keeps the last bufferSize bytes of each output.
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

public class ExecuteAsRoot extends Execute4 {

  public String commandFile;

  @Override
  public void execute(final IRuntimeEnvironment context) throws Exception {
    run("bash", commandFile);
  }
}
