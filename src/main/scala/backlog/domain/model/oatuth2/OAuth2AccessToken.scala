package backlog.domain.model.oatuth2

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** Access granted by a user to a client, with the token that renews it. */
case class OAuth2AccessToken(
    userId: UserId,
    oauth2ClientId: OAuth2ClientId,
    accessToken: String,
    refreshToken: String,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
)
