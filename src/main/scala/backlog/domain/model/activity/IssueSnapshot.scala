/*
 * Records an issue's id, keyId, summary and description for an activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId

case class IssueSnapshot(id: IssueId, keyId: Int, summary: String, description: String)
