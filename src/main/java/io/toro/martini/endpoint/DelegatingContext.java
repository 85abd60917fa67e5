/*
 * Forwards each of the four Context calls unchanged to the wrapped context, so a subclass can
 * override single calls and inherit the rest.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * A Context that hands every call to another Context.
 */
class DelegatingContext implements Context {

  /**
   * Never checked for null, so a null delegate fails on first use.
   */
  private final Context delegate;

  DelegatingContext(Context delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object get(String key) {
    return delegate.get(key);
  }

  @Override
  public Object getOrDefault(String key, Object defaultValue) {
    return delegate.getOrDefault(key, defaultValue);
  }

  @Override
  public void put(String key, Object value) {
    delegate.put(key, value);
  }

  @Override
  public Map<String, Object> asMap() {
    return delegate.asMap();
  }
}
