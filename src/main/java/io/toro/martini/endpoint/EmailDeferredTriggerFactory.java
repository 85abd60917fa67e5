/*
 * Builds runnable triggers for email endpoints, with the poll delay taken from the endpoint's poll
 * interval. createRunnableTrigger builds a POP3 or IMAP receiver and, when replies are enabled, an
 * SMTP sender from the endpoint settings. It opens and closes a session on each to check the
 * credentials, then passes both servers and the reply processor to EmailRunnableTrigger. Session
 * properties, debug and the reply processor are read when servers are built, so the setters affect
 * only triggers created after them.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jodd.mail.MailServer;
import jodd.mail.ReceiveMailSession;
import jodd.mail.SendMailSession;
import jodd.mail.SmtpServer;
import jodd.mail.SmtpSslServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EmailDeferredTriggerFactory extends DeferredRunnableTriggerFactory<EmailEndpoint, Object> {

  private static final Logger logger = LoggerFactory.getLogger(EmailDeferredTriggerFactory.class);

  private EmailReplyProcessor replyProcessor;
  private boolean debug = false;
  /**
   * Shared properties merged into every server built here; empty unless setSessionProperties is
   * called.
   */
  private Map<String, Object> sessionProperties;

  EmailDeferredTriggerFactory(ScheduledExecutorService executor) {
    super(EmailEndpoint.class, executor);
    this.replyProcessor = new EmailReplyProcessorImpl();
    this.sessionProperties = Collections.emptyMap();
  }

  public void setSessionProperties(Map<String, Object> sessionProperties) {
    this.sessionProperties = sessionProperties;
  }

  public void setReplyProcessor(EmailReplyProcessor replyProcessor) {
    this.replyProcessor = replyProcessor;
  }

  @Override
  long extractDelay(EmailEndpoint endpoint, TimeUnit unit) {
    return endpoint.pollInterval(unit);
  }

  public Map<String, Class> getContextTypeMap() {
    return EmailContext.getTypeMap();
  }

  public Endpoint.Type getTriggerType() {
    return Endpoint.Type.EMAIL;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  @Override
  RunnableTrigger<Object> createRunnableTrigger(EmailEndpoint endpoint,
                                                Trigger<Object> trigger) {
    MailServer<ReceiveMailSession> mailReceiver = createMailReceiver(endpoint);
    // validates the credentials at the very beginning so no need to start up
    // at all if the passed credentials are invalid
    logger.debug("Validating recipient credentials of email endpoint: {}", endpoint.name());
    // The session is opened only as a credential check and is closed right away; any exception
    // from open propagates and no trigger is created.
    try (ReceiveMailSession receiveSession = mailReceiver.createSession()) {
      receiveSession.open();
    }
    // A null sender means replies are disabled, so there is nothing to validate.
    SmtpServer mailSender = createMailSender(endpoint);
    if (mailSender != null) {
      logger.debug("Validating sender credentials of email endpoint: {}", endpoint.name());
      try (SendMailSession sendSession = mailSender.createSession()) {
        sendSession.open();
      }
    }
    return new EmailRunnableTrigger(mailReceiver, mailSender, trigger, replyProcessor);
  }

  @VisibleForTesting
  MailServer<ReceiveMailSession> createMailReceiver(EmailEndpoint endpoint) {
    // A null password is sent as an empty string.
    MailServer.Builder builder = MailServer.create()
        .host(endpoint.host())
        .port(endpoint.port())
        .ssl(endpoint.ssl())
        .auth(endpoint.username(), Strings.nullToEmpty(endpoint.password()));

    MailServer<ReceiveMailSession> mailServer;
    if (endpoint.protocol() == EmailEndpoint.Protocol.POP3) {
      mailServer = builder.buildPop3MailServer();
      // The shared properties go in before the endpoint keys below, so those keys win on a name
      // clash.
      mailServer.getSessionProperties().putAll(sessionProperties);
      // deleteOnReceive is still stored below for POP3; it only triggers this warning.
      if (endpoint.deleteOnReceive()) {
        logger.warn("Messages will not be deleted because the POP3 protocol does not support"
            + " message deletion.");
      }
    } else if (endpoint.protocol() == EmailEndpoint.Protocol.IMAP) {
      mailServer = builder.buildImapMailServer();
      mailServer.getSessionProperties().putAll(sessionProperties);
    } else {
      // Any protocol other than POP3 or IMAP stops trigger creation here.
      throw new UnsupportedOperationException("The protocol '" + endpoint.protocol().getKey()
          + "' is not supported.");
    }

    mailServer.getSessionProperties().put("sendOutputAsReply", endpoint.sendOutputAsReply());
    mailServer.getSessionProperties().put("sendReplyOnError", endpoint.sendReplyOnError());
    mailServer.getSessionProperties().put("deleteOnReceive", endpoint.deleteOnReceive());
    mailServer.getSessionProperties().put("folder", endpoint.folder());
    if (debug) {
      mailServer.getSessionProperties().put("mail.debug", "true");
    }
    return mailServer;
  }

  @VisibleForTesting
  SmtpServer createMailSender(EmailEndpoint endpoint) {
    // Returns null when neither reply flag is set.
    if (!endpoint.sendOutputAsReply() && !endpoint.sendReplyOnError()) {
      // don't send a reply
      return null;
    }
    String replyUsername = Strings.nullToEmpty(endpoint.replyUsername());
    String replyPassword = Strings.nullToEmpty(endpoint.replyPassword());

    SmtpServer smtpServer = MailServer.create()
        .host(endpoint.replyHost())
        .port(endpoint.replyPort())
        .auth(replyUsername, replyPassword)
        .ssl(endpoint.replySsl())
        .buildSmtpMailServer();
    smtpServer.getSessionProperties().putAll(sessionProperties);
    // A blank replyFrom falls back to the reply username: a null replyFrom with username "bot"
    // gives "bot", and both empty give "".
    String from = Strings.nullToEmpty(endpoint.replyFrom());

    if (from.isEmpty()) {
      from = replyUsername;
    }
    smtpServer.getSessionProperties().put("replyFrom", from);
    if (debug) {
      smtpServer.getSessionProperties().put("mail.debug", "true");
    }
    // Applied last, so its properties override any same-named shared ones.
    applyTlsIfNeeded(smtpServer);
    return smtpServer;
  }

  /**
   * Acts only on SmtpSslServer: it requires STARTTLS and merges the server's own generated session
   * properties, obtained by reflection. It then sets socket factory fallback last so that value
   * wins over any generated one; a reflection failure becomes an AssertionError.
   */
  private void applyTlsIfNeeded(SmtpServer smtpServer) {
    if (!(smtpServer instanceof SmtpSslServer)) {
      return;
    }
    SmtpSslServer server = (SmtpSslServer) smtpServer;
    server.startTlsRequired(true);

    // grab the server's own session properties using reflection
    try {
      Method method = server.getClass().getDeclaredMethod("createSessionProperties");
      method.setAccessible(true);
      Properties props = (Properties) method.invoke(server);
      server.getSessionProperties().putAll(props);
    } catch (Exception e) {
      throw new AssertionError("Could not create properties via 'createSessionProperties' method of "
          + server.getClass(), e);
    }
    server.getSessionProperties().put("mail.smtp.socketFactory.fallback","true");
  }
}
