// Stands in for the PBX's channel side (not the PBX): logs the Asterisk application it is asked
// to run on a channel.
package de.starface.bo.callhandling.actions;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleBusinessObject {

  private final Log log = LogFactory.getLog(ModuleBusinessObject.class);

  public void executeAsteriskApplicationCommand(final UUID channelId, final String application,
      final String[] parameters) {
    log.info("Asterisk application " + application + Arrays.toString(parameters) + " on " + channelId);
  }
}
