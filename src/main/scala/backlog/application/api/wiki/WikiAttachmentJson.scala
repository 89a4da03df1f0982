/*
 * Bundles a wiki attachment with the user who created it, when known.
 */
package backlog.application.api.wiki

import backlog.domain.model.space.User
import backlog.domain.model.wiki.WikiAttachment

case class WikiAttachmentJson(attachment: WikiAttachment, createdUser: Option[User])
