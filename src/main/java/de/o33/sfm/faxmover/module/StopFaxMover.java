package de.o33.sfm.faxmover.module;

import de.o33.sfm.faxmover.FaxMoverComponent;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

/**
 * Removes one number pattern and stops the shared component once no patterns remain.
 */
@Function(name = "StopFaxMover", visibility = Visibility.Private)
public class StopFaxMover implements IBaseExecutable {

  @InputVar(label = "faxNumberPattern")
  public String faxNumberPattern = "";

  @Override
  public void execute(final IRuntimeEnvironment context) {
    if (faxNumberPattern.isEmpty()) {
      context.getLog().error("Provided fax number is empty");
      return;
    }

    final FaxMoverComponent dispatcher = context.provider().fetch(FaxMoverComponent.class);

    // The pattern is converted the same way as in addInterest, so the same input string removes
    // its entry. An unknown pattern changes nothing.
    final int nowInterested = dispatcher.removeInterest(faxNumberPattern);
    context.getLog().debug("Module interested now: " + nowInterested);

    // Shutting down only at zero keeps the remaining patterns served.
    if (dispatcher.isRunning() && nowInterested == 0) {
      context.getLog().info("Stopping " + dispatcher.getClass().getSimpleName());
      dispatcher.shutdown();
    }
  }
}
