/*
 * A wiki attachment in a wiki activity; its size is an Int, unlike the Long of shared files.
 */
package backlog.domain.model.activity

import backlog.domain.model.wiki.WikiAttachmentId

case class WikiAttachmentSnapshot(id: WikiAttachmentId, name: String, size: Int)
