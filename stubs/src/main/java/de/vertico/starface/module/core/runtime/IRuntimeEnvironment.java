// Stands in for the host's module API (not the host): what a running function is handed.
package de.vertico.starface.module.core.runtime;

import java.io.File;

import org.apache.commons.logging.Log;

public interface IRuntimeEnvironment {

  Log getLog();

  Provider provider();

  File findResourceFile(String name);

  InvocationInfo getInvocationInfo();

  interface Provider {
    <T> T fetch(Class<T> type);
  }

  interface InvocationInfo {
    ModuleInstance getModuleInstance();
  }

  interface ModuleInstance {
    String getId();
  }
}
