/*
 * main returns as soon as polling is scheduled, and the returned future is dropped, so nothing
 * cancels it. The executor's non-daemon thread keeps polling, so the process does not end by
 * itself.
 */
package io.toro.martini.endpoint;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * Polls the email endpoint whose settings file is the first argument, prints each email's
 * context values and answers with the email's body.
 */
public final class EmailEndpointMain {

  private EmailEndpointMain() {
  }

  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
      settings.load(in);
    }
    EmailDeferredTriggerFactory factory =
        new EmailDeferredTriggerFactory(Executors.newSingleThreadScheduledExecutor());
    factory.schedule(new EmailEndpoint(settings), EmailEndpointMain::print);
  }

  private static Object print(Context context) {
    Map<String, Object> values = context.asMap();
    // Iterates a sorted copy of the keys so the values print in key order, e.g. body before
    // subject.
    for (String key : new TreeSet<>(values.keySet())) {
      Object value = values.get(key);
      // Arrays print their elements, and byte arrays print only their length, e.g. "14 bytes".
      if (value instanceof Object[]) {
        value = Arrays.toString((Object[]) value);
      } else if (value instanceof byte[]) {
        value = ((byte[]) value).length + " bytes";
      }
      System.out.println(key + "=" + value);
      if (value instanceof Closeable) {
        IOUtils.closeQuietly((Closeable) value);
      }
    }
    // Returning the body makes it the trigger's output, which is what a reply would carry.
    return context.get("body");
  }
}
