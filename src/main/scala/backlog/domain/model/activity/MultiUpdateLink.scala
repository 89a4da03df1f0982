package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId

/** One issue touched by a multi-update, with the comment added to it if any. */
case class MultiUpdateLink(id: IssueId, keyId: Int, title: String, comment: Option[MultiUpdateLinkComment])
