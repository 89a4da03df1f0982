/*
 * Activity content for a wiki page, with an optional diff and version, attachments and shared
 * files; it links no issues or pull requests.
 */
package backlog.domain.model.activity

import backlog.domain.model.wiki.WikiId

case class ProjectActivityWikiContent(
    id: WikiId,
    name: String,
    content: String,
    diff: Option[String],
    version: Option[Int],
    attachments: Seq[WikiAttachmentSnapshot],
    sharedFiles: Seq[SharedFileSnapshot]
) extends ProjectActivityContent
