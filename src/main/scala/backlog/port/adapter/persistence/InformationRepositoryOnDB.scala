/*
 * Reads informations for an info key and language from the database, running each DAO query inside
 * a Future on the contexts.dbOperations execution context and converting each InformationRecord to
 * an Information. Both queries pass the current time, truncated to whole minutes, to the DAO
 * together with the raw language value.
 */
package backlog
package port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.domain.model.information.{ Information, InformationRepository }
import backlog.domain.model.space.Language
import backlog.domain.model.time.Now
import backlog.port.adapter.persistence.mysql.InformationDao
import backlog.port.adapter.persistence.record.InformationRecord
import backlog.support.{ Contexts, IOContext }
import javax.inject.Inject

import scala.concurrent.Future

class InformationRepositoryOnDB @Inject() (contexts: Contexts) extends InformationRepository {

  override def informationsOfByInfoKeyAndLang(infoKey: String, lang: Language)(implicit io: IOContext): Future[List[Information]] = Future {
    InformationDao.getInformationByInfoKeyAndLang(infoKey, lang.value, now).map(InformationRecord.toInformation)
  }(contexts.dbOperations)

  /**
   * Returns None when the DAO finds no matching row, and updatedAfter is passed to the DAO
   * unchanged.
   */
  override def optLatestInformation(infoKey: String, lang: Language, updatedAfter: ZonedDateTime)(implicit io: IOContext): Future[Option[Information]] = Future {
    InformationDao.getLatestInformation(infoKey, lang.value, now, updatedAfter).map(InformationRecord.toInformation)
  }(contexts.dbOperations)

  /**
   * Truncating to minutes gives every call within the same minute an identical timestamp; for
   * example 10:15:42.7 becomes 10:15:00.
   */
  private def now = Now.zonedDateTime.truncatedTo(ChronoUnit.MINUTES)
}
