/*
 * Pairs a UserWatch with its issue, a read flag and the time the issue's content last changed.
 */
package backlog.application.api.watch

import java.time.ZonedDateTime

import backlog.application.api.issue.IssueJson
import backlog.domain.model.watch.UserWatch

case class UserWatchJson(userWatch: UserWatch, issue: IssueJson, resourceAlreadyRead: Boolean, lastContentUpdated: ZonedDateTime)
