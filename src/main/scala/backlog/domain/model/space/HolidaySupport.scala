package backlog.domain.model.space

import scala.concurrent.{ ExecutionContext, Future }

import backlog.support.IOContext

trait HolidaySupport {
  /** The holidays around now for the language, as a JSON array of {year, month, day, name}. */
  def getHolidayJson(language: Language)(implicit io: IOContext, executor: ExecutionContext): Future[String]
}
