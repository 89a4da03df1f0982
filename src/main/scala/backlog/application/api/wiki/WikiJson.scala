/*
 * Bundles a wiki page with its attachments, shared files and stars in API form, plus its creator
 * and updater when known.
 */
package backlog.application.api.wiki

import backlog.application.api.sharedfile.SharedFileJson
import backlog.application.api.star.StarJson
import backlog.domain.model.space.User
import backlog.domain.model.wiki.Wiki

case class WikiJson(
    wiki: Wiki,
    attachments: List[WikiAttachmentJson],
    sharedFiles: List[SharedFileJson],
    stars: List[StarJson],
    createdUser: Option[User],
    updatedUser: Option[User]
)
