/*
 * Bundles a group with its members and its known creator and updater.
 */
package backlog.application.api.group

import backlog.domain.model.group.Group
import backlog.domain.model.space.User

case class GroupJson(group: Group, members: List[User], createdUser: Option[User], updatedUser: Option[User])
