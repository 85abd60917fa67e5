/*
 * Each accessor reads the held Properties when it is called, with no caching. A later change to
 * the properties therefore shows in the next call, and a missing or malformed value fails only
 * when its accessor runs.
 */
package io.toro.martini.endpoint;

import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * An email endpoint's settings, read from properties whose keys are the accessors' names. The
 * poll interval is in seconds.
 */
final class EmailEndpoint implements Endpoint {

  enum Protocol {
    POP3, IMAP;

    String getKey() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final Properties settings;

  EmailEndpoint(Properties settings) {
    this.settings = settings;
  }

  @Override
  public String name() {
    return settings.getProperty("name");
  }

  Protocol protocol() {
    // Matches the protocol name in any case, e.g. "Imap" gives IMAP. An unknown name throws
    // IllegalArgumentException and a missing key NullPointerException.
    return Protocol.valueOf(settings.getProperty("protocol").toUpperCase(Locale.ROOT));
  }

  String host() {
    return settings.getProperty("host");
  }

  int port() {
    return Integer.parseInt(settings.getProperty("port"));
  }

  boolean ssl() {
    return flag("ssl");
  }

  String username() {
    return settings.getProperty("username");
  }

  String password() {
    return settings.getProperty("password");
  }

  String folder() {
    return settings.getProperty("folder", "INBOX");
  }

  long pollInterval(TimeUnit unit) {
    // The setting is whole seconds, e.g. pollInterval=1 gives 1000 in MILLISECONDS, while a
    // coarser unit truncates, so 90 in MINUTES gives 1.
    return unit.convert(Long.parseLong(settings.getProperty("pollInterval")), TimeUnit.SECONDS);
  }

  boolean deleteOnReceive() {
    return flag("deleteOnReceive");
  }

  boolean sendOutputAsReply() {
    return flag("sendOutputAsReply");
  }

  boolean sendReplyOnError() {
    return flag("sendReplyOnError");
  }

  String replyHost() {
    return settings.getProperty("replyHost");
  }

  int replyPort() {
    return Integer.parseInt(settings.getProperty("replyPort"));
  }

  boolean replySsl() {
    return flag("replySsl");
  }

  String replyUsername() {
    return settings.getProperty("replyUsername");
  }

  String replyPassword() {
    return settings.getProperty("replyPassword");
  }

  String replyFrom() {
    return settings.getProperty("replyFrom");
  }

  private boolean flag(String key) {
    // Only "true", in any case, counts as on; a missing key or any other text is off.
    return Boolean.parseBoolean(settings.getProperty(key));
  }
}
