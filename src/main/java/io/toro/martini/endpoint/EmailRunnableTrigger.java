/*
 * Polls one mail folder for unseen messages and fires the wrapped trigger once for each message,
 * passing an EmailContext built from the raw message. It can also reply to the sender with the
 * trigger's output or with the error, and delete the processed messages. Settings come from the
 * receive server's session properties and are read once, in the constructor. Each run follows a
 * fixed order: open the receive session, open the send session if replies are on, fetch and mark
 * messages seen, fire for each one, then delete.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;

import jodd.mail.Email;
import jodd.mail.EmailFilter;
import jodd.mail.SendMailSession;
import jodd.mail.SmtpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EmailRunnableTrigger implements RunnableTrigger<Object> {
    
    private static final Logger logger = LoggerFactory.getLogger(EmailRunnableTrigger.class);
    
    private final MailServer mailServer;
    private final EmailReplyProcessor replyProcessor;
    private final Trigger<Object> trigger;
    
    private final String folderName;
    private final boolean deleteOnReceive;
    private final boolean sendOutputAsReply;
    private final boolean sendReplyOnError;
    
    private SmtpServer mailSender;
    /**
     * Default sender address for replies. It is replaced by the SMTP server's replyFrom session
     * property only when some reply option is enabled.
     */
    private String replyFrom = "noreply@mail.org";
    
    EmailRunnableTrigger(MailServer mailServer,
                         SmtpServer mailSender,
                         Trigger<Object> trigger,
                         EmailReplyProcessor replyProcessor) {
        
        this.mailServer = Preconditions.checkNotNull(mailServer, "null mailReceiver");
        this.trigger = Preconditions.checkNotNull(trigger, "null trigger");
        this.replyProcessor = Preconditions.checkNotNull(replyProcessor, "null replyProcessor");
        
        Properties props = mailServer.getSessionProperties();
        
        folderName = props.getProperty("folder");
        // These values must be stored as Boolean objects, not strings, or the cast throws
        // ClassCastException. A missing key counts as false.
        sendOutputAsReply = (Boolean) props.getOrDefault("sendOutputAsReply", false);
        sendReplyOnError = (Boolean) props.getOrDefault("sendReplyOnError", false);
        deleteOnReceive = (Boolean) props.getOrDefault("deleteOnReceive", false);
        
        // The sender is only required and kept when a reply can be sent. Otherwise mailSender may
        // be null and the field stays null.
        if (sendOutputAsReply || sendReplyOnError) {
            this.mailSender = Preconditions.checkNotNull(mailSender, "null mailSender");
            replyFrom = this.mailSender.getSessionProperties().getProperty("replyFrom", replyFrom);
        }
    }
    
    EmailRunnableTrigger(
            jodd.mail.MailServer<jodd.mail.ReceiveMailSession> mailReceiver,
            SmtpServer mailSender,
            Trigger<Object> trigger,
            EmailReplyProcessor replyProcessor)
    {
        // Wraps the jodd receiver in the package's MailServer, so that createSession yields the
        // package's ReceiveMailSession, whose emails expose the raw Message.
        this(
                new MailServer(Preconditions.checkNotNull(mailReceiver, "null mailReceiver")),
                mailSender,
                trigger,
                replyProcessor
        );
    }
    
    EmailRunnableTrigger(
            jodd.mail.MailServer<jodd.mail.ReceiveMailSession> mailReceiver,
            SmtpServer mailSender,
            Trigger<Object> trigger)
    {
        // Uses EmailReplyProcessorImpl to turn outputs and errors into reply bodies.
        this(mailReceiver, mailSender, trigger, new EmailReplyProcessorImpl());
    }
    
    @Override
    public Object fire(Context context) {
        // Called once per received email by run, with that email's context.
        return trigger.fire(context);
    }
    
    @Override
    public void run() {
        
        logger.debug("Opening email session for '{}'", trigger);
    
        boolean reply = sendOutputAsReply || sendReplyOnError;
        // Try-with-resources skips a null resource, so no send session is created or closed when
        // replies are off. Both sessions are closed even if fetching or deleting throws.
        try (ReceiveMailSession session = mailServer.createSession();
             SendMailSession sendSession = reply ? mailSender.createSession() : null) {
            
            session.open();
    
            if (reply) {
                sendSession.open();
            }
            
            // Fetching marks the messages seen. Since only unseen messages are fetched, a message
            // whose firing fails is not picked up again by later runs.
            ReceivedEmail[] emails = receiveEmailsFrom(session);
            logger.debug("Received '{}' email(s) for '{}'", emails.length, trigger);
    
            for (ReceivedEmail email : emails) {
                EmailContext context = new EmailContext(email.getMessage());
                // The reply goes to the incoming message's replyTo addresses and copies its cc and
                // bcc, all as exposed by EmailContext.
                Address[] to = (Address[]) context.get("replyTo");
                Address[] cc = (Address[]) context.get("cc");
                Address[] bcc = (Address[]) context.get("bcc");
                String subject = (String) context.get("subject");
                
                try {
                    logger.debug("Firing '{}' for received email with subject '{}'", trigger, email.subject());
                    Object output = fire(context);
                    if (sendOutputAsReply) {
                        logger.debug("The property 'sendOutputAsReply' is set to true. Output will be sent as reply");
                        String replyBody = replyProcessor.apply(output);
                        // A null body from the processor means no reply is sent.
                        if (replyBody != null) {
                            sendSession.sendMail(createEmail(to, cc, bcc, subject, replyBody));
                        }
                    }
                } catch (Exception e) {
                    // This catch also covers a failure to send the output reply. With both options
                    // on, such a failure leads to an error reply being attempted. With
                    // sendReplyOnError the error is logged at error level only if the error reply
                    // itself cannot be sent.
                    if (sendReplyOnError) {
                        logger.debug("The property 'sendReplyOnError' is set to true. Error will be sent as reply");
                        String replyBody = replyProcessor.apply(e);
                        // A reply that cannot be sent is logged, so the rest of the batch, already
                        // marked seen, is still fired.
                        if (replyBody != null) {
                            try {
                                sendSession.sendMail(createEmail(to, cc, bcc, subject, replyBody));
                            } catch (Exception replyError) {
                                // The send failure is attached to the original error, so one log
                                // entry shows both.
                                e.addSuppressed(replyError);
                                logger.error("Unhandled error encountered while processing email: '{}' ",
                                        email, e);
                            }
                        }
                    } else {
                        logger.error("Unhandled error encountered while processing email: '{}' ", email, e);
                    }
                }
            }
            
            // Deletion runs after the whole batch, so messages whose firing failed are deleted
            // too.
            if (deleteOnReceive) {
                deleteSeenEmails(session, emails);
            }
        }
        
        logger.debug("Finished email session for '{}'", trigger);
    }
    
    /**
     * Returns only messages without the SEEN flag in the configured folder, marking each fetched
     * one seen in the same call.
     */
    private ReceivedEmail[] receiveEmailsFrom(ReceiveMailSession session) {
        return session
                .receive()
                .filter(EmailFilter
                        .filter()
                        .flag(Flags.Flag.SEEN, false))
                .markSeen()
                .fromFolder(folderName)
                .get();
    }
    
    private void deleteSeenEmails(ReceiveMailSession session, ReceivedEmail[] emails) {
        // An empty batch needs no second fetch.
        if (emails.length <= 0) {
            return;
        }
        
        List<EmailFilter> filters = new LinkedList<>();
    
        for (ReceivedEmail email : emails) {
            String id = email.messageId();
            // A message without a Message-ID cannot be matched again, so it is left in the folder.
            if (id != null) {
                filters.add(EmailFilter.filter().messageId(id).flag(Flags.Flag.SEEN, true));
            }
        }
        
        if (filters.isEmpty()) {
            logger.warn("(deleteOnReceive) The server did not provide 'Message-ID', so the " +
                    "{} received email(s) were not deleted", emails.length);
            return;
        }
        
        // Refetches by OR-ing one filter per Message-ID, each also requiring SEEN, and marks the
        // matches deleted. For example, 3 received messages where one lacks an ID give 2 filters.
        ReceivedEmail[] refetched = session.receive()
                .filter(EmailFilter.filter().or(filters.toArray(new EmailFilter[0])))
                .markDeleted()
                .fromFolder(folderName)
                .get();
        
        // The count is compared with every received message, including those skipped for lacking
        // an ID. In the example above, 2 matches give "Deleted only 2 out of 3".
        if (refetched.length != emails.length) {
            logger.warn("(deleteOnReceive) Deleted only {} out of {} emails", refetched.length, emails.length);
        }
    }
    
    /**
     * Builds a plain-text reply from replyFrom, prefixing the subject, so "Order" becomes "Re:
     * Order".
     */
    private Email createEmail(Address[] to, Address[] cc, Address[] bcc, String subject, String message) {
        return Email.create()
                .from(replyFrom)
                .to(to)
                .cc(cc)
                .bcc(bcc)
                .subject("Re: " + subject)
                .textMessage(message);
    }
}
