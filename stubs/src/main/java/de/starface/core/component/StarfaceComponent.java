// Stands in for the host's component base (not the host): a started component's @EventSubscriber
// methods receive the events published on the org.bushe event bus until it shuts down.
package de.starface.core.component;

import org.bushe.swing.event.annotation.AnnotationProcessor;

public abstract class StarfaceComponent {

  private volatile boolean running;

  protected abstract void startComponent();

  protected abstract void shutdownComponent();

  protected abstract boolean startupCondition();

  public synchronized void startup() {
    if (!startupCondition()) {
      return;
    }
    startComponent();
    running = true;
    AnnotationProcessor.process(this);
  }

  public synchronized void shutdown() {
    AnnotationProcessor.unprocess(this);
    running = false;
    shutdownComponent();
  }

  public boolean isRunning() {
    return running;
  }
}
