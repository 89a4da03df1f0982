/*
 * Stand-in for the outside mail-sending library (not served by any registry; this is not that library):
 * a plain SMTP client (no authentication, no TLS) for one server, "host" (port 25) or "host:port".
 */
package com.ozacc.mail.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;

import com.ozacc.mail.SendMailPro;

public class SendMailProImpl implements SendMailPro {
    private final String host;
    private final int port;
    private String messageId;
    private int connectionTimeout;
    private int readTimeout;

    public SendMailProImpl(String smtpHost) {
        int colon = smtpHost.lastIndexOf(':');
        this.host = colon < 0 ? smtpHost : smtpHost.substring(0, colon);
        this.port = colon < 0 ? 25 : Integer.parseInt(smtpHost.substring(colon + 1));
    }

    /** The domain part of the Message-ID header of each mail (the SMTP host when unset). */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** Connect timeout in milliseconds (0: none). */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /** Timeout of each server reply in milliseconds (0: none). */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void send(String from, String to, String subject, String text) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), connectionTimeout);
            socket.setSoTimeout(readTimeout);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            reply(in, 220);
            command(out, in, "EHLO localhost", 250);
            command(out, in, "MAIL FROM:<" + from + ">", 250);
            command(out, in, "RCPT TO:<" + to + ">", 250);
            command(out, in, "DATA", 354);
            command(out, in, message(from, to, subject, text) + ".", 250);
            command(out, in, "QUIT", 221);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot send mail through " + host + ":" + port, e);
        }
    }

    private String message(String from, String to, String subject, String text) {
        String domain = messageId != null && !messageId.isEmpty() ? messageId : host;
        StringBuilder m = new StringBuilder()
            .append("From: ").append(from).append("\r\n")
            .append("To: ").append(to).append("\r\n")
            .append("Subject: =?UTF-8?B?").append(base64(subject)).append("?=\r\n")
            .append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n")
            .append("Message-ID: <").append(UUID.randomUUID()).append('@').append(domain).append(">\r\n")
            .append("MIME-Version: 1.0\r\n")
            .append("Content-Type: text/plain; charset=UTF-8\r\n")
            .append("Content-Transfer-Encoding: base64\r\n\r\n");
        String body = base64(text);
        for (int i = 0; i < body.length(); i += 76) {
            m.append(body, i, Math.min(body.length(), i + 76)).append("\r\n");
        }
        return m.toString();
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void command(OutputStream out, BufferedReader in, String line, int expected) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        reply(in, expected);
    }

    /** Reads one (possibly multi-line) reply and checks its code. */
    private static void reply(BufferedReader in, int expected) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("connection closed by the server");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(String.valueOf(expected)) && !(expected == 250 && line.startsWith("251"))) {
            throw new IOException("unexpected reply: " + line);
        }
    }
}
