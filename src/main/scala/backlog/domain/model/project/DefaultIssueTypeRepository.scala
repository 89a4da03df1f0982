/*
 * Declares an asynchronous read of the default issue types for one language, returned as a list.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.domain.model.space.Language
import backlog.support.IOContext

trait DefaultIssueTypeRepository {
  def allDefaultIssueTypeOfLang(lang: Language)(implicit io: IOContext): Future[List[DefaultIssueType]]
}
