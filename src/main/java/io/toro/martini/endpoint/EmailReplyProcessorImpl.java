/*
 * Turns output into text with toString and an exception into its full printed stack trace; null
 * input yields null.
 */
package io.toro.martini.endpoint;

import java.io.PrintWriter;
import java.io.StringWriter;

class EmailReplyProcessorImpl implements EmailReplyProcessor {

  @Override
  public String apply(Object output) {
    if (output == null) {
      return null;
    }
    return output.toString();
  }

  @Override
  public String apply(Exception e) {
    if (e == null) {
      return null;
    }
    StringWriter writer = new StringWriter();
    // Closing the PrintWriter flushes the trace into the StringWriter before it is read.
    try (PrintWriter pw = new PrintWriter(writer)) {
      e.printStackTrace(pw);
    }
    return writer.toString();
  }
}
