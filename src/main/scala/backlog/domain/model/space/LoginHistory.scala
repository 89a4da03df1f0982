package backlog.domain.model.space

import java.time.ZonedDateTime

/** One sign-in, with what the request told about the client. */
case class LoginHistory(id: LoginHistoryId,
                        locale: Option[String],
                        localName: Option[String],
                        localAddr: Option[String],
                        localPort: Option[Int],
                        remoteHost: Option[String],
                        remoteAddr: Option[String],
                        remotePort: Option[Int],
                        userAgent: Option[String],
                        acceptLanguage: Option[String],
                        acceptEncoding: Option[String],
                        acceptCharset: Option[String],
                        clientTimezoneOffset: Option[Long],
                        spaceId: Option[SpaceId],
                        userId: Option[UserId],
                        userUserId: Option[String],
                        userLang: Option[Language],
                        userTimezone: Option[String],
                        createdUserId: Option[UserId],
                        created: ZonedDateTime,
                        updatedUserId: Option[UserId],
                        updated: ZonedDateTime)
