package io.toro.martini.endpoint;

/**
 * Does the work for one event, given its values, and returns the output.
 */
interface Trigger<T> {

  /**
   * A null output is allowed; the email trigger then sends no reply.
   */
  T fire(Context context);
}
