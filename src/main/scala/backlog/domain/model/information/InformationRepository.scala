/*
 * Declares reads of announcements by informationKey and Language, which together pick one
 * translation. The latest lookup is bounded by an update time and may find none.
 */
package backlog.domain.model.information

import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.domain.model.space.Language
import backlog.support.IOContext

trait InformationRepository {
  def informationsOfByInfoKeyAndLang(infoKey: String, lang: Language)(implicit io: IOContext): Future[List[Information]]
  def optLatestInformation(infoKey: String, lang: Language, updatedAfter: ZonedDateTime)(implicit io: IOContext): Future[Option[Information]]
}
