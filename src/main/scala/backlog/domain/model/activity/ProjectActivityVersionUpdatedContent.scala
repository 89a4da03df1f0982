/*
 * A version update: its id, its name and the field changes with their old and new values.
 */
package backlog.domain.model.activity

import backlog.domain.model.project.VersionId

case class ProjectActivityVersionUpdatedContent(id: VersionId, name: String, changes: Seq[VersionChange])
    extends ProjectActivityContent
