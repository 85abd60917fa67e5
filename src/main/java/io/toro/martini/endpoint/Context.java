package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Named values handed to a trigger when it fires.
 */
interface Context {

  Object get(String key);

  Object getOrDefault(String key, Object defaultValue);

  void put(String key, Object value);

  /**
   * MapContext returns its live backing map here, so writes show through both ways.
   */
  Map<String, Object> asMap();
}
