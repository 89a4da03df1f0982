/*
 * Holds one user of a space: numeric id, login user id text, mail address, optional password, name
 * and role. It also holds an optional icon, language, timezone, last login time and linked Nulab
 * account, plus disabled kept as an Int.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.nulabaccount.NulabAccount

case class User(id: UserId,
                spaceId: SpaceId,
                userId: String,
                mailAddress: String,
                password: Option[String],
                name: String,
                role: Role,
                icon: Option[String],
                lang: Option[Language],
                timezone: Option[String],
                lastLoginTime: Option[ZonedDateTime],
                disabled: Int,
                nulabAccount: Option[NulabAccount],
                createdUserId: Option[UserId],
                created: ZonedDateTime,
                updatedUserId: Option[UserId],
                updated: ZonedDateTime)
