/*
 * Activity content for a shared file; it inherits empty issue and pull-request links.
 */
package backlog.domain.model.activity

import backlog.domain.model.sharedfile.SharedFileId

case class ProjectActivityFileContent(id: SharedFileId, dir: String, name: String, size: Long)
    extends ProjectActivityContent
