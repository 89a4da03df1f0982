/*
 * Implements the comment repository on top of CommentDao. Each method runs its blocking DAO call
 * inside a Future, then turns the raw CommentRecords into domain Comments through assembleComment.
 * assembleComment looks up the creating user through UserRepository and hands that optional user
 * to CommentRecord.toComment. A lookup by id that finds nothing fails the Future with
 * NoSuchElementException, while the opt methods yield None instead. Writes turn an SQLException
 * into IncorrectStringException, which carries the comment's content.
 */
package backlog.port.adapter.persistence

import java.sql.SQLException
import java.time.ZonedDateTime

import backlog.domain.model.error.IncorrectStringException
import backlog.domain.model.issue._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{UserId, UserRepository}
import backlog.port.adapter.persistence.mysql.CommentDao
import backlog.port.adapter.persistence.record.CommentRecord
import backlog.port.adapter.persistence.xml.ChangelogXml
import backlog.support._
import javax.inject.Inject

import scala.concurrent.Future

class CommentRepositoryOnDB @Inject() (contexts: Contexts, userRepository: UserRepository) extends CommentRepository {
  import contexts._

  override def commentOfId(commentId: CommentId)(implicit io: IOContext): Future[Comment] = {
    Future {
      // The throw happens inside the Future body, so callers get a failed Future rather than a
      // synchronous exception.
      CommentDao.find(commentId.value).getOrElse(throw new NoSuchElementException(s"No such comment. (commentId:$commentId)"))
    }.flatMap(assembleComment)
  }

  override def commentOfId(issueId: IssueId, commentId: CommentId)(implicit io: IOContext): Future[Comment] = {
    Future {
      // Both ids go to the DAO, and the failure message names both when no record comes back.
      CommentDao.find(issueId.value, commentId.value).getOrElse(throw new NoSuchElementException(s"No such comment. (issueId:$issueId, commentId:$commentId)"))
    }.flatMap(assembleComment)
  }

  override def optLatestUpdatedComment(issueId: IssueId)(implicit io: IOContext): Future[Option[Comment]] = {
    Future {
      CommentDao.findLatestUpdatedComment(issueId.value)
    } flatMap {
      // Only a found record triggers the user lookup; None completes at once.
      case Some(comment) => assembleComment(comment).map(Some(_))
      case None          => Future.successful(None)
    }
  }

  override def optMarkedComment(issueId: IssueId, lastCheckedTime: ZonedDateTime)(implicit io: IOContext): Future[Option[Comment]] = {
    Future {
      CommentDao.findMarkedComment(issueId.value, lastCheckedTime)
    } flatMap {
      case Some(comment) => assembleComment(comment).map(Some(_))
      case None          => Future.successful(None)
    }
  }

  override def countAllCommentsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[Int] = {
    Future {
      CommentDao.countByIssueId(issueId.value)
    }
  }

  override def allCommentsOfIssue(issueId: IssueId, pagination: Pagination)(implicit io: IOContext): Future[List[Comment]] = {
    Future {
      CommentDao.findByIssue(issueId.value, pagination)
    }.flatMap(assembleComments)
  }

  override def allCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int,
                                  min: Option[Int], newer: Boolean)(implicit io: IOContext): Future[List[Comment]] = {
    // min only matters on the newer path; the older path ignores it entirely.
    if (newer)
      allNewerCommentsOfIssue(issueId, fromId, includeOrigin, limit, min)
    else
      allOlderCommentsOfIssue(issueId, fromId, includeOrigin, limit)
  }

  override def allLatestCommentOfIssue(issueId: IssueId, recentReadTime: Option[ZonedDateTime], limit: Int, min: Option[Int])(implicit io: IOContext): Future[List[Comment]] = {
    Future {
      val comments = CommentDao.getLatestComment(issueId.value, hasContent = false, recentReadTime, limit)
      // too few comments found: fall back to the latest `v` comments of the issue
      min match {
        // For example, min = Some(5) with only 3 comments read since recentReadTime triggers the
        // fallback, which drops the read-time filter and returns the latest 5 comments. With min =
        // None, or with at least v comments found, the first result is kept.
        case Some(v) if comments.length < v =>
          CommentDao.findByIssue(issueId.value, None, includeOrigin = true, v, newer = false)
        case _ => comments
      }
    }.flatMap(assembleComments)
  }

  override def allNewerCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int,
                                       min: Option[Int])(implicit io: IOContext): Future[List[Comment]] = {
    Future {
      val comments = CommentDao.findByIssue(issueId.value, fromId.map(_.value), includeOrigin, limit, newer = true)
      // too few comments found: fall back to the latest `v` comments of the issue
      min match {
        // The fallback ignores the caller's fromId and includeOrigin, so it can return comments
        // from before fromId.
        case Some(v) if comments.length < v =>
          CommentDao.findByIssue(issueId.value, None, includeOrigin = true, v, newer = false)
        case _ => comments
      }
    }.flatMap(assembleComments)
  }

  override def allOlderCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean,
                                       limit: Int)(implicit io: IOContext): Future[List[Comment]] = {
    Future {
      CommentDao.findByIssue(issueId.value, fromId.map(_.value), includeOrigin, limit, newer = false)
    }.flatMap(assembleComments)
  }

  override def allCommentContentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[String]] = Future {
    CommentDao.findContentByIssue(issueId.value)
  }

  override def commentContentOfId(commentId: CommentId)(implicit io: IOContext): Future[Option[String]] = Future {
    CommentDao.findContentById(commentId.value)
  }

  override def sizeOfAllContentByIssue(issueId: IssueId)(implicit io: IOContext): Future[Long] = Future {
    CommentDao.sizeOfAllContentByIssue(issueId.value)
  }

  override def allCommentIdsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[CommentId]] = Future {
    // Raw ids from the DAO are wrapped as CommentId, keeping the DAO's order.
    CommentDao.findIdsByIssue(issueId.value).map(CommentId(_))
  }

  override def recentlyUpdatedComments(projectId: ProjectId, count: Int)(implicit io: IOContext): Future[List[Comment]] = {
    Future {
      CommentDao.recentlyUpdatedComments(projectId.value, count)
    } flatMap assembleComments
  }

  override def add(comment: Comment)(implicit io: IOContext): Future[Comment] = Future {
    try {
      // The changelog is stored as XML text written by ChangelogXml.write, and the issue id is
      // always passed as Some.
      val i = CommentDao.create(
        issueId = Some(comment.issueId.value),
        projectId = comment.projectId.value,
        content = comment.content,
        changelogXml = ChangelogXml.write(comment.changelog),
        createdUserId = comment.createdUserId.map(_.value),
        created = comment.created,
        updatedUserId = comment.updatedUserId.map(_.value),
        updated = comment.updated
      )
      // The DAO's generated id replaces the comment's id; all other fields are returned as given.
      comment.copy(id = CommentId(i.id))
    } catch {
      // Any SQLException from create is reported as IncorrectStringException, built from the
      // content (empty when there is none) and the original exception.
      case e: SQLException => throw IncorrectStringException(comment.content.getOrElse(""), e)
    }
  }

  override def update(comment: Comment)(implicit io: IOContext): Future[Comment] = Future {
    try {
      // The record is built from the domain comment, and the same comment object is returned
      // without reading it back.
      CommentDao.save(CommentRecord.toRecord(comment))
      comment
    } catch {
      case e: SQLException => throw IncorrectStringException(comment.content.getOrElse(""), e)
    }
  }

  override def remove(comment: Comment)(implicit io: IOContext): Future[Unit] = {
    Future {
      // The Future completes once destroy has run; a failure in destroy fails the Future.
      CommentDao.destroy(comment.id.value)
    }
  }

  /**
   * When createdUserId is None, no lookup is made and toComment receives None. A failed user
   * lookup fails the whole assembly.
   */
  private def assembleComment(record: CommentRecord)(implicit io: IOContext): Future[Comment] = {
    for {
      createdUser <- record.createdUserId.map(id => userRepository.optUserOfId(UserId(id))).getOrElse(Future.successful(None))
    } yield {
      CommentRecord.toComment(record, createdUser)
    }
  }

  private def assembleComments(records: List[CommentRecord])(implicit io: IOContext): Future[List[Comment]] = {
    // Every record's lookup starts as map builds the futures. Future.sequence keeps the input
    // order, and a single failed lookup fails the entire list.
    Future.sequence {
      records.map(record => assembleComment(record))
    }
  }

}
