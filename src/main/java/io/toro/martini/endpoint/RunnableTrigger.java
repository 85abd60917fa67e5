package io.toro.martini.endpoint;

/**
 * A Trigger that finds its own events, and fires for them, each time it runs.
 */
interface RunnableTrigger<T> extends Trigger<T>, Runnable {
}
