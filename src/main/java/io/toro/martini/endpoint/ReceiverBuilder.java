package io.toro.martini.endpoint;

import javax.mail.Flags;

import jodd.mail.EmailFilter;

/**
 * Collects what to receive and hands it to the package's ReceiveMailSession, so that the emails
 * come back as the package's ReceivedEmail.
 */
final class ReceiverBuilder extends jodd.mail.ReceiverBuilder {

  private final ReceiveMailSession session;
  /**
   * Flags add up across calls; markSeen then markDeleted sets both.
   */
  private final Flags flagsToSet = new Flags();
  private EmailFilter filter;
  /**
   * Used when fromFolder is never called.
   */
  private String folderName = "INBOX";

  ReceiverBuilder(ReceiveMailSession session) {
    super(session);
    this.session = session;
  }

  @Override
  public ReceiverBuilder filter(EmailFilter filter) {
    this.filter = filter;
    return this;
  }

  @Override
  public ReceiverBuilder markSeen() {
    flagsToSet.add(Flags.Flag.SEEN);
    return this;
  }

  @Override
  public ReceiverBuilder markDeleted() {
    flagsToSet.add(Flags.Flag.DELETED);
    return this;
  }

  @Override
  public ReceiverBuilder fromFolder(String folderName) {
    this.folderName = folderName;
    return this;
  }

  @Override
  public ReceivedEmail[] get() {
    // Each call receives again, closing the folder the previous receive left open.
    return session.receive(folderName, filter, flagsToSet);
  }
}
