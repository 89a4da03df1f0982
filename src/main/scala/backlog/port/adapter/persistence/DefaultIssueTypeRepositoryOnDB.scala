/*
 * Loads the default issue types for a language from the database, running the query as a Future on
 * the database execution context and converting each record into a DefaultIssueType.
 */
package backlog.port.adapter.persistence

import javax.inject._

import backlog.domain.model.project.{ DefaultIssueType, DefaultIssueTypeRepository }
import backlog.domain.model.space.Language
import backlog.port.adapter.persistence.mysql._
import backlog.port.adapter.persistence.record.DefaultIssueTypeRecord
import backlog.support.{ Contexts, IOContext }

import scala.concurrent.Future

class DefaultIssueTypeRepositoryOnDB @Inject() (contexts: Contexts) extends DefaultIssueTypeRepository {

  override def allDefaultIssueTypeOfLang(lang: Language)(implicit io: IOContext): Future[List[DefaultIssueType]] = Future {
    // Records keep the order the DAO returns them in.
    DefaultIssueTypeDao.findByLang(lang.value).map(DefaultIssueTypeRecord.toDefaultIssueType)
  }(contexts.dbOperations)
}
