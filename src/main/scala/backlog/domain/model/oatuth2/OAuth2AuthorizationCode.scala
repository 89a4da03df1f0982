package backlog.domain.model.oatuth2

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A code issued to a client on a user's authorization, to be exchanged for an access token. */
case class OAuth2AuthorizationCode(
    code: String,
    userId: UserId,
    oauth2ClientId: OAuth2ClientId,
    state: Option[String],
    redirectUri: Option[String],
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
)
