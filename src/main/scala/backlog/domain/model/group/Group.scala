package backlog.domain.model.group

import java.time.ZonedDateTime

import backlog.domain.model.space.{ SpaceId, UserId }

/** A group of users of a space; `nulabAppsGroupKey` links it to a group of the apps space. */
case class Group(id: GroupId,
                 spaceId: SpaceId,
                 nulabAppsGroupKey: Option[String],
                 name: String,
                 displayOrder: Option[Int],
                 members: List[GroupMember],
                 createdUserId: Option[UserId],
                 created: Option[ZonedDateTime],
                 updatedUserId: Option[UserId],
                 updated: ZonedDateTime)
