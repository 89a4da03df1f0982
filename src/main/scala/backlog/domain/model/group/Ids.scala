package backlog.domain.model.group

import backlog.domain.model.space.UserId

case class GroupId(value: Int)

/** A membership is identified by its group and user. */
case class GroupMemberId(groupId: GroupId, userId: UserId)
