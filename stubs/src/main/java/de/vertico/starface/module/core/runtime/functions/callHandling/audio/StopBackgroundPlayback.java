// Stands in for the PBX's channel side (not the PBX): logs that background playback stops.
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;

public class StopBackgroundPlayback {

  public void execute(final IAGIRuntimeEnvironment context) {
    context.getLog().info("Stop background playback on " + context.getModelCall().getCaller().getCallLegId());
  }
}
