// Stands in for the host's shell function (not the host): runs command with bash as the current
// user and keeps the last bufferSize bytes of each output.
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;

public class Execute4 implements IBaseExecutable {

  public String command = "";

  public int bufferSize = 1024;

  public String output = "";

  public String errorOutput = "";

  public int resultCode = 0;

  @Override
  public void execute(final IRuntimeEnvironment context) throws Exception {
    run("bash", "-c", command);
  }

  protected void run(final String... commandLine) throws Exception {
    final Process proc = new ProcessBuilder(commandLine).start();
    proc.getOutputStream().close();
    final CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(bufferSize);
    final CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(bufferSize);
    final CompletableFuture<Void> errCopy = CompletableFuture.runAsync(() -> {
      try {
        IOUtils.copy(proc.getErrorStream(), errOut);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    IOUtils.copy(proc.getInputStream(), stdOut);
    errCopy.join();
    resultCode = proc.waitFor();
    output = new String(stdOut.toByteArray());
    errorOutput = new String(errOut.toByteArray());
  }
}
