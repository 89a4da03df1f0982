/*
 * Checks the mail service end to end against a minimal SMTP server that runs on a background
 * thread over a loopback socket. sink opens a port and returns it together with a future of the
 * command and message lines it saw. service builds the program's MailService, pointed at that
 * port. The test sends one mail, then awaits both the send and the sink's lines. The second test
 * uses a port that was opened and closed at once, so nothing listens there, and expects the send
 * to fail with UncheckedIOException.
 */
package backlog.port.adapter.mail

import java.io.{ BufferedReader, InputStreamReader, UncheckedIOException }
import java.net.{ InetAddress, ServerSocket }
import java.nio.charset.StandardCharsets
import java.util.Base64

import backlog.TestServers
import backlog.domain.model.mail.MailService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.{ Future, Promise }
import scala.util.Try

class MailServiceImplTest {

  /** The mail service as the program wires it, with the settings' SMTP host on the given port. */
  private def service(port: Int): MailService = TestServers.injectorWith(
    s"""backlog.mail { smtpHost = "127.0.0.1:$port", messageId = "mail.test", connectionTimeout = 5000, readTimeout = 5000 }"""
  ).getInstance(classOf[MailService])

  /** A one-mail SMTP sink on a free loopback port: the envelope and the message it received. */
  private def sink(): (Int, Future[List[String]]) = {
    // Port 0 picks any free port, and a backlog of 1 is enough for the single connection the sink
    // accepts.
    val server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val received = Promise[List[String]]()
    new Thread(new Runnable {
      def run(): Unit = received.complete(Try {
        // Closing the listening socket right after accept limits the sink to exactly one client.
        val socket = try server.accept() finally server.close()
        try {
          val in = new BufferedReader(new InputStreamReader(socket.getInputStream, StandardCharsets.UTF_8))
          val out = socket.getOutputStream
          def reply(line: String): Unit = out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII))
          reply("220 sink")
          // Folds each line with a flag that is true inside DATA. Message lines are kept until the
          // lone dot, which is answered with 250 and clears the flag. Outside DATA, commands are
          // kept and answered with 250, except DATA (354) and QUIT (221). QUIT shuts input, so
          // readLine returns null and the fold ends.
          Iterator.continually(in.readLine()).takeWhile(_ != null).foldLeft((List.empty[String], false)) {
            case ((lines, true), ".")                => reply("250 queued"); (lines, false)
            case ((lines, true), line)               => (lines :+ line, true)
            case ((lines, _), "DATA")                => reply("354 go on"); (lines, true)
            case ((lines, _), "QUIT")                => reply("221 bye"); socket.shutdownInput(); (lines, false)
            case ((lines, _), line)                  => reply("250 ok"); (lines :+ line, false)
          }._1
        } finally socket.close()
      })
    }).start()
    (server.getLocalPort, received.future)
  }

  @Test
  def sendsAMailThroughSmtp(): Unit = {
    val (port, received) = sink()
    TestServers.await(service(port).send("from@mail.test", "to@mail.test", "Übersicht", "Hello\nworld"))
    val lines = TestServers.await(received)
    assertTrue(lines.contains("MAIL FROM:<from@mail.test>"), lines.toString)
    assertTrue(lines.contains("RCPT TO:<to@mail.test>"), lines.toString)
    assertTrue(lines.contains("Subject: =?UTF-8?B?" + base64("Übersicht") + "?="), lines.toString)
    assertTrue(lines.exists(l => l.startsWith("Message-ID: <") && l.endsWith("@mail.test>")), lines.toString)
    // The body is everything after the first empty line, which ends the headers. It arrives
    // base64-encoded, so the lines are joined without separators and decoded to check that the
    // newline survived.
    val body = lines.dropWhile(_.nonEmpty).drop(1).mkString
    assertEquals("Hello\nworld", new String(Base64.getDecoder.decode(body), StandardCharsets.UTF_8))
  }

  @Test
  def failsWhenNoServerListens(): Unit = {
    // Binding and then closing at once yields a port on which nothing listens.
    val port = { val s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }
    val sent = Try(TestServers.await(service(port).send("from@mail.test", "to@mail.test", "s", "t")))
    assertEquals(classOf[UncheckedIOException], sent.failed.get.getClass)
  }

  private def base64(s: String) = Base64.getEncoder.encodeToString(s.getBytes(StandardCharsets.UTF_8))
}
