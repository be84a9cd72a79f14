package de.o33.sfm.faxmover.module;

import de.o33.sfm.faxmover.FaxMoverComponent;
import de.o33.sfm.faxmover.FileCopier;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

/**
 * Registers one number pattern with its copier, starting the shared component on first use.
 */
@Function(name = "StartFaxMover", visibility = Visibility.Private)
public class StartFaxMover implements IBaseExecutable {

  @InputVar(label = "faxNumberPattern")
  public String faxNumberPattern = "";

  @InputVar(label = "fileCopier")
  public Object fileCopier;

  @Override
  public void execute(final IRuntimeEnvironment context) {
    if (faxNumberPattern.isEmpty()) {
      context.getLog().error("Provided fax number is empty");
      return;
    }

    // A value that is not a FileCopier throws ClassCastException here. Null passes the cast and is
    // handled below.
    final FileCopier copier = (FileCopier) fileCopier;

    if (copier == null) {
      context.getLog().error("Provided fileCopier invalid");
      return;
    }

    final FaxMoverComponent dispatcher = context.provider().fetch(FaxMoverComponent.class);
    // The log must be set before startup, because startupCondition refuses to start without it.
    dispatcher.initComponent(context);

    if (!dispatcher.isRunning()) {
      context.getLog().info("Starting " + dispatcher.getClass().getSimpleName());
      dispatcher.startup();
    }

    // Registering the same pattern again replaces the earlier copier.
    final int nowInterested = dispatcher.addInterest(faxNumberPattern, copier);
    context.getLog().debug("Module interested now: " + nowInterested);
  }
}
