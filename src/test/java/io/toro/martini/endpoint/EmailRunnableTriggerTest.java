/*
 * Drives the email trigger directly against GreenMail. Mails are put straight into bot's mailbox,
 * a trigger is made from endpoint settings and run by hand, and then the contexts it fired with
 * and the replies GreenMail received are checked. No scheduler is involved.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jodd.mail.MailException;
import jodd.mail.SendMailSession;
import jodd.mail.SmtpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailRunnableTriggerTest {

  @RegisterExtension
  static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.ALL)
      .withConfiguration(GreenMailConfiguration.aConfig()
          .withUser("bot@localhost", "bot", "secret").withUser("helper@localhost", "pw"));

  /**
   * Each context the wrapped trigger fired with, in firing order. JUnit makes a new instance per
   * test, so each test starts with an empty list.
   */
  private final List<Context> fired = new ArrayList<>();

  @BeforeAll
  static void trustGreenMailCertificate() throws Exception {
    File trustStore = File.createTempFile("greenmail", ".p12");
    trustStore.deleteOnExit();
    try (InputStream in = GreenMailUtil.class.getResourceAsStream("/greenmail.p12")) {
      Files.copy(in, trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // The SSL test's client must accept GreenMail's certificate, so GreenMail's bundled keystore,
    // copied to a temporary file, becomes the JVM-wide trust store before any connection is made.
    System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  /**
   * Puts the mail into bot's mailbox without going through SMTP. The subject also forms the
   * Message-ID and body, e.g. "one" gives "body of one". headers must be empty or end in CRLF.
   */
  private static void deliver(String subject, String headers) {
    greenMail.getUserManager().getUserByEmail("bot@localhost").deliver(GreenMailUtil.newMimeMessage(
        "From: alice@localhost\r\nTo: bot@localhost\r\nMessage-ID: <" + subject + "@localhost>\r\n"
            + headers + "Subject: " + subject
            + "\r\n\r\nbody of " + subject));
  }

  private static EmailEndpoint endpoint(String... settings) {
    Properties properties = new Properties();
    String[] defaults = {"protocol", "imap", "host", "127.0.0.1", "port", "3143",
        "username", "bot", "password", "secret", "replyHost", "127.0.0.1", "replyPort", "3025",
        "replyUsername", "bot", "replyPassword", "secret", "replyFrom", "bot@localhost"};
    // Defaults are set first and the test's pairs after, so a repeated key wins, e.g. "port",
    // "3110" replaces 3143. Settings must come in key-value pairs; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (String[] pairs : new String[][] {defaults, settings}) {
      for (int i = 0; i < pairs.length; i += 2) {
        properties.setProperty(pairs[i], pairs[i + 1]);
      }
    }
    return new EmailEndpoint(properties);
  }

  private RunnableTrigger<Object> trigger(Trigger<Object> work, String... settings) {
    // The null executor is never used, because only createRunnableTrigger is called. The wrapper
    // records each context before calling work, so fired grows even when work throws.
    return new EmailDeferredTriggerFactory(null).createRunnableTrigger(endpoint(settings),
        context -> {
          fired.add(context);
          return work.fire(context);
        });
  }

  private static MimeMessage[] repliesTo(String address) {
    return greenMail.getReceivedMessagesForDomain(address);
  }

  @Test
  void imapFiresOnceForEachUnseenEmail() {
    deliver("one", "");
    deliver("two", "");
    RunnableTrigger<Object> trigger = trigger(context -> null);

    trigger.run();
    // The second run adds nothing, so each email fires once however often the trigger runs.
    trigger.run();

    assertEquals(2, fired.size());
    Context first = fired.get(0);
    assertEquals("one", first.get("subject"));
    assertEquals("alice@localhost", first.get("fromAddress"));
    assertEquals("bot@localhost", ((Address[]) first.get("to"))[0].toString());
    assertEquals("body of one", first.get("body"));
    assertEquals("two", fired.get(1).get("subject"));
  }

  @Test
  void outputIsRepliedToReplyToWithCcKept() throws Exception {
    deliver("ask", "Reply-To: carol@localhost\r\nCc: dave@localhost\r\n");

    trigger(context -> "answer", "sendOutputAsReply", "true").run();

    MimeMessage[] replies = repliesTo("carol@localhost");
    // With Reply-To set, the reply goes to carol and keeps dave on Cc; GreenMail stores a copy for
    // each recipient, so two messages match.
    assertEquals(2, replies.length, "one copy each for carol and dave");
    assertEquals("Re: ask", replies[0].getSubject());
    assertEquals("answer", GreenMailUtil.getBody(replies[0]));
    assertArrayEquals(new Address[] {new InternetAddress("bot@localhost")}, replies[0].getFrom());
    assertArrayEquals(new Address[] {new InternetAddress("dave@localhost")},
        replies[0].getRecipients(Message.RecipientType.CC));
  }

  @Test
  void replyIsFromReplyUsernameWithoutReplyFromAndNullOutputSendsNothing() throws Exception {
    deliver("first", "");
    // An empty replyFrom makes the reply come from replyUsername, here helper. The second trigger
    // returns null, which must send nothing, so alice gets one reply.
    trigger(context -> "answer", "sendOutputAsReply", "true", "replyFrom", "",
        "replyUsername", "helper@localhost", "replyPassword", "pw").run();
    deliver("second", "");
    trigger(context -> null, "sendOutputAsReply", "true").run();

    MimeMessage[] replies = repliesTo("alice@localhost");
    assertEquals(1, replies.length);
    assertEquals("Re: first", replies[0].getSubject());
    assertEquals("helper@localhost", replies[0].getFrom()[0].toString());
  }

  @Test
  void errorIsRepliedAsStackTraceOnlyWhenSendReplyOnErrorIsOn() throws Exception {
    Trigger<Object> failing = context -> {
      throw new IllegalStateException("broken " + context.get("subject"));
    };
    deliver("first", "");
    // Only the first run, with sendReplyOnError, answers the failure; sendOutputAsReply alone does
    // not. The reply body is the stack trace, starting with the exception's toString.
    trigger(failing, "sendReplyOnError", "true").run();
    deliver("second", "");
    trigger(failing, "sendOutputAsReply", "true").run();

    MimeMessage[] replies = repliesTo("alice@localhost");
    assertEquals(1, replies.length);
    assertEquals("Re: first", replies[0].getSubject());
    String body = GreenMailUtil.getBody(replies[0]);
    assertTrue(body.startsWith("java.lang.IllegalStateException: broken first"), body);
    assertTrue(body.contains("at io.toro.martini.endpoint."), body);
  }

  @Test
  void anEmailThatCannotBeAnsweredDoesNotStopTheOthers() throws Exception {
    // This mail has no From, so it cannot be answered; it still fires, and the next mail still
    // fires and gets its reply.
    greenMail.getUserManager().getUserByEmail("bot@localhost").deliver(
        GreenMailUtil.newMimeMessage("To: bot@localhost\r\nSubject: anonymous\r\n\r\nno sender"));
    deliver("named", "");

    trigger(context -> "answer", "sendOutputAsReply", "true", "sendReplyOnError", "true").run();

    assertEquals(2, fired.size());
    assertEquals("Re: named", repliesTo("alice@localhost")[0].getSubject());
  }

  @Test
  void deleteOnReceiveEmptiesTheFolderOfFiredEmails() {
    deliver("one", "");
    deliver("two", "");

    trigger(context -> null, "deleteOnReceive", "true").run();

    assertEquals(2, fired.size());
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  @Test
  void failingPollClosesTheReplyConnection() {
    List<SendMailSession> sendSessions = new ArrayList<>();
    // Records every send session it creates, so the test can check that the reply session opened
    // by the trigger is disconnected after the failed poll.
    SmtpServer sender = new SmtpServer("127.0.0.1", 3025, null) {
      @Override
      public SendMailSession createSession() {
        SendMailSession session = super.createSession();
        sendSessions.add(session);
        return session;
      }
    };
    // Polling the folder Missing makes run throw MailException.
    EmailEndpoint endpoint = endpoint("folder", "Missing", "sendOutputAsReply", "true");
    RunnableTrigger<Object> trigger = new EmailRunnableTrigger(
        new EmailDeferredTriggerFactory(null).createMailReceiver(endpoint), sender, context -> null);

    assertThrows(MailException.class, trigger::run);

    assertEquals(1, sendSessions.size());
    assertFalse(sendSessions.get(0).isConnected());
  }

  @Test
  void pop3FiresTheTrigger() {
    deliver("popped", "");

    trigger(context -> null, "protocol", "pop3", "port", "3110").run();

    assertEquals(1, fired.size());
    assertEquals("popped", fired.get(0).get("subject"));
  }

  @Test
  void wrongPasswordMakesNoTrigger() {
    // Login happens when the trigger is made, so a wrong password throws before run could be
    // called.
    assertThrows(MailException.class, () -> trigger(context -> null, "password", "wrong"));
  }

  @Test
  void sslReceivesAndRepliesOverSecurePorts() throws Exception {
    deliver("secure", "");

    // ssl moves receiving to port 3993 and replySsl moves sending to 3465; both depend on the
    // trust store set before all tests.
    trigger(context -> "answer", "ssl", "true", "port", "3993", "sendOutputAsReply", "true",
        "replySsl", "true", "replyPort", "3465").run();

    assertEquals(1, fired.size());
    assertEquals("Re: secure", repliesTo("alice@localhost")[0].getSubject());
  }
}
