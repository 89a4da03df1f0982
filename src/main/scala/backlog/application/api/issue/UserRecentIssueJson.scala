/*
 * Pairs a UserRecentIssue record with the IssueJson of its issue.
 */
package backlog.application.api.issue

import backlog.domain.model.issue.UserRecentIssue

case class UserRecentIssueJson(issue: IssueJson, userRecentIssue: UserRecentIssue)
