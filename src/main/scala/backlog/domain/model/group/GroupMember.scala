/*
 * A user's membership in a group, with who created and last updated it.
 */
package backlog.domain.model.group

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

case class GroupMember(groupId: GroupId,
                       userId: UserId,
                       createdUserId: Option[UserId],
                       created: Option[ZonedDateTime],
                       updatedUserId: Option[UserId],
                       updated: ZonedDateTime) {

  /**
   * Built from groupId and userId on each call, so a copy with another group or user has another
   * id.
   */
  def id: GroupMemberId = GroupMemberId(groupId, userId)
}
