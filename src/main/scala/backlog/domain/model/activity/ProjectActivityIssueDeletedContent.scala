/*
 * A deleted issue keeps its id and key number and still links to that issue.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId

case class ProjectActivityIssueDeletedContent(issueId: IssueId, keyId: Int) extends ProjectActivityContent {

  def id: IssueId = issueId

  override def linkedIssueIds: Seq[IssueId] = Seq(issueId)
}
