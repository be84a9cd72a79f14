package de.o33.sfm.faxmover.module;

import de.o33.sfm.faxmover.FaxMoverComponent;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

/**
 * Changes the wait before copying. Copies that are already scheduled keep the old delay.
 */
@Function(visibility = Visibility.Private)
public class SetDelay implements IBaseExecutable {

  /**
   * The default of 10 seconds equals the component's own default.
   */
  @InputVar(type = VariableType.NUMBER)
  public int delaySeconds = 10;

  @Override
  public void execute(final IRuntimeEnvironment context) {
    final FaxMoverComponent faxMover = context.provider().fetch(FaxMoverComponent.class);
    faxMover.setDelay(delaySeconds);
  }
}
