// Stands in for the host's module API (not the host): the environment of a function run on a call.
package de.vertico.starface.module.core.runtime;

import java.util.UUID;

public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {

  ModelCall getModelCall();

  interface ModelCall {
    CallLeg getCaller();
  }

  interface CallLeg {
    UUID getCallLegId();
  }
}
