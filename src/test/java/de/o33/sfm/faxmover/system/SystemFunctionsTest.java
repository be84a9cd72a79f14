package de.o33.sfm.faxmover.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.vertico.starface.module.core.runtime.StandInRuntime;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file and shell functions, run through the stand-in host as root. */
public class SystemFunctionsTest {

  private static final File SHARE = new File(System.getProperty("standin.smbRoot"), "filer/sys");

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final StandInRuntime context = new StandInRuntime();

  @Before
  public void setUp() throws Exception {
    FileUtils.deleteDirectory(SHARE);
    assertTrue(SHARE.mkdirs());
  }

  private File file(final String path, final String content) throws Exception {
    final File file = new File(temp.getRoot(), path);
    FileUtils.writeStringToFile(file, content, "UTF-8");
    return file;
  }

  private static String read(final File file) throws Exception {
    return FileUtils.readFileToString(file, "UTF-8");
  }

  private boolean copyToSmb(final String share, final String destDir, final String file) throws Exception {
    final OCopyFileToSmb copy = new OCopyFileToSmb("filer", share, destDir, "", "", "", file);
    copy.execute(context);
    return copy.success;
  }

  private static Cutie cutie(final StandInRuntime context, final String executeAs, final String command,
      final boolean root) throws Exception {
    final Cutie cutie = new Cutie();
    cutie.executeAs = executeAs;
    cutie.command = command;
    cutie.executeAsRoot = root;
    cutie.execute(context);
    return cutie;
  }

  private Cutie shell(final String version, final String command, final boolean root) throws Exception {
    System.setProperty("standin.version", version);
    try {
      return cutie(context, "Shell Command", command, root);
    } finally {
      System.clearProperty("standin.version");
    }
  }

  @Test
  public void copyFileToSmbCreatesDestDirAndTakesModuleResources() throws Exception {
    // Written into the standin.resources folder so that the bare name cover.txt is found as a
    // module resource. out/2026 does not exist yet and must be created.
    final File resource = new File(System.getProperty("standin.resources"), "cover.txt");
    FileUtils.writeStringToFile(resource, "cover", "UTF-8");
    assertTrue(copyToSmb("sys", "out/2026", "cover.txt"));
    assertEquals("cover", read(new File(SHARE, "out/2026/cover.txt")));
  }

  @Test
  public void copyFileToSmbWithoutDestDirCopiesFolderToShareRoot() throws Exception {
    file("scans/a.pdf", "a");
    // A folder source with an empty destDir puts its contents at the share root, so scans/a.pdf
    // arrives as a.pdf.
    assertTrue(copyToSmb("sys", "", new File(temp.getRoot(), "scans").getPath()));
    assertEquals("a", read(new File(SHARE, "a.pdf")));
  }

  @Test
  public void copyFileToSmbFailureIsNoSuccess() throws Exception {
    final File fax = file("7.pdf", "fax");
    // A directory named 7.pdf holding a file blocks the copy at the share root.
    FileUtils.writeStringToFile(new File(SHARE, "7.pdf/blocker"), "x", "UTF-8");
    assertFalse(copyToSmb("sys", "", fax.getPath()));
    // Share missing has no folder, so mounting fails. The next line copies a source that does not
    // exist.
    assertFalse(copyToSmb("missing", "", fax.getPath()));
    assertFalse(copyToSmb("sys", "", new File(temp.getRoot(), "none.pdf").getPath()));
  }

  private boolean copyFile(final File source, final String destination, final boolean force) throws Exception {
    final OCopyFile copy = new OCopyFile();
    copy.source = source.getPath();
    copy.destination = destination;
    copy.forceOverwrite = force;
    copy.execute(context);
    return copy.successful;
  }

  @Test
  public void copyFileCreatesFoldersAndOverwritesOnlyWhenForced() throws Exception {
    final File source = file("src.txt", "new");
    final File target = new File(temp.getRoot(), "made/by/src.txt");
    // A destination ending in a slash is taken as a folder: made/by is created and the file keeps
    // its name.
    assertTrue(copyFile(source, temp.getRoot() + "/made/by/", false));
    assertEquals("new", read(target));
    FileUtils.writeStringToFile(target, "older", "UTF-8");
    // Without force, an existing target is a failure and keeps its content.
    assertFalse(copyFile(source, target.getPath(), false));
    assertEquals("older", read(target));
    assertTrue(copyFile(source, target.getPath(), true));
    assertEquals("new", read(target));
    // A missing source fails even with force.
    assertFalse(copyFile(new File(temp.getRoot(), "none.txt"), target.getPath(), true));
  }

  @Test
  public void moveFileReplacesOnlyWhenForced() throws Exception {
    final File source = file("a.pdf", "a");
    final File destination = file("a.pdf.partial", "old");
    final OMoveFile move = new OMoveFile();
    move.source = source.getPath();
    move.destination = destination.getPath();
    // The destination already exists, so the unforced move fails and leaves the destination
    // unchanged.
    move.execute(context);
    assertFalse(move.successful);
    assertEquals("old", read(destination));
    // The same instance is run again, and successful is set anew from the new exit code.
    move.forceOverwrite = true;
    move.execute(context);
    assertTrue(move.successful);
    assertEquals("a", read(destination));
    assertFalse(source.exists());
  }

  @Test
  public void shellCommandFromVersion643UsesHostFunctions() throws Exception {
    final Cutie user = shell("6.4.3", "echo out; echo err >&2; exit 3", false);
    assertEquals("out\n", user.output);
    assertEquals("err\n", user.errorOutput);
    assertEquals(3, user.resultCode);
    // An Asterisk CLI Command must not produce the output that a shell echo would.
    assertNotEquals("cli\n", cutie(context, "Asterisk CLI Command", "echo cli", false).output);
    // Version 7.0 with root must run as uid 0, and no .sh script may remain in REPO afterwards.
    assertEquals("0\n", shell("7.0", "id -u", true).output);
    assertEquals(0, new File(StandInRuntime.REPO).list((dir, name) -> name.endsWith(".sh")).length);
  }

  @Test
  public void shellCommandBeforeVersion643UsesSudo() throws Exception {
    // Before 6.4.3, a run without root shows the user moduleuser, and a root run reports root
    // while still passing its exit code 4 through.
    assertEquals("moduleuser\n", shell("6.4.2", "id -un", false).output);
    final Cutie root = shell("6.4.2", "id -un; exit 4", true);
    assertEquals("root\n", root.output);
    assertEquals(4, root.resultCode);
  }

  @Test
  public void asteriskApplicationCommandNeedsChannelAndSyntax() throws Exception {
    final String app = "Asterisk Application Command";
    // Without a call leg id the runtime has no channel, which gives -10. With one, a command
    // without a name or without a closing parenthesis gives -11.
    assertEquals(-10, cutie(context, app, "Playback(a|b)", false).resultCode);
    final StandInRuntime call = new StandInRuntime(UUID.randomUUID());
    assertEquals(-11, cutie(call, app, "(x)", false).resultCode);
    assertEquals(-11, cutie(call, app, "Dial(a", false).resultCode);
    assertEquals(0, cutie(call, app, "Playback(a|b)", false).resultCode);
  }
}
