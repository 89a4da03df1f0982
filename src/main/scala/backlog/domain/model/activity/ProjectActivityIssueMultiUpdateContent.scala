package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId

/** One change applied to several issues at once (`link`), in one transaction `txId`. */
case class ProjectActivityIssueMultiUpdateContent(
    txId: Long,
    comment: String,
    link: Seq[MultiUpdateLink],
    changes: Seq[MultiUpdateChange]
) extends ProjectActivityContent {

  override def linkedIssueIds: Seq[IssueId] = link.map(_.id)
}
