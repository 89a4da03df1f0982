/*
 * Sends a push-notification request over HTTP: it builds one JSON body holding each notified
 * user's id with the context's space key and domain, and posts it to the configured push URL.
 */
package backlog.port.adapter.push

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import backlog.domain.model.UserContext
import backlog.domain.model.push.PushNotificationClient
import backlog.domain.model.space.User
import com.typesafe.scalalogging.LazyLogging
import play.api.libs.json.{JsArray, Json}
import play.api.libs.ws.ahc.AhcWSClient

import javax.inject.Singleton
@Singleton
class PushNotificationClientOnHttp extends PushNotificationClient with LazyLogging {

  /**
   * The actor system and materializer are implicit so that AhcWSClient() can pick them up.
   */
  implicit val actorSystem = ActorSystem("PushNotification")
  implicit val materializer = ActorMaterializer()

  val wsClient = AhcWSClient()

  override def pushNotifiedUsers(notifiedUsers: List[User])(
      implicit ctx: UserContext): Unit = {
    logger.debug(
      s"[push-notification] space:${ctx.space.spaceKey} userId:${notifiedUsers.map(_.userId).mkString(",")}")

    val data = Json.obj(
      "users" -> new JsArray(notifiedUsers.map { user =>
        Json.obj(
          "userid" -> user.id.value,
          "space" -> ctx.space.spaceKey,
          "domain" -> ctx.configuration.domain
        )
      })
    )

    // The returned Future is dropped, so the method returns before any reply and sees no response
    // or error; an empty user list still posts an empty users array.
    wsClient.url(ctx.configuration.pushUrl).post(data)
  }
}
