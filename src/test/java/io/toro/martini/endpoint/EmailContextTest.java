/*
 * Checks how EmailContext turns a MIME message into context values: which part becomes the body,
 * and how an attachment is given both as a list entry and as file, filename and bytes values. Each
 * message is written as raw text and parsed by GreenMail, so no mail server is needed.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EmailContextTest {

  /**
   * Writes a multipart message with boundary b: each part is preceded by --b and the message ends
   * with --b--, so two parts give three boundary lines.
   */
  private static EmailContext context(String type, String... parts) {
    StringBuilder raw = new StringBuilder("From: alice@localhost\r\nSubject: parts\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: " + type + "; boundary=\"b\"\r\n\r\n");
    for (String part : parts) {
      raw.append("--b\r\n").append(part).append("\r\n");
    }
    return new EmailContext(GreenMailUtil.newMimeMessage(raw.append("--b--\r\n").toString()));
  }

  @Test
  void mixedEmailKeepsTextAsBodyAndGivesTheAttachmentAsFile() throws Exception {
    EmailContext context = context("multipart/mixed",
        "Content-Type: text/plain\r\n\r\nthe text",
        "Content-Type: text/plain; name=\"notes.txt\"\r\n"
            + "Content-Disposition: attachment; filename=\"notes.txt\"\r\n\r\nattached words");

    assertEquals("the text", context.get("body"));
    assertEquals(1, ((List<?>) context.get("attachments")).size());
    Map<String, Object> values = context.asMap();
    Path file = (Path) values.get("file");
    // Only the prefix is checked, so the stored name may carry added text after notes.txt.
    assertTrue(((String) values.get("filename")).startsWith("notes.txt"));
    assertArrayEquals("attached words".getBytes(StandardCharsets.US_ASCII),
        (byte[]) values.get("bytes"));
    assertTrue(Files.exists(file));

    // Closing the context is what removes the attachment's file: it exists before this call and is
    // gone after it.
    context.close();

    assertFalse(Files.exists(file));
  }

  @Test
  void attachmentWithoutFileNameIsStillGivenAsBytes() throws Exception {
    try (EmailContext context = context("multipart/mixed",
        "Content-Type: application/octet-stream\r\nContent-Disposition: attachment\r\n\r\nraw")) {
      assertArrayEquals("raw".getBytes(StandardCharsets.US_ASCII),
          (byte[]) context.asMap().get("bytes"));
    }
  }

  @Test
  void alternativeEmailBodyIsItsLastPart() {
    EmailContext context = context("multipart/alternative",
        "Content-Type: text/plain\r\n\r\nplain", "Content-Type: text/html\r\n\r\n<p>rich</p>");

    // Of the plain and HTML alternatives, the last one listed, the HTML, becomes the body.
    assertEquals("<p>rich</p>", context.get("body"));
  }
}
