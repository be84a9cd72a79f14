/*
 * Runs the fax mover's module functions on one StandInRuntime, publishes fax events on the
 * EventBus and checks which PDFs arrive in the share folder. Each test starts from an empty share
 * and a zero delay. tearDown shuts the FaxMoverComponent down if a test left it running, so its
 * subscriptions do not carry over. Copies happen after publish returns, so results are polled with
 * awaitFile.
 */
package de.o33.sfm.faxmover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.o33.sfm.faxmover.module.CreateFileCopier;
import de.o33.sfm.faxmover.module.SetDelay;
import de.o33.sfm.faxmover.module.StartFaxMover;
import de.o33.sfm.faxmover.module.StopFaxMover;
import de.starface.bo.events.NewFaxListEntryEvent;
import de.starface.integration.uci.java.v30.types.FaxListEntry;
import de.starface.integration.uci.java.v30.values.FaxListEntryFolder;
import de.vertico.starface.Defaults;
import de.vertico.starface.module.core.runtime.StandInRuntime;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.bushe.swing.event.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Module functions on one runtime and fax events on the bus, as the host runs them. */
public class FaxMoverTest {

  private static final File SHARE = new File(System.getProperty("standin.smbRoot"), "filer/fax");

  private final StandInRuntime context = new StandInRuntime();

  @Before
  public void setUp() throws Exception {
    FileUtils.deleteDirectory(SHARE);
    assertTrue(SHARE.mkdirs());
    new File(Defaults.Asterisk.FAX_STORAGE).mkdirs();
    setDelay(0);
  }

  @After
  public void tearDown() {
    // fetch creates the component if no test started it, and it is then not running.
    final FaxMoverComponent component = context.provider().fetch(FaxMoverComponent.class);
    if (component.isRunning()) {
      component.shutdown();
    }
  }

  private Object createFileCopier(final String host, final String destDir, final boolean ignoreOutgoing) {
    final CreateFileCopier create = new CreateFileCopier();
    create.host = host;
    create.share = "fax";
    create.destDir = destDir;
    create.ignoreOutgoing = ignoreOutgoing;
    create.execute(context);
    return create.fileCopier;
  }

  private void startFaxMover(final String pattern, final Object fileCopier) {
    final StartFaxMover start = new StartFaxMover();
    start.faxNumberPattern = pattern;
    start.fileCopier = fileCopier;
    start.execute(context);
  }

  private void stopFaxMover(final String pattern) {
    final StopFaxMover stop = new StopFaxMover();
    stop.faxNumberPattern = pattern;
    stop.execute(context);
  }

  private void setDelay(final int seconds) {
    final SetDelay setDelay = new SetDelay();
    setDelay.delaySeconds = seconds;
    setDelay.execute(context);
  }

  private boolean running() {
    return context.provider().fetch(FaxMoverComponent.class).isRunning();
  }

  private static void publishFax(final int id, final FaxListEntryFolder folder, final String caller,
      final String called, final boolean partial) throws Exception {
    // The PDF must exist in fax storage before the event is published. FAX_STORAGE ends in a
    // slash, so id 201 gives <storage>/201.pdf.
    FileUtils.writeStringToFile(new File(Defaults.Asterisk.FAX_STORAGE + id + ".pdf"), "fax " + id, "UTF-8");
    EventBus.publish(new NewFaxListEntryEvent(new FaxListEntry(id, folder, caller, called, partial)));
  }

  private static File awaitFile(final String path) throws InterruptedException {
    final File file = new File(SHARE, path);
    // Polls at most 200 times 50 ms, about 10 seconds, before the assertion fails.
    for (int i = 0; i < 200 && !file.exists(); i++) {
      Thread.sleep(50);
    }
    assertTrue(path + " landed", file.exists());
    return file;
  }

  @Test
  public void createFileCopierRefusesEmptyHost() {
    assertTrue(createFileCopier("filer", "in", false) instanceof FileCopier);
    // An empty host is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> createFileCopier("", "in", false));
  }

  @Test
  public void startFaxMoverNeedsPatternAndCopier() {
    // An empty pattern or a null copier must leave the component stopped.
    startFaxMover("", createFileCopier("filer", "in", false));
    startFaxMover("0301234*", null);
    assertFalse(running());
    startFaxMover("0301234*", createFileCopier("filer", "in", false));
    assertTrue(running());
  }

  @Test
  public void newAndSentFaxesLandOnTheShare() throws Exception {
    startFaxMover("0301234*", createFileCopier("filer", "in", false));
    // The called number is quoted here and is still expected to match 0301234*.
    publishFax(201, FaxListEntryFolder.NEW, "0409999", "\"0301234567\"", false);
    publishFax(202, FaxListEntryFolder.SENT, "0301234999", "0409999", true);
    assertEquals("fax 201", FileUtils.readFileToString(awaitFile("in/201.pdf"), "UTF-8"));
    // A partial sent fax whose caller matches lands with a .partial suffix and no plain PDF.
    awaitFile("in/202.pdf.partial");
    assertFalse(new File(SHARE, "in/202.pdf").exists());
  }

  @Test
  public void otherFaxesCopyNothing() throws Exception {
    // With ignoreOutgoing, the sent fax 211 is skipped. 212 matches only by caller, 213 is
    // archived and 214 has no called number, so none of them may copy.
    startFaxMover("0301234*", createFileCopier("filer", "in", true));
    publishFax(211, FaxListEntryFolder.SENT, "0301234999", "0409999", false);
    publishFax(212, FaxListEntryFolder.NEW, "0301234999", "0409999", false);
    publishFax(213, FaxListEntryFolder.ARCHIVE, "0409999", "0301234567", false);
    publishFax(214, FaxListEntryFolder.NEW, "0409999", "", false);
    // copies run one after another, so the others are done once this one has landed
    publishFax(215, FaxListEntryFolder.NEW, "0409999", "0301234567", false);
    awaitFile("in/215.pdf");
    // Only 215.pdf may be in the folder.
    assertEquals(1, new File(SHARE, "in").list().length);
  }

  @Test
  public void faxMatchingSeveralPatternsGoesToEachCopier() throws Exception {
    startFaxMover("0301234*", createFileCopier("filer", "a", false));
    // '?' stands for one character, so 0301234567 matches both patterns.
    startFaxMover("030123456?", createFileCopier("filer", "b", false));
    publishFax(221, FaxListEntryFolder.NEW, "0409999", "0301234567", false);
    awaitFile("a/221.pdf");
    awaitFile("b/221.pdf");
  }

  @Test
  public void stopFaxMoverShutsDownOnlyAtZeroPatterns() {
    startFaxMover("0301234*", createFileCopier("filer", "in", false));
    startFaxMover("0409*", createFileCopier("filer", "in", false));
    // Stopping one of two patterns keeps the component running, and stopping the last one shuts it
    // down.
    stopFaxMover("0301234*");
    assertTrue(running());
    stopFaxMover("0409*");
    assertFalse(running());
  }

  @Test
  public void setDelayDefersTheCopy() throws Exception {
    startFaxMover("0301234*", createFileCopier("filer", "in", false));
    setDelay(2);
    final long start = System.currentTimeMillis();
    publishFax(231, FaxListEntryFolder.NEW, "0409999", "0301234567", false);
    awaitFile("in/231.pdf");
    // With a 2 second delay the file must not land sooner than 2000 ms after publishing.
    assertTrue(System.currentTimeMillis() - start >= 2000);
  }
}
