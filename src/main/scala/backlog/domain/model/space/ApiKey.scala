/*
 * Holds one API key of a user, identified by its key value, with an integer scope, a memo and
 * audit stamps.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

case class ApiKey(apiKey: ApiKeyId,
                  userId: UserId,
                  scope: Int,
                  memo: String,
                  createdUserId: Option[UserId],
                  created: ZonedDateTime,
                  updatedUserId: Option[UserId],
                  updated: ZonedDateTime)
