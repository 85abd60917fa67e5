package io.toro.martini.endpoint;

import java.io.File;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import jodd.mail.EmailFilter;
import jodd.mail.MailException;

/**
 * A receive session whose emails are the package's ReceivedEmail, which keep their Message. The
 * folder read last stays open, so those messages can still be read, until the next receive or
 * close; closing it expunges what was marked deleted.
 */
final class ReceiveMailSession extends jodd.mail.ReceiveMailSession {

  private final File attachmentStorage;
  private Folder openFolder;

  ReceiveMailSession(Session session, Store store, File attachmentStorage) {
    super(session, store, attachmentStorage);
    this.attachmentStorage = attachmentStorage;
  }

  @Override
  public ReceiverBuilder receive() {
    return new ReceiverBuilder(this);
  }

  ReceivedEmail[] receive(String folderName, EmailFilter filter, Flags flagsToSet) {
    // Closing the previous folder expunges its deleted-marked messages and keeps at most one
    // folder open.
    closeOpenFolder();
    try {
      Folder folder = getService().getFolder(folderName);
      // READ_WRITE lets the SEEN and DELETED flags set below reach the server.
      folder.open(Folder.READ_WRITE);
      // Stored before reading, so a failing search still leaves the folder to be closed later.
      openFolder = folder;
      // A null filter takes every message in the folder.
      Message[] messages = filter == null
          ? folder.getMessages()
          : folder.search(filter.getSearchTerm());
      ReceivedEmail[] emails = new ReceivedEmail[messages.length];
      for (int i = 0; i < messages.length; i++) {
        emails[i] = new ReceivedEmail(messages[i], false, attachmentStorage);
        // Flagged right after wrapping, so a failure midway leaves later messages unflagged.
        messages[i].setFlags(flagsToSet, true);
      }
      return emails;
    } catch (MessagingException e) {
      throw new MailException("Failed to receive from folder '" + folderName + "'", e);
    }
  }

  private void closeOpenFolder() {
    closeFolderIfOpened(openFolder);
    openFolder = null;
  }

  @Override
  public void close() {
    // The open folder closes before the session's own close.
    closeOpenFolder();
    super.close();
  }
}
