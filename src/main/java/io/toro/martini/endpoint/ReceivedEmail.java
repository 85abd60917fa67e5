/*
 * Keeps the raw javax.mail Message next to jodd's parsed fields, so an EmailContext can be built
 * from it.
 */
package io.toro.martini.endpoint;

import java.io.File;

import javax.mail.Message;

final class ReceivedEmail extends jodd.mail.ReceivedEmail {
    
    private final Message message;
    
    ReceivedEmail(Message msg, boolean envelope, File attachmentStorage) {
        super(msg, envelope, attachmentStorage);
        this.message = msg;
    }
    
    Message getMessage() {
        return message;
    }
}
