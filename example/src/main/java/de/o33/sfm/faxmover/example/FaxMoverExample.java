package de.o33.sfm.faxmover.example;

import de.o33.sfm.faxmover.module.CreateFileCopier;
import de.o33.sfm.faxmover.module.SetDelay;
import de.o33.sfm.faxmover.module.StartFaxMover;
import de.o33.sfm.faxmover.module.StopFaxMover;
import de.starface.bo.events.NewFaxListEntryEvent;
import de.starface.integration.uci.java.v30.types.FaxListEntry;
import de.starface.integration.uci.java.v30.values.FaxListEntryFolder;
import de.vertico.starface.module.core.runtime.StandInRuntime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventBus;

/**
 * Plays the host's part: runs SetDelay, CreateFileCopier and StartFaxMover through the stand-in
 * runtime, then publishes one NewFaxListEntryEvent per line of standard input
 * ({@code <id> <folder> <callerNumber> <calledNumber> [partial]}). At the end of input it waits out
 * the delay, runs StopFaxMover and exits.
 *
 * <p>Arguments: host share destDir pattern delaySeconds ignoreOutgoing
 */
public final class FaxMoverExample {

  private FaxMoverExample() {
  }

  public static void main(final String[] args) throws Exception {
    final StandInRuntime context = new StandInRuntime();

    final SetDelay setDelay = new SetDelay();
    setDelay.delaySeconds = Integer.parseInt(args[4]);
    setDelay.execute(context);

    final CreateFileCopier createFileCopier = new CreateFileCopier();
    createFileCopier.host = args[0];
    createFileCopier.share = args[1];
    createFileCopier.destDir = args[2];
    createFileCopier.ignoreOutgoing = Boolean.parseBoolean(args[5]);
    createFileCopier.execute(context);

    final StartFaxMover startFaxMover = new StartFaxMover();
    startFaxMover.faxNumberPattern = args[3];
    startFaxMover.fileCopier = createFileCopier.fileCopier;
    startFaxMover.execute(context);

    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      final String[] fields = line.trim().split("\\s+");
      if (fields.length >= 4) {
        EventBus.publish(new NewFaxListEntryEvent(new FaxListEntry(Integer.parseInt(fields[0]),
            FaxListEntryFolder.valueOf(fields[1]), fields[2], fields[3],
            fields.length > 4 && "partial".equals(fields[4]))));
      }
    }

    // The delay, and time for the copies scheduled after it.
    TimeUnit.SECONDS.sleep(setDelay.delaySeconds + 3);

    final StopFaxMover stopFaxMover = new StopFaxMover();
    stopFaxMover.faxNumberPattern = args[3];
    stopFaxMover.execute(context);
    System.exit(0);
  }
}
