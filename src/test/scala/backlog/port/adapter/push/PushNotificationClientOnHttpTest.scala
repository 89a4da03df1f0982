/*
 * Starts an HTTP server on the host, port and path of the configured push URL, lets the push
 * client send two users, and checks the request that arrives. It must be a POST whose JSON lists
 * one entry per user, each with space, domain and user id. A promise hands the request from the
 * server thread to the test, and the server is stopped in finally even when an assertion fails.
 */
package backlog.port.adapter.push

import java.net.{ InetSocketAddress, URL }

import backlog.TestServers
import backlog.domain.model.space.UserId
import backlog.domain.model.{ Messages, UserContext }
import backlog.port.adapter.ClientFixtures._
import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import scala.concurrent.duration._
import scala.concurrent.{ Await, Promise }
import scala.io.Source

/** The notified users, posted to the settings' pushUrl, where an HTTP sink on loopback receives them. */
class PushNotificationClientOnHttpTest {

  @Test def notifiedUsersArePostedToThePushUrl(): Unit = {
    val configuration = TestServers.configuration
    val url = new URL(configuration.pushUrl)
    val received = Promise[(String, String)]()
    val sink = HttpServer.create(new InetSocketAddress(url.getHost, url.getPort), 0)
    sink.createContext(url.getPath, new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        // trySuccess keeps only the first request, so a second call does not throw on an already
        // completed promise.
        received.trySuccess((exchange.getRequestMethod, Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString))
        // A length of -1 sends a response with no body.
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
      }
    })
    sink.start()
    try {
      implicit val ctx = UserContext(space, user, configuration, "https://demo.localhost", Messages(Map()), false)
      TestServers.instance[PushNotificationClientOnHttp].pushNotifiedUsers(List(user, user.copy(id = UserId(5))))
      // The test waits at most 10 seconds for the request before failing.
      val (method, body) = Await.result(received.future, 10.seconds)
      assertEquals("POST", method)
      val entry = Json.obj("space" -> "demo", "domain" -> configuration.domain)
      // The fixture user has id 2 and the copy has id 5, and the entries keep list order.
      assertEquals(Json.obj("users" -> Json.arr(entry + ("userid" -> Json.toJson(2)), entry + ("userid" -> Json.toJson(5)))),
        Json.parse(body))
    }
    finally sink.stop(0)
  }
}
