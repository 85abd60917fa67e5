/*
 * Runs main end to end against GreenMail's SMTP and IMAP servers: a mail sent to bot is picked up
 * by the poller, and its body comes back to the sender as the reply. Because main returns at once,
 * the test waits for the reply to arrive.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailEndpointMainTest {

  // Ports of this test's own, so that the poller that main leaves running finds no server once
  // this test ends, and so stops, instead of taking mail from a later test's server.
  private static final ServerSetup SMTP = ServerSetupTest.SMTP.port(4025);
  private static final ServerSetup IMAP = ServerSetupTest.IMAP.port(4143);

  @RegisterExtension
  static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] {SMTP, IMAP})
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("bot@localhost", "bot", "secret"));

  @Test
  void mainPollsTheEndpointAndRepliesWithTheBody() throws Exception {
    Path settings = Files.createTempFile("endpoint", ".properties");
    Files.write(settings, Arrays.asList("protocol=imap", "host=127.0.0.1", "port=4143",
        "username=bot", "password=secret", "pollInterval=1", "sendOutputAsReply=true",
        "replyHost=127.0.0.1", "replyPort=4025", "replyUsername=bot", "replyPassword=secret",
        "replyFrom=bot@localhost"));
    // The mail goes to bot from alice, so the reply is addressed back to alice.
    GreenMailUtil.sendTextEmail("bot@localhost", "alice@localhost", "hello", "hi there", SMTP);

    EmailEndpointMain.main(new String[] {settings.toString()});

    // Two messages are awaited, the first mail and the reply, for up to ten seconds, since polling
    // runs on the executor's thread after main has returned.
    assertTrue(greenMail.waitForIncomingEmail(10_000, 2));
    // The reply body equals the original body because print returns the body as the trigger's
    // output.
    assertEquals("hi there", GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain(
        "alice@localhost")[0]));
  }
}
