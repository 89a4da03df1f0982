package backlog.domain.model.oatuth2

import java.time.ZonedDateTime

/** Name, description and site of a client in one language. */
case class OAuth2ClientDescription(
    id: OAuth2ClientDescriptionId,
    clientId: String,
    lang: String,
    name: String,
    description: String,
    siteUri: String,
    created: ZonedDateTime,
    updated: ZonedDateTime
)
