/*
 * Adapts a jodd receive-side mail server so that its sessions come back as the package's
 * ReceiveMailSession. Host, port, authenticator, attachment storage and session properties are all
 * forwarded to the wrapped server. createSession takes the wrapped server's session and rebuilds
 * it around the same javax.mail Session and service.
 */
package io.toro.martini.endpoint;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;

final class MailServer extends jodd.mail.MailServer<ReceiveMailSession> {
    
    private jodd.mail.MailServer<jodd.mail.ReceiveMailSession> delegate;
    
    MailServer(jodd.mail.MailServer<jodd.mail.ReceiveMailSession> delegate) {
        // The superclass constructor needs these values, but the getters below read from the
        // delegate anyway.
        super(delegate.getHost(),
                delegate.getPort(),
                delegate.getAuthenticator(),
                delegate.getAttachmentStorage());
        
        this.delegate = delegate;
    }
    
    @Override
    public ReceiveMailSession createSession() {
        // Only the underlying Session and service of the delegate's session are reused. Attachment
        // storage is read from the delegate again.
        jodd.mail.ReceiveMailSession session = delegate.createSession();
        return new ReceiveMailSession(
                session.getSession(),
                session.getService(),
                delegate.getAttachmentStorage()
        );
    }
    
    @Override
    protected Properties createSessionProperties() {
        // getSessionProperties is overridden to return the delegate's properties, so callers such
        // as EmailRunnableTrigger read those rather than this empty set.
        return new Properties();
    }
    
    @Override
    public String getHost() {
        return delegate.getHost();
    }
    
    @Override
    public Authenticator getAuthenticator() {
        return delegate.getAuthenticator();
    }
    
    @Override
    public int getPort() {
        return delegate.getPort();
    }
    
    @Override
    public Properties getSessionProperties() {
        return delegate.getSessionProperties();
    }
    
    @Override
    public File getAttachmentStorage() {
        return delegate.getAttachmentStorage();
    }
}
