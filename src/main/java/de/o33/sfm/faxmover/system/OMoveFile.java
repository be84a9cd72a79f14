/*
 * Moves a file or directory as root by formatting one of two shell commands and running it through
 * Cutie. It then sets successful from the command's exit code alone, and on failure logs Cutie's
 * error output as a warning. Both paths go through OCopyFile.escapeQuotes before being put in
 * single quotes.
 */
package de.o33.sfm.faxmover.system;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

/**
 * This library performs a move operation which is similar to 'mv' command.
 *
 */
@Function(visibility = Visibility.Private)
public class OMoveFile implements IBaseExecutable {
  /**
   * MOVE_FILE refuses an existing destination, so it is replaced only with forceOverwrite.
   */
  private static final String MOVE_FILE_OVERWRITE_EXISTING = "mv -f '%s' '%s'";

  /**
   * The destination test runs first, and && lets mv run only when nothing exists there. Otherwise
   * the test's exit status 1 becomes resultCode, so successful is false and the destination is
   * left as it was.
   */
  private static final String MOVE_FILE = "[ ! -e '%2$s' ] && mv '%1$s' '%2$s'";

  @InputVar(description = "File or directory to move", type = VariableType.FILE_RESOURCE)
  public String source;

  @InputVar(description = "Destination file or directory", type = VariableType.FILE_RESOURCE)
  public String destination;

  @InputVar(description = "If 'true', an already existing destination will be overwritten.")
  public boolean forceOverwrite;

  @OutputVar(description = "Returns true if move operation was successful")
  public boolean successful = false;

  public void execute(IRuntimeEnvironment context) throws Exception {
    final Cutie cutie = new Cutie();
    cutie.executeAsRoot = true;
    cutie.command = String.format(forceOverwrite ? MOVE_FILE_OVERWRITE_EXISTING : MOVE_FILE, OCopyFile.escapeQuotes(source), OCopyFile.escapeQuotes(destination));
    cutie.execute(context);

    // Success depends only on the exit code.
    successful = (cutie.resultCode == 0);
    if (!successful) {
      context.getLog().warn("Moving " + source + " to " + destination + " failed: " + cutie.errorOutput);
    }
  }
}
