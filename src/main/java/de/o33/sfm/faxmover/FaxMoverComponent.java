package de.o33.sfm.faxmover;

import com.google.common.base.Strings;

import de.starface.bo.events.NewFaxListEntryEvent;
import de.starface.core.component.StarfaceComponent;
import de.starface.integration.uci.java.v30.types.FaxListEntry;
import de.starface.integration.uci.java.v30.values.FaxListEntryFolder;
import de.vertico.commons.util.RegExpUtil;
import de.vertico.starface.Defaults;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.bushe.swing.event.annotation.EventSubscriber;

/**
 * Routes new fax list entries to every registered FileCopier whose pattern matches the fax's
 * significant number. Copies run later on a single scheduler thread, so they never block event
 * handling.
 */
public class FaxMoverComponent extends StarfaceComponent {

  private ScheduledExecutorService executor;

  /**
   * Keys are Java regexes converted from simple patterns, with one copier per pattern. The map is
   * null before startComponent and after shutdownComponent.
   */
  private Map<String, FileCopier> number2Copier;

  /**
   * Seconds between handling a fax and copying it. It is read when scheduling, so a change affects
   * only faxes handled afterwards.
   */
  private int delay = 10;

  private Log log;

  public void setDelay(final int delay) {
    this.delay = delay;
  }

  public FaxMoverComponent() {
    super();
  }

  public void initComponent(IRuntimeEnvironment context) {
    log = context.getLog();
  }

  @SuppressWarnings("unused")
  @EventSubscriber
  public synchronized void onNewFaxListEntryEvent(final NewFaxListEntryEvent event) {
    log.debug("Start handle " + event);

    final FaxListEntry faxListEntry = event.getFaxListEntry();

    // Only sent and new faxes are copied; entries in any other folder are ignored.
    if (!FaxListEntryFolder.SENT.equals(faxListEntry.getFolder())
        && !FaxListEntryFolder.NEW.equals(faxListEntry.getFolder())) {
      log.debug("FaxListEntry folder is: " + faxListEntry.getFolder() + " return...");
      log.debug("Stop handle " + event);
      return;
    }

    // Fax documents are stored as <id>.pdf in the Asterisk fax storage
    final String faxFilePath = Defaults.Asterisk.FAX_STORAGE + faxListEntry.getId() + ".pdf";

    log.debug("faxFilePath is: " + faxFilePath);

    final boolean isOutgoingFax = FaxListEntryFolder.SENT.equals(faxListEntry.getFolder());

    log.debug("isOutgoingFax: " + isOutgoingFax);

    final String significantNumber;

    // The number that identifies the local side is the caller for outgoing faxes and the called
    // party for incoming ones.
    if (isOutgoingFax) {
      significantNumber = faxListEntry.getCallerNumber();
    } else {
      significantNumber = faxListEntry.getCalledNumber();
    }

    log.debug("significantNumber is: " + significantNumber);

    if (Strings.isNullOrEmpty(significantNumber)) {
      log.warn("Phone number is null or empty. Ignoring fax without proper phone number");
      log.debug("Stop handle " + event);
      return;
    }

    log.debug("Patterns: " + number2Copier.keySet());

    // A fax matching several patterns is scheduled once per matching copier.
    for (final Map.Entry<String, FileCopier> entry : number2Copier.entrySet()) {
      final FileCopier copier = entry.getValue();

      if (copier.isIgnoreOutgoing() && isOutgoingFax) {
        log.debug("Current FileCopier is ignoreOutgoing. Skip...");
        continue;
      }

      log.debug("Current FileCopier is not ignoreOutgoing...");

      final String numberPattern = entry.getKey();
      // Quotes are stripped before matching, e.g. "\"0301234\"" becomes 0301234. matches() needs
      // the whole number to fit the pattern.
      final String optimizedNumber = significantNumber.replaceAll("\"", "");
      if (!optimizedNumber.matches(numberPattern)) {
        log.debug(optimizedNumber + " doesn't match pattern " + numberPattern + " Skip...");
        continue;
      }

      log.debug(optimizedNumber + " matches pattern " + numberPattern);
      log.info("Found new fax file to move: " + faxFilePath);

      final boolean partial = event.getFaxListEntry().isPartial();
      if (partial) {
        log.warn("Fax was not sent completely!");
      }

      // Copy after the configured delay
      executor.schedule(() -> copier.copyToSmb(faxFilePath, partial), delay, TimeUnit.SECONDS);
    }

    log.debug("Stop handle " + event);
  }

  /**
   * Requires startComponent to have run; otherwise the map is null. Adding an existing pattern
   * replaces its copier without changing the count.
   */
  public int addInterest(final String pattern, final FileCopier copier) {
    final String numberPattern = RegExpUtil.convertSimpleRegexpToJava(pattern);
    number2Copier.put(numberPattern, copier);
    return number2Copier.size();
  }

  /**
   * Tolerates a stopped component and reports 0 interests.
   */
  public int removeInterest(final String pattern) {
    if (number2Copier == null) {
      return 0;
    }

    final String numberPattern = RegExpUtil.convertSimpleRegexpToJava(pattern);
    number2Copier.remove(numberPattern);
    return number2Copier.size();
  }

  @Override
  protected synchronized void shutdownComponent() {
    // Copies already scheduled still run before the thread ends.
    executor.shutdown();
    executor = null;
    number2Copier = null;
  }

  @Override
  protected void startComponent() {
    executor = Executors.newSingleThreadScheduledExecutor();
    number2Copier = new ConcurrentHashMap<String, FileCopier>();
  }

  @Override
  protected boolean startupCondition() {
    // The component can start only after initComponent has supplied a log.
    return log != null;
  }

}
