package io.toro.martini.endpoint;

/**
 * A configured source of events that fire triggers.
 */
interface Endpoint {

  /**
   * EMAIL is the only type.
   */
  enum Type {
    EMAIL
  }

  String name();
}
