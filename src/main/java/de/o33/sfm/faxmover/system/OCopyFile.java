/*
 * Copies a file or directory with rsync, run as root through Cutie. execute resolves the source (a
 * module resource path, or an existing path with a slash appended to directories) and the
 * destination (creating missing directories), and runs rsync only when both resolve; successful
 * mirrors rsync's exit status. Every existence and type check is its own root shell test in a new
 * Cutie, with paths passed through escapeQuotes.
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
 * This library performs a copy operation which is similar to 'cp' command.
 *
 */
@Function(visibility = Visibility.Private)
public class OCopyFile implements IBaseExecutable {
  /**
   * Both formats take the escaped source then destination inside single quotes; the second adds
   * --ignore-existing, so files already at the destination are skipped.
   */
  private static final String COPY_FILE_OVERWRITE_EXISTING = "rsync -a -v -q '%s' '%s'";

  private static final String COPY_FILE = "rsync -a -v -q --ignore-existing  '%s' '%s'";

  @InputVar(description = "File or directory to copy", type = VariableType.FILE_RESOURCE)
  public String source;

  @InputVar(description = "Destination file or directory", type = VariableType.FILE_RESOURCE)
  public String destination;

  @InputVar(description = "If 'true', the already existing destination file(s) will be overwritten.")
  public boolean forceOverwrite;

  /**
   * Stays false when the source or the destination does not resolve.
   */
  @OutputVar(description = "Returns true if copy operation was successful")
  public boolean successful = false;

  private IRuntimeEnvironment context;

  public void execute(IRuntimeEnvironment context) throws Exception {
    this.context = context;

    // The destination is resolved even when the source is invalid, so missing directories may be
    // created before the run gives up.
    String src = handleSource();
    String dst = handleDestination();

    if (src == null) {
      context.getLog().error("Invalid source. Exiting...");
    } else if (dst == null) {
      context.getLog().error("Invalid destination. Exiting...");
    } else {
      final Cutie cutie = new Cutie();
      cutie.executeAsRoot = true;
      // executeAs stays at its shell default, so the rsync text runs as a shell command.
      cutie.command = forceOverwrite ? String.format(COPY_FILE_OVERWRITE_EXISTING, escapeQuotes(src), escapeQuotes(dst)) : String.format(COPY_FILE, escapeQuotes(src), escapeQuotes(dst));
      cutie.execute(context);

      successful = (cutie.resultCode == 0);
    }
  }

  private String handleSource() throws Exception {
    if (isModuleResource(source)) {
      context.getLog().debug("Source is a module resource");
      return getModuleResourcePath(source);
    } else if (!exists(source)) {
      context.getLog().error("Source does not exist");
      return null;
    } else {
      context.getLog().debug("Source is not a module resource");

      if (isDirectory(source)) {
        context.getLog().debug("Source is a directory");

        // With a trailing slash rsync copies the directory's contents rather than the directory
        // itself: "/data/in" becomes "/data/in/".
        if (source.endsWith("/")) {
          return source;
        } else {
          return source + "/";
        }
      }
      else {
        context.getLog().debug("Source is a file");
      }
    }
    return source;
  }

  private String handleDestination() throws Exception {
    if (exists(destination)) {
      context.getLog().debug("Destination already exists");
      if (isDirectory(destination)) {
          context.getLog().debug("Destination is a directory");
          if (destination.endsWith("/")) {
            return destination;
          } else {
            return destination + "/";
          }
      } else if (isFile(destination)) {
        context.getLog().debug("Destination is a file");
        if (forceOverwrite) {
          context.getLog().debug("File " + destination + " will be overwritten");
        } else {
          // Without forceOverwrite an existing file is kept, so nothing is copied.
          context.getLog().warn("File " + destination + " will not be overwritten. Copying is not successful");
          return null;
        }
      }
    } else {
      context.getLog().debug("Destination does not exist");
      // A name ending in "/" is taken as a directory; a failed mkdir is only logged, and the
      // destination is still returned.
      if (destination.endsWith("/")) {
        context.getLog().debug("Destination seems to be a directory, as it ends with '/'");
        if (!createDirectory(destination))
          context.getLog().debug("error creating directory ");
      } else {
        context.getLog().debug("Destination seems to be a file, as it does not end with '/'");
        // The parent is everything up to the last "/": "/mnt/x/out.pdf" gives "/mnt/x/", while a
        // name without "/" gives an empty string.
        String path = getPath(destination);
        if (exists(path)) {
          context.getLog().debug("Destination path already exists");
        } else {
          context.getLog().debug("Destination path does not exist.");
          if (!createDirectory(path)) {
            context.getLog().debug("error creating directory ");
            return null;
          }
        }
      }
    }
    // An existing entry that is neither a regular file nor a directory also reaches here
    // unchanged.
    return destination;
  }

  private String getPath(String path) {
    return path.substring(0, path.lastIndexOf("/") + 1);
  }

  /**
   * mkdir -p creates missing parents and exits 0 when the directory already exists.
   */
  private boolean createDirectory(String path) throws Exception {
    final Cutie cutie = new Cutie();
    cutie.executeAsRoot = true;
    cutie.command = String.format("mkdir -p '%s'", escapeQuotes(path));
    cutie.execute(context);

    return (cutie.resultCode == 0);
  }

  private boolean isModuleResource(String file) {
    // Module resources are checked first, so a resource name wins over a filesystem path of the
    // same text.
    return (context.findResourceFile(file) != null);
  }

  private String getModuleResourcePath(String file) {
    return context.findResourceFile(file).getAbsolutePath();
  }

  /**
   * The test's exit status becomes the boolean, 0 meaning true; the test runs as root.
   */
  private boolean exists(String fileOrDir) throws Exception {
    final Cutie cutie = new Cutie();
    cutie.executeAsRoot = true;
    cutie.command = String.format("( [ -f '%s' ] || [ -d '%s' ] )", escapeQuotes(fileOrDir), escapeQuotes(fileOrDir));
    cutie.execute(context);

    return (cutie.resultCode == 0);
  }

  private boolean isFile(String file) throws Exception {
    final Cutie cutie = new Cutie();
    cutie.executeAsRoot = true;
    cutie.command = String.format("[ -f '%s' ]", escapeQuotes(file));
    cutie.execute(context);

    return (cutie.resultCode == 0);
  }

  private boolean isDirectory(String file) throws Exception {
    final Cutie cutie = new Cutie();
    cutie.executeAsRoot = true;
    cutie.command = String.format("[ -d '%s' ]", escapeQuotes(file));
    cutie.execute(context);

    return (cutie.resultCode == 0);
  }

  // keeps the value a single single-quoted shell argument
  static String escapeQuotes(String value) {
    // Each quote closes the quoting, adds an escaped quote and reopens it, so it's becomes
    // it'\''s; null passes through as null.
    return value == null ? null : value.replace("'", "'\\''");
  }
}
