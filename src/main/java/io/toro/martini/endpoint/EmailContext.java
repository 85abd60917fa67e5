/*
 * Turns a javax.mail Message into a key/value context. The constructor reads the recipients,
 * sender, subject and reply-to, and for MIME messages also the attachments, content type and body.
 * Each value is stored under a fixed key, and a failed read is logged and replaced by an empty or
 * null value. asMap copies those values and adds lazy suppliers for the first attachment's file,
 * filename, stream and bytes. Each temp-file supplier registers with the shared Closer, so close()
 * deletes any file it wrote; TYPE_MAP records the value type expected for each key.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values live in a MapContext over a fresh HashMap through the delegate. The class is
 * AutoCloseable so that temp files created through asMap can be removed.
 */
final class EmailContext extends DelegatingContext implements AutoCloseable {

  static final String KEY_MESSAGE_CC = "cc";
  static final String KEY_MESSAGE_BCC = "bcc";
  static final String KEY_MESSAGE_SUBJECT = "subject";
  static final String KEY_MESSAGE_REPLY_TO = "replyTo";

  private static final Logger logger = LoggerFactory.getLogger(EmailContext.class);

  private static final String KEY_MESSAGE_BODY = "body";
  private static final String KEY_MESSAGE_CONTENT = "content";
  private static final String KEY_MESSAGE_FROM_FIRST = "fromAddress";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_MESSAGE_TO = "to";
  private static final String KEY_MESSAGE_FROM = "from";
  private static final String KEY_MESSAGE_ATTACHMENTS = "attachments";
  private static final String KEY_MESSAGE_CONTENT_TYPE = "contentType";
  private static final String KEY_MESSAGE_FILE = "file";
  private static final String KEY_MESSAGE_FILENAME = "filename";
  private static final String KEY_MESSAGE_INPUT_STREAM = "inputStream";
  private static final String KEY_MESSAGE_BYTES = "bytes";
  private static final String KEY_HEADERS = "headers";

  /**
   * Maps every key this class can produce to its value type. It includes file, filename,
   * inputStream and bytes, which only asMap fills, with suppliers or nulls.
   */
  private static final Map<String, Class> TYPE_MAP;


  static {
    Map<String, Class> typeMap = new HashMap<>();
    typeMap.put(KEY_MESSAGE, Message.class);
    typeMap.put(KEY_MESSAGE_TO, Address[].class);
    typeMap.put(KEY_MESSAGE_CC, Address[].class);
    typeMap.put(KEY_MESSAGE_BCC, Address[].class);
    typeMap.put(KEY_MESSAGE_FROM, Address[].class);
    typeMap.put(KEY_MESSAGE_FROM_FIRST, String.class);
    typeMap.put(KEY_MESSAGE_SUBJECT, String.class);
    typeMap.put(KEY_MESSAGE_BODY, String.class);
    typeMap.put(KEY_MESSAGE_CONTENT, String.class);
    typeMap.put(KEY_MESSAGE_REPLY_TO, Address[].class);
    typeMap.put(KEY_MESSAGE_ATTACHMENTS, List.class);
    typeMap.put(KEY_MESSAGE_CONTENT_TYPE, String.class);
    typeMap.put(KEY_MESSAGE_FILE, Path.class);
    typeMap.put(KEY_MESSAGE_FILENAME, String.class);
    typeMap.put(KEY_MESSAGE_INPUT_STREAM, InputStream.class);
    typeMap.put(KEY_MESSAGE_BYTES, byte[].class);
    typeMap.put(KEY_HEADERS, List.class);
    TYPE_MAP = ImmutableMap.copyOf(typeMap);
  }

  static Map<String, Class> getTypeMap() {
    return TYPE_MAP;
  }

  /**
   * Collects each TempFileProvider made by asMap; closing it closes them all in one call.
   */
  private final Closer closer = Closer.create();

  EmailContext(Message message) {
    super(new MapContext(new HashMap<>()));
    // The message is checked and stored first, so a null message fails with "null message" before
    // any other read.
    put(KEY_MESSAGE, Preconditions.checkNotNull(message, "null message"));

    put(KEY_MESSAGE_TO, getRecipients(message, Message.RecipientType.TO));
    put(KEY_MESSAGE_CC, getRecipients(message, Message.RecipientType.CC));
    put(KEY_MESSAGE_BCC, getRecipients(message, Message.RecipientType.BCC));

    try {
      Address[] from = message.getFrom();
      // getFrom may return null; an empty array keeps 'from' non-null and lets the length check
      // below decide fromAddress.
      if (from == null) {
        from = new Address[0];
      }
      put(KEY_MESSAGE_FROM, from);
      // fromAddress is the first sender's toString, or null when there is no sender; for two
      // senders only the first is kept.
      put(KEY_MESSAGE_FROM_FIRST, from.length >= 1 ? from[0].toString() : null);
    } catch (MessagingException e) {
      logger.warn("Message '{}' threw an exception when getting the 'from'. As a result, '{}' is"
              + " set to an empty array",
          message,
          KEY_MESSAGE_FROM,
          e);
      put(KEY_MESSAGE_FROM, new Address[0]);
      put(KEY_MESSAGE_FROM_FIRST, null);
    }

    try {
      put(KEY_MESSAGE_SUBJECT, message.getSubject());
    } catch (MessagingException e) {
      logger.warn("Message '{}' threw an exception when getting the subject. As a result, '{}' is"
              + " set to null",
          message,
          KEY_MESSAGE_SUBJECT,
          e);
      put(KEY_MESSAGE_SUBJECT, null);
    }

    try {
      Address[] replyTo = message.getReplyTo();
      if (replyTo == null) {
        replyTo = new Address[0];
      }
      put(KEY_MESSAGE_REPLY_TO, replyTo);
    } catch (MessagingException e) {
      logger.warn("Message '{}' threw an exception when getting the replyTo. As a result, '{}' is"
          + " set to null",
          message,
          KEY_MESSAGE_REPLY_TO,
          e);
      // Unlike 'from', a failed read leaves replyTo null, while a missing reply-to gives an empty
      // array.
      put(KEY_MESSAGE_REPLY_TO, null);
    }

    // Attachments, content type and body are read only for a MimeMessage; other messages get none
    // of these keys.
    if (message instanceof MimeMessage) {
      try {
        // A non-multipart MIME message leaves the attachments key unset, and asMap then falls back
        // to an empty list.
        if (message.isMimeType("multipart/*")) {
          put(KEY_MESSAGE_ATTACHMENTS, getAttachments(message));
        }
      } catch (MessagingException|IOException e) {
        logger.warn("Message '{}' threw an exception when getting the 'attachments'. As a result,"
            + " '{}' is set to an empty list",
            message,
            KEY_MESSAGE_ATTACHMENTS,
            e);
        put(KEY_MESSAGE_ATTACHMENTS, Collections.emptyList());
      }

      try {
        put(KEY_MESSAGE_CONTENT_TYPE, message.getContentType());
      } catch (MessagingException e) {
        logger.warn("Message '{}' threw an exception when getting the 'content type'. As a result,"
            + " '{}' is set to null",
            message,
            KEY_MESSAGE_CONTENT_TYPE,
            e);
        put(KEY_MESSAGE_CONTENT_TYPE, null);
      }

      try {
        // body and content always hold the same string, or both null on failure.
        String body = getBody(message);
        put(KEY_MESSAGE_BODY, body);
        put(KEY_MESSAGE_CONTENT,body);
      } catch (MessagingException|IOException e) {
        logger.warn("Message '{}' threw an exception when getting the 'body'. As a result, '{}' and"
                + " '{}' are set to null",
            message,
            KEY_MESSAGE_BODY,
            KEY_MESSAGE_CONTENT,
            e);
        put(KEY_MESSAGE_BODY, null);
        put(KEY_MESSAGE_CONTENT, null);
      }
    }

    // Headers are always stored, as an empty list when they cannot be read.
    put(KEY_HEADERS, getHeaders(message));
  }

  /**
   * Copies the header enumeration into a list; a null enumeration or a MessagingException yields
   * an empty list instead of failing the constructor.
   */
  private List<Header> getHeaders(Message message) {
    List<Header> headers = new ArrayList<>();
    try {
      Enumeration<Header> allHeaders = message.getAllHeaders();
      if (allHeaders != null) {
        while (allHeaders.hasMoreElements()) {
          headers.add(allHeaders.nextElement());
        }
      }
    } catch (MessagingException e) {
      logger.warn("Failed to retrieve headers for message '{}'", message, e);
    }
    return headers;
  }

  /**
   * Picks a body by content kind: null gives "", text/plain or String content gives its toString,
   * a Multipart is flattened, and an InputStream is read fully with the platform default charset.
   * Any other type throws IOException, which the constructor turns into a null body.
   */
  private static String getBody(Message message) throws MessagingException, IOException {
    Object content = message.getContent();
    if (content == null) {
      return "";
    }
    if (!message.isMimeType("text/plain") && !(content instanceof String)) {
      if (content instanceof Multipart) {
        return getBodyFromMultipart((Multipart) content);
      } else if (content instanceof InputStream) {
        try (InputStream is = (InputStream) content) {
          return IOUtils.toString(is, Charset.defaultCharset());
        }
      }
      throw new IOException("Unsupported message body type : "
          + content.getClass().getName());
    }
    return content.toString();
  }

  /**
   * Flattens a multipart into text. For multipart/alternative only the last part counts. Otherwise
   * the String content of every non-attachment part is concatenated in order, recursing into
   * nested multiparts. Null parts, attachments and other content types are skipped with a warning.
   */
  private static String getBodyFromMultipart(Multipart multipart)
      throws MessagingException, IOException {
    // With a text/plain part then a text/html part, getCount() is 2, so part 1, the HTML part, is
    // returned as the body.
    if (multipart.getParent().isMimeType("multipart/alternative")) {
      BodyPart lastBodyPart = multipart.getBodyPart(multipart.getCount() - 1);
      logger.warn("Multipart '{}' is of type 'multipart/alternative', returning last part '{}' of"
              + " type '{}'.",
          multipart,
          lastBodyPart,
          lastBodyPart.getContentType());
      return lastBodyPart.getContent().toString();
    }

    StringBuilder body = new StringBuilder();
    // For parts "Hi ", an attachment and a nested multipart holding "there", the loop yields "Hi
    // there".
    for (int i = 0; i < multipart.getCount(); i++) {
      BodyPart bodyPart = multipart.getBodyPart(i);
      Object content = bodyPart == null ? null : bodyPart.getContent();
      // Stream content never goes into the body, so its stream is closed at once.
      if (content instanceof InputStream) {
        ((InputStream) content).close();
      }
      if (content == null) {
        logger.warn("Body part '{}' was ignored because it is null or it has a null content.",
            bodyPart);
        continue;
      }
      if (isAttachment(bodyPart)) {
        logger.warn("Body part '{}' was not included in the body because it is an attachment.",
            bodyPart);
        continue;
      }

      if (content instanceof String) {
        body.append(content);
      } else if (content instanceof Multipart) {
        body.append(getBodyFromMultipart((Multipart) content));
      } else {
        logger.warn("Body part '{}' was not included in the body because it is not a string"
            + " content.", bodyPart);
      }
    }
    return body.toString();
  }

  private static List<DataSource> getAttachments(Message message)
      throws IOException, MessagingException {
    List<DataSource> attachments = new ArrayList<>();
    Multipart multipart = (Multipart) message.getContent();
    for (int i = 0; i < multipart.getCount(); i++) {
      BodyPart bodyPart = multipart.getBodyPart(i);
      if (isAttachment(bodyPart)) {
        attachments.add(bodyPart.getDataHandler().getDataSource());
      }
    }
    return attachments;
  }

  /**
   * Drops any directory part, using whichever of '/' or '\' comes last. "dir\a/b.txt" gives
   * "b.txt"; "report.pdf" has no separator (index -1) and is returned whole; null stays null.
   */
  private static String baseName(String name) {
    if (name == null) {
      return null;
    }
    int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return name.substring(separator + 1);
  }

  /**
   * The disposition must equal "attachment", ignoring case; inline parts and parts with no
   * disposition are not attachments.
   */
  private static boolean isAttachment(BodyPart bodyPart) throws MessagingException {
    return bodyPart.getDisposition() != null
        && bodyPart.getDisposition().equalsIgnoreCase(Part.ATTACHMENT);
  }

  /**
   * Returns an empty array when the read fails or yields null, so to, cc and bcc never hold null.
   */
  private static Address[] getRecipients(Message message, Message.RecipientType type) {
    Address[] addresses = new Address[0];

    try {
      addresses = message.getRecipients(type);
    } catch (MessagingException e) {
      logger.warn("Message '{}' threw an exception while getting '{}' recipients. As a result, this"
              + " is excluded from the context",
          message,
          type,
          e);
    }

    if (addresses == null) {
      addresses = new Address[0];
    }
    return addresses;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> asMap() {
    // The stored values are copied first; the four attachment keys are then added from the first
    // attachment only, and any further attachments get no such keys.
    Map<String,Object> map = new ValueSupplyingMap();
    map.putAll(super.asMap());

    // Non-MIME and non-multipart messages have no attachments entry, so the empty default applies.
    List<DataSource> attachments = ((List<DataSource>) getOrDefault(KEY_MESSAGE_ATTACHMENTS,
        Collections.<DataSource>emptyList()));

    if (!attachments.isEmpty()) {
      DataSource dataSource = attachments.get(0);
      // Each asMap call makes a new provider registered with the closer; nothing is written to
      // disk until a supplier is actually called.
      Supplier<Path> fileSupplier = new TempFileProvider(dataSource);
      // The filename is the temp file's name, built from the attachment's base name plus a
      // generated part and the default ".tmp" suffix, not the original name. Calling it writes the
      // temp file.
      Supplier<String> filenameSupplier = () -> fileSupplier.get().getFileName().toString();
      ContentAsBytesSupplier bytesSupplier = new ContentAsBytesSupplier(fileSupplier);
      // The stream comes straight from the data source, not from the temp file. An IOException is
      // wrapped unchecked because Supplier.get cannot throw checked exceptions.
      Supplier<InputStream> inputStreamSupplier = () -> {
        try {
          return dataSource.getInputStream();
        } catch (IOException e) {
          throw new RuntimeException("Unable to retrieve an input stream from '"
              + dataSource + "',"
              + " due to an i/o exception.", e);
        }
      };
      map.put(KEY_MESSAGE_FILE, fileSupplier);
      map.put(KEY_MESSAGE_FILENAME, filenameSupplier);
      map.put(KEY_MESSAGE_INPUT_STREAM, inputStreamSupplier);
      map.put(KEY_MESSAGE_BYTES, bytesSupplier);
    } else {
      // The keys are put with null values so they are present even when there is no attachment.
      map.put(KEY_MESSAGE_FILE, null);
      map.put(KEY_MESSAGE_FILENAME, null);
      map.put(KEY_MESSAGE_INPUT_STREAM, null);
      map.put(KEY_MESSAGE_BYTES, null);
    }
    
    return map;
  }

  @Override
  public void close() throws Exception {
    // Deletes every temp file written through asMap suppliers; file values obtained from asMap
    // stop being usable after this.
    closer.close();
  }

  /**
   * Inner, not static, so the constructor can register with the enclosing context's closer.
   */
  private class TempFileProvider implements Supplier<Path>, Closeable {

    private final DataSource dataSource;

    private TempFileProvider(DataSource dataSource) {
      this.dataSource = dataSource;
      closer.register(this);
    }

    private Path tempFile;

    @Override
    public Path get() {
      // The cached file is reused while it exists; if it was deleted, a new one is written on the
      // next call.
      if (tempFile != null && Files.exists(tempFile)) {
        logger.debug("Temp file '{}' already exists ({}). Returning existing file.",
            tempFile, dataSource);
        return tempFile;
      }

      try (InputStream inputStream = dataSource.getInputStream()) {
        // The sanitized attachment name is only a prefix, and may be short or missing.
        tempFile = Files.createTempFile(baseName(dataSource.getName()), null);
        // createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
        // would throw FileAlreadyExistsException.
        long written = Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
        logger.debug("Wrote '{}' bytes from '{}' to '{}'.", written, dataSource, tempFile);
        return tempFile;
      } catch (IOException e) {
        throw new RuntimeException("Failed to write '" + dataSource.getName() + "' as a temporary"
            + " file.", e);
      }
    }

    @Override
    public void close() throws IOException {
      // nothing to delete if the file was never requested
      if (tempFile == null) {
        return;
      }
      // deleteIfExists returns false when the file is already gone; that only logs a warning.
      if (!Files.deleteIfExists(tempFile)) {
        logger.warn("Failed to delete temporary file '{}' ({}).", tempFile, dataSource);
      }
    }
  }
}
