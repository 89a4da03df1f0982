/*
 * Records a group's id and name for an activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.group.GroupId

case class GroupSnapshot(id: GroupId, name: String)
