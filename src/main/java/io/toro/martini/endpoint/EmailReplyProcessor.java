/*
 * Turns a trigger's output or exception into reply text.
 */
package io.toro.martini.endpoint;

interface EmailReplyProcessor {

  String apply(Object output);

  String apply(Exception e);
}
