/*
 * Names a linked issue by its id, keyId and title.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId

case class Link(id: IssueId, keyId: Int, title: String)
