/*
 * Read-only lookups of who was notified, returned as NotifiedUser values with their read states.
 * Users are found by project activity, by resource name, or by an issue or pull request comment.
 */
package backlog.domain.model.notification

import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.issue.Comment
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.PullRequestComment
import backlog.support.IOContext

import scala.concurrent.Future

trait NotifiedUserRepository {

  def allNotifiedOfProjectActivity(projectActivityId: ProjectActivityId)(implicit io: IOContext): Future[List[NotifiedUser]]

  def allNotifiedOfResourceName(resourceName: String)(implicit io: IOContext): Future[List[NotifiedUser]]

  def allNotifiedUserOfComment(comment: Comment)(implicit io: IOContext): Future[List[NotifiedUser]]

  /**
   * The project id is passed separately because a pull request comment's resource name needs it,
   * while an issue Comment carries its own.
   */
  def allNotifiedUserOfPullRequestComment(comment: PullRequestComment, projectId: ProjectId)(implicit io: IOContext): Future[List[NotifiedUser]]
}
