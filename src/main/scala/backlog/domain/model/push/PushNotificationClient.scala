package backlog.domain.model.push

import backlog.domain.model.UserContext
import backlog.domain.model.space.User

/** Tells the push service which users have new notifications. */
trait PushNotificationClient {

  def pushNotifiedUsers(notifiedUsers: List[User])(implicit ctx: UserContext): Unit
}
