/*
 * Runs one command for a module, either as an Asterisk dialplan application on the current call's
 * channel or as shell text through bash. On releases that isHardenedStarface accepts, shell text
 * goes through the platform's Execute4, or through ExecuteAsRoot with a temporary script file when
 * root is requested. On older releases the class starts bash under sudo itself and drains its
 * pipes on the shared executor. Callers set the public input fields, call execute, then read
 * output, errorOutput and resultCode.
 */
package de.o33.sfm.faxmover.system;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.StarfaceReleaseInfo;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.StopBackgroundPlayback;
import de.vertico.starface.module.core.runtime.functions.system.Execute4;
import de.vertico.starface.module.core.runtime.functions.system.ExecuteAsRoot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;

@Function(visibility = Visibility.Private)
public class Cutie implements IBaseExecutable {
  /**
   * Account that the older-release, non-root path creates with useradd and then runs bash as
   * through sudo.
   */
  private static final String EXECUTE_USER = "moduleuser";
  /**
   * Byte capacity given to each capture buffer on the older-release path, or passed on to Execute4
   * or ExecuteAsRoot.
   */
  private static final int DEFAULT_BUFFER_SIZE = 1024;

  private static final String SHELL_COMMAND = "Shell Command";
  private static final String ASTERISK_APPLICATION_COMMAND = "Asterisk Application Command";
  private static final String ASTERISK_CLI_COMMAND = "Asterisk CLI Command";

  /**
   * Compared case-insensitively in execute and shellCommand; any value other than the application
   * command is run as shell text.
   */
  @InputVar(possibleValues = {SHELL_COMMAND, ASTERISK_APPLICATION_COMMAND, ASTERISK_CLI_COMMAND})
  public String executeAs = SHELL_COMMAND;

  @InputVar
  public String command = "";

  @InputVar
  public boolean executeAsRoot = false;

  /**
   * Zero or negative values discard output only on the older-release path; the hardened path
   * passes the value through unchanged.
   */
  @InputVar
  public int bufferSize = DEFAULT_BUFFER_SIZE;

  @OutputVar
  public String output = "";

  @OutputVar
  public String errorOutput = "";

  /**
   * Exit status of the shell process, -10 when no channel is found, -11 when an application
   * command cannot be parsed, and left at 0 once an application command is handed off.
   */
  @OutputVar
  public int resultCode = 0;

  private IRuntimeEnvironment context = null;

  public void execute(IRuntimeEnvironment context) throws Exception {
    this.context = context;
    long startTime = System.currentTimeMillis();

    // Application commands are checked first, on any version. Every other value runs as a shell
    // command; a CLI command is handed to the Asterisk console through it (see shellCommand).
    if (executeAs.equalsIgnoreCase(ASTERISK_APPLICATION_COMMAND)) {
      executeAsteriskApplicationCommand();
    } else if (isHardenedStarface()) {
      executeShellCommand();
    } else {
      context.getLog().debug("Executing " + executeAs + ": " + command);
      executeUnsecureShellCommand();
      context.getLog().debug("Execution took " + (System.currentTimeMillis() - startTime) + " ms");
    }

  }

  // true for STARFACE 6.4.3 and later
  private boolean isHardenedStarface() {
    // split takes a regular expression, so the dot is quoted; an unquoted "." would match every
    // character and leave no parts. Each part must be numeric, or parseInt throws
    // NumberFormatException out of execute.
    final String[] versionStrings = StarfaceReleaseInfo.getVersion().split(Pattern.quote("."));
    final List<Integer> versionParts = new ArrayList<Integer>(4);
    for (final String versionString : versionStrings) {
      versionParts.add(Integer.parseInt(versionString));
    }

    // Worked cases: "5.9.1" fails here, "6.3.0" at the next check and "6.4.2" at the third, while
    // "6.4.3" and "7.0.0" return true; a 6.4 release needs a third part for the get(2) read.
    if (versionParts.get(0).intValue() < 6) {
      return false;
    }

    if (versionParts.get(0).intValue() == 6 && versionParts.get(1).intValue() < 4) {
      return false;
    }

    if (versionParts.get(0).intValue() == 6 &&
        versionParts.get(1).intValue() == 4 &&
        versionParts.get(2).intValue() < 3) {
      return false;
    }

    return true;
  }

  private void executeShellCommand() throws Exception {
    if (executeAsRoot) {
      String scriptFile = "/var/starface/module/modules/repo/" + UUID.randomUUID().toString() + ".sh";

      // The shebang makes the script run under bash, and the whole command text becomes the script
      // body.
      PrintWriter writer = new PrintWriter(scriptFile);
      writer.println("#!/bin/bash");
      writer.println(shellCommand());
      writer.flush();
      writer.close();

      File script = new File(scriptFile);
      script.setExecutable(true);


      // ExecuteAsRoot takes a path to a command file rather than command text, so the script has
      // to be written first.
      ExecuteAsRoot exe = new ExecuteAsRoot();
      exe.commandFile = scriptFile;
      exe.bufferSize = bufferSize;
      try {
        exe.execute(context);

        output = exe.output;
        errorOutput = exe.errorOutput;
        resultCode = exe.resultCode;
      } finally {
        // Runs after the outputs have been copied out of exe, and also when execute throws.
        Files.delete(Paths.get(scriptFile));
      }
    } else {
      Execute4 exe = new Execute4();
      exe.command = shellCommand();
      exe.bufferSize = bufferSize;
      exe.execute(context);
      output = exe.output;
      errorOutput = exe.errorOutput;
      resultCode = exe.resultCode;
    }
  }

  private void executeUnsecureShellCommand() throws Exception {
    Process proc = null;


    if (executeAsRoot) {
      // The command reaches bash on stdin ("bash -s"); closing the stream marks the end of the
      // script, without which bash would keep waiting for input. getBytes uses the platform
      // default charset.
      proc = Runtime.getRuntime().exec("sudo -u root  bash -s");
      proc.getOutputStream().write(shellCommand().getBytes());
      proc.getOutputStream().close();
    } else {
      // useradd is awaited before sudo uses the account; its exit status is not read, so an
      // account that already exists does not stop the run.
      Runtime.getRuntime().exec("useradd " + EXECUTE_USER).waitFor();
      proc = Runtime.getRuntime().exec("sudo -u " + EXECUTE_USER + " bash -s");
      proc.getOutputStream().write(shellCommand().getBytes());
      proc.getOutputStream().close();
    }

    final ScheduledExecutorService executor = context.provider().fetch(ExecutorComponent.class).getExecutorService();

    // One count per stream; copyStream counts down in a finally block, so the latch reaches zero
    // even when a copy fails.
    final CountDownLatch countdown = new CountDownLatch(2);

    // With bufferSize <= 0 nothing is captured, and output and errorOutput keep their previous
    // values. The pipes are still drained, so a child that fills one cannot block.
    if (bufferSize > 0) {
      final CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(bufferSize);
      copyStream(executor, proc.getErrorStream(), errOut, countdown);

      final CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(bufferSize);
      copyStream(executor, proc.getInputStream(), stdOut, countdown);

      // waitFor returns the exit status; the latch then gives the copy tasks up to 10 seconds to
      // finish, and its result is not checked, so after a timeout the buffers are read as they
      // stand.
      resultCode = proc.waitFor();
      countdown.await(10, TimeUnit.SECONDS);

      output = new String(stdOut.toByteArray());
      errorOutput = new String(errOut.toByteArray());
    } else {
      copyStream(executor, proc.getErrorStream(), NullOutputStream.INSTANCE, countdown);
      copyStream(executor, proc.getInputStream(), NullOutputStream.INSTANCE, countdown);
      resultCode = proc.waitFor();
    }
  }

  // A CLI command runs as "asterisk -rx '<command>'"; any other command runs as it is.
  private String shellCommand() {
    return executeAs.equalsIgnoreCase(ASTERISK_CLI_COMMAND) ? "asterisk -rx '" + OCopyFile.escapeQuotes(command) + "'" : command;
  }

  /**
   * Submits the copy and returns at once; an IOException ends that copy quietly, and the finally
   * block counts the latch down in every case.
   */
  private void copyStream(ScheduledExecutorService executor, final InputStream in, final OutputStream out, final CountDownLatch countdown) {
    executor.execute(
        () -> {
          try {
            IOUtils.copy(in, out);
          } catch (IOException e) {
          } finally {
            countdown.countDown();
          }
        }
    );
  }

  private void executeAsteriskApplicationCommand() throws Exception {
    UUID channelId = null;
    try {
      // Any failure finding the channel, such as a context that is not an IAGIRuntimeEnvironment
      // or a call without a caller, is swallowed and leaves channelId null.
      channelId = ((IAGIRuntimeEnvironment) context).getModelCall().getCaller().getCallLegId();
    } catch (Exception e) {
    }

    if (channelId == null) {
      context.getLog().error("Execute: No active channel exists. Execute as " + executeAs + " cannot operate without an active channel.");
      resultCode = -10;
      return;
    }

    //parse code
    String asteriskCommand = StringUtils.substringBefore(command, "(");
    String asteriskParameters = null;

    //simple check to see if valid asteriskcommand
    boolean isSuccessfullyParsed = false;
    // A blank name, as in "(x)" or an empty command, leaves isSuccessfullyParsed false and ends
    // with -11.
    if (StringUtils.isNotBlank(asteriskCommand)) {
      if (!asteriskCommand.equals(command)) {
        //there is a "(" so, there should parameters to the asterisk command
        if (command.startsWith(asteriskCommand + "(") && command.endsWith(")")) {
          asteriskParameters = StringUtils.substringBeforeLast(StringUtils.substringAfter(command, "("), ")");
          isSuccessfullyParsed = true;
        }
      } else {
        //no "("... no parameter
        isSuccessfullyParsed = true;
      }
    }

    if (!isSuccessfullyParsed) {
      context.getLog().error("Cannot parse this Asterisk Application Command: " + command +
          ". Please check the syntax to ensure that it is correct; AppCommand(param1|param2()|...)");
      resultCode = -11;
      return;

    }

    //stop current play
    (new StopBackgroundPlayback()).execute((IAGIRuntimeEnvironment) context);

    //execute asterisk function
    context.provider().fetch(ModuleBusinessObject.class)
        .executeAsteriskApplicationCommand(channelId, asteriskCommand, new String[]{asteriskParameters});
  }

}
