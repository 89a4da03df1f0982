package backlog.domain.model.nulabapps

import java.time.ZonedDateTime

import backlog.domain.model.space.{ SpaceId, UserId }

/** The apps space (of the account service) a space is integrated with. */
case class NulabAppsSpace(id: NulabAppsSpaceId,
                          backlogSpaceId: SpaceId,
                          spaceKey: String,
                          name: String,
                          createdUserId: Option[UserId],
                          created: ZonedDateTime,
                          updatedUserId: Option[UserId],
                          updated: ZonedDateTime)
