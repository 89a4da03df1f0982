/*
 * Maps rows of the max_pull_request_number table to a ScalikeJDBC record and converts that record
 * to and from the domain MaxPullRequestNumber. Reads enter through either apply and then pass to
 * toMaxPullRequestNumber, which wraps the raw ints in GitRepositoryId and UserId. Writes go back
 * through toRecord, which unwraps each id with value.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.space.UserId

case class MaxPullRequestNumberRecord(repositoryId: Int,
                                      maxNumber: Int,
                                      createdUserId: Option[Int] = None,
                                      created: ZonedDateTime,
                                      updatedUserId: Option[Int] = None,
                                      updated: ZonedDateTime
                                     )

object MaxPullRequestNumberRecord extends SQLSyntaxSupport[MaxPullRequestNumberRecord] {

  import backlog.domain.model.pullrequest.{MaxPullRequestNumber => MaxPRNumber}

  override val tableName = "max_pull_request_number"

  /**
   * Declaring the columns here means SQLSyntaxSupport does not have to read them from database
   * metadata.
   */
  override val columns =
    Seq("REPOSITORY_ID", "MAX_NUMBER", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(mprn: SyntaxProvider[MaxPullRequestNumberRecord])(rs: WrappedResultSet): MaxPullRequestNumberRecord =
    // Passes on the alias-based result names, so both entry points read a row the same way.
    apply(mprn.resultName)(rs)

  def apply(mprn: ResultName[MaxPullRequestNumberRecord])(rs: WrappedResultSet): MaxPullRequestNumberRecord =
    // The user-id columns are read as Option[Int], so a SQL NULL becomes None rather than failing.
    new MaxPullRequestNumberRecord(
      repositoryId = rs.get(mprn.repositoryId),
      maxNumber = rs.get(mprn.maxNumber),
      createdUserId = rs.get(mprn.createdUserId),
      created = rs.get(mprn.created),
      updatedUserId = rs.get(mprn.updatedUserId),
      updated = rs.get(mprn.updated)
    )

  /**
   * The optional user ids stay None when absent, and each present id is wrapped one by one.
   */
  def toMaxPullRequestNumber(record: MaxPullRequestNumberRecord): MaxPRNumber =
    new MaxPRNumber(
      repositoryId = GitRepositoryId(record.repositoryId),
      maxNumber = record.maxNumber,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  def toRecord(maxPullRequestNumber: MaxPRNumber): MaxPullRequestNumberRecord =
    new MaxPullRequestNumberRecord(
      repositoryId = maxPullRequestNumber.repositoryId.value,
      maxNumber = maxPullRequestNumber.maxNumber,
      createdUserId = maxPullRequestNumber.createdUserId.map(_.value),
      created = maxPullRequestNumber.created,
      updatedUserId = maxPullRequestNumber.updatedUserId.map(_.value),
      updated = maxPullRequestNumber.updated
    )
}
