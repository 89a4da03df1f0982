/*
 * Refers to a star by an optional StarId, with the creator, the updater and their times.
 */
package backlog.domain.model.star

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

case class StarNotify(
  id: StarNotifyId,
  starId: Option[StarId],
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
