/*
 * A user as recorded in activities: a typed id, the userId string, a role and an optional
 * language.
 */
package backlog.domain.model.activity

import backlog.domain.model.space.{ Language, Role, UserId }

case class UserSnapshot(id: UserId, userId: String, name: String, role: Role, lang: Option[Language])
