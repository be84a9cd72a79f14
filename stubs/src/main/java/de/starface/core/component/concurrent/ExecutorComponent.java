// Stands in for the host's shared executor (not the host): a pool of daemon threads.
package de.starface.core.component.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorComponent {

  private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2, r -> {
    final Thread thread = new Thread(r, "executor-component");
    thread.setDaemon(true);
    return thread;
  });

  public ScheduledExecutorService getExecutorService() {
    return executorService;
  }
}
