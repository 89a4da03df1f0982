/*
 * Stand-in for the outside mail-sending library (not served by any registry; this is not that library):
 * sends mail through an SMTP server.
 */
package com.ozacc.mail;

public interface SendMailPro {

    /**
     * Sends one plain-text mail (UTF-8).
     *
     * @throws java.io.UncheckedIOException when the server cannot be reached or refuses the mail
     */
    void send(String from, String to, String subject, String text);
}
