/*
 * Records an issue type's id, project, name, display order and color.
 */
package backlog.domain.model.activity

import backlog.domain.model.project.{ IssueTypeId, ProjectId }

case class IssueTypeSnapshot(
    id: IssueTypeId,
    projectId: ProjectId,
    name: String,
    displayOrder: Option[Int],
    color: String
)
