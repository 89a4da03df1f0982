/*
 * Records a category's id, name and optional display order for an activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.project.CategoryId

case class CategorySnapshot(id: CategoryId, name: String, displayOrder: Option[Int])
