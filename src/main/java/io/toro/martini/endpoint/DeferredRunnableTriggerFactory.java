package io.toro.martini.endpoint;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Makes a runnable trigger for an endpoint and runs it on the executor at once, then again each
 * time the endpoint's delay has passed since the last run ended.
 */
abstract class DeferredRunnableTriggerFactory<E extends Endpoint, T> {

  /**
   * Turns the general Endpoint into the subclass type, so a wrong endpoint fails at once.
   */
  private final Class<E> endpointClass;
  private final ScheduledExecutorService executor;

  DeferredRunnableTriggerFactory(Class<E> endpointClass, ScheduledExecutorService executor) {
    this.endpointClass = endpointClass;
    this.executor = executor;
  }

  /**
   * The gap from the end of one run to the start of the next, in the given unit.
   */
  abstract long extractDelay(E endpoint, TimeUnit unit);

  abstract RunnableTrigger<T> createRunnableTrigger(E endpoint, Trigger<T> trigger);

  /**
   * Fails here, before anything is scheduled, when the trigger cannot be made. Cancelling the
   * returned future stops the polling.
   */
  ScheduledFuture<?> schedule(Endpoint endpoint, Trigger<T> trigger) {
    // Throws ClassCastException for an endpoint of another class, before any trigger is made.
    E typedEndpoint = endpointClass.cast(endpoint);
    RunnableTrigger<T> runnableTrigger = createRunnableTrigger(typedEndpoint, trigger);
    long delay = extractDelay(typedEndpoint, TimeUnit.MILLISECONDS);
    // First run starts at once. The delay must be positive. If a run throws, all later runs are
    // suppressed.
    return executor.scheduleWithFixedDelay(runnableTrigger, 0, delay, TimeUnit.MILLISECONDS);
  }
}
