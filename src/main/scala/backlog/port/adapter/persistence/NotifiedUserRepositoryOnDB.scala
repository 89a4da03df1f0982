/*
 * Finds the users notified about a project activity or about a named resource, mapping each
 * NotifiedUserDao row to a NotifiedUser. The lookups for an issue comment and a pull request
 * comment first build a resource name with NotifiedResourceName. They then delegate to
 * allNotifiedOfResourceName, so every name-based query goes through one DAO call. DAO calls run
 * inside Futures on contexts.dbOperations.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.concurrent.Future

import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.issue.Comment
import backlog.domain.model.notification.NotifiedResourceName
import backlog.domain.model.notification.NotifiedUser
import backlog.domain.model.notification.NotifiedUserRepository
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.PullRequestComment
import backlog.port.adapter.persistence.mysql.NotifiedUserDao
import backlog.port.adapter.persistence.record.NotifiedUserRecord
import backlog.support.Contexts
import backlog.support.IOContext

class NotifiedUserRepositoryOnDB @Inject() (contexts: Contexts) extends NotifiedUserRepository {

  override def allNotifiedOfProjectActivity(projectActivityId: ProjectActivityId)(implicit
      io: IOContext): Future[List[NotifiedUser]] = Future {
    // If no rows match the activity id, the result is an empty list rather than a failure.
    NotifiedUserDao.findByProjectActivityId(projectActivityId.value).map(NotifiedUserRecord.toNotifiedUser)
  }(contexts.dbOperations)

  override def allNotifiedOfResourceName(resourceName: String)(implicit io: IOContext): Future[List[NotifiedUser]] = Future {
    // The resource name string is passed to the DAO exactly as received, so callers must build it
    // the same way the stored names were built.
    NotifiedUserDao.findByResource(resourceName).map(NotifiedUserRecord.toNotifiedUser)
  }(contexts.dbOperations)

  override def allNotifiedUserOfComment(comment: Comment)(implicit io: IOContext): Future[List[NotifiedUser]] =
    // This starts no Future of its own; it returns the one from allNotifiedOfResourceName.
    allNotifiedOfResourceName(NotifiedResourceName.resourceNameOfComment(comment))

  override def allNotifiedUserOfPullRequestComment(comment: PullRequestComment, projectId: ProjectId)(implicit
      io: IOContext): Future[List[NotifiedUser]] =
    // A pull request comment's resource name is built from both the project id and the comment,
    // with the project id passed first.
    allNotifiedOfResourceName(NotifiedResourceName.resourceNameOfPullRequestComment(projectId, comment))
}
