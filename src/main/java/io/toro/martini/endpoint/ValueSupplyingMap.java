package io.toro.martini.endpoint;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * A map whose Supplier values are handed out as what they supply, so a value is only made when
 * its key is read.
 */
final class ValueSupplyingMap extends HashMap<String, Object> {

  @Override
  public Object get(Object key) {
    Object value = super.get(key);
    // Every read calls the supplier again; entrySet and values still hold the Supplier itself.
    return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
  }
}
