package backlog.domain.model.oatuth2

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** An application registered to get OAuth 2.0 access to users' data. */
case class OAuth2Client(
    clientId: String,
    clientType: OAuth2ClientType,
    clientSecret: String,
    grantType: String,
    redirectUri: String,
    defaultLang: String,
    iconUrl: String,
    disabled: Boolean,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
)
