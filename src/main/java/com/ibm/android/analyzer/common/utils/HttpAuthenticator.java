package com.ibm.android.analyzer.common.utils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The JVM's default Authenticator, answering one kind of request (server or proxy) for one host
 * and port with the credentials given for them.
 */
public class HttpAuthenticator extends Authenticator {
    private final RequestorType type;
    private final String host;
    private final int port;
    private final PasswordAuthentication credentials;

    private HttpAuthenticator(RequestorType type, String host, int port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        // The password is held as a char array for the authenticator's life. A null password
        // throws NullPointerException here.
        this.credentials = new PasswordAuthentication(username, password.toCharArray());
    }

    /**
     * Installs an HttpAuthenticator as the JVM default, replacing any earlier one.
     */
    public static void setCredentials(RequestorType type, String host, int port, String username, String password) {
        // The default applies to the whole process: every connection in the JVM that needs
        // credentials asks this instance.
        Authenticator.setDefault(new HttpAuthenticator(type, host, port, username, password));
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Type, host and port must all match, and the host is compared without case. A null
        // requesting host gives false. Any other request gets null, which means no credentials.
        if (getRequestorType() == type && host.equalsIgnoreCase(getRequestingHost()) && getRequestingPort() == port) {
            return credentials;
        }
        return null;
    }
}
