/*
 * Holds a category of a project, with an optional display order and audit fields recording who
 * created and last updated it.
 */
package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

case class Category(
  id: CategoryId,
  name: String,
  projectId: ProjectId,
  displayOrder: Option[Int],
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
