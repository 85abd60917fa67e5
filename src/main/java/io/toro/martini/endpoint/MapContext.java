/*
 * Every call goes straight to the given map, which is kept, not copied, so put writes to the
 * caller's map and asMap returns that same map.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * A Context that reads and writes the map it was given.
 */
class MapContext implements Context {

  private final Map<String, Object> values;

  MapContext(Map<String, Object> values) {
    this.values = values;
  }

  @Override
  public Object get(String key) {
    return values.get(key);
  }

  @Override
  public Object getOrDefault(String key, Object defaultValue) {
    return values.getOrDefault(key, defaultValue);
  }

  @Override
  public void put(String key, Object value) {
    values.put(key, value);
  }

  @Override
  public Map<String, Object> asMap() {
    return values;
  }
}
