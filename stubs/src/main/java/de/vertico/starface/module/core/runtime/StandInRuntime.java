// Stands in for the host's module runtime (not the host): the one environment that the stand-in
// hands to module functions. Module resources are looked up in the folder named by the system
// property standin.resources; a call leg id may be given for functions run on a call.
package de.vertico.starface.module.core.runtime;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandInRuntime implements IAGIRuntimeEnvironment, IRuntimeEnvironment.Provider {

  /** The host owns this folder; module scripts run as root are written there. */
  public static final String REPO = "/var/starface/module/modules/repo/";

  private final Log log = LogFactory.getLog(StandInRuntime.class);
  private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
  private final String moduleInstanceId = UUID.randomUUID().toString();
  private final UUID callLegId;

  public StandInRuntime() {
    this(null);
  }

  public StandInRuntime(final UUID callLegId) {
    this.callLegId = callLegId;
    new File(REPO).mkdirs();
  }

  @Override
  public Log getLog() {
    return log;
  }

  @Override
  public Provider provider() {
    return this;
  }

  /** One instance per class, created on first fetch. */
  @Override
  public <T> T fetch(final Class<T> type) {
    return type.cast(components.computeIfAbsent(type, t -> {
      try {
        return t.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + t, e);
      }
    }));
  }

  @Override
  public File findResourceFile(final String name) {
    final String folder = System.getProperty("standin.resources");
    if (folder == null || name == null) {
      return null;
    }
    final File file = new File(folder, name);
    return file.exists() ? file : null;
  }

  @Override
  public InvocationInfo getInvocationInfo() {
    return () -> () -> moduleInstanceId;
  }

  @Override
  public ModelCall getModelCall() {
    return () -> () -> callLegId;
  }
}
