/*
 * Serves the holiday list for a language as a JSON string, read from a cache and filled from the
 * repository on a miss. Each language has its own cache entry, whose key is the prefix plus the
 * language tag, and entries expire after one day. Only Japanese has holiday data; any other
 * language yields and caches "[]".
 */
package backlog.infrastructure

import java.time.ZonedDateTime

import backlog.domain.model.space.{Holiday, HolidayRepository, HolidaySupport, Language}
import backlog.domain.model.time.Now
import backlog.port.adapter.cache.CacheService
import backlog.support.IOContext
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsValue, Json, Writes}

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class HolidaySupportImpl @Inject()(cacheService: CacheService, holidayRepository: HolidayRepository) extends HolidaySupport {

  val keyPrefix: String              = "holiday."
  val expiration: scala.concurrent.duration.FiniteDuration  = Duration(1, "day")
  /**
   * Writes each holiday as separate numeric year, month and day fields plus its name, instead of a
   * date string.
   */
  implicit private val holidayWrites = new Writes[Holiday] {
    override def writes(o: Holiday): JsValue =
      Json.obj("year" -> o.date.getYear, "month" -> o.date.getMonthValue, "day" -> o.date.getDayOfMonth, "name" -> o.name)
  }

  override def getHolidayJson(language: Language)(implicit io: IOContext, executor: ExecutionContext): Future[String] = {
    val key = keyPrefix + language.tag

    // The cache is read synchronously, so a hit returns an already completed Future.
    cacheService.get[String](key) match {
      case Some(json) => Future.successful(json)
      case None =>
        val now = Now.zonedDateTime
        // The window spans two years either side of now, so a cached entry goes stale only at its
        // edges.
        val start: ZonedDateTime = now.minusYears(2)
        val end: ZonedDateTime = now.plusYears(2)
        val json: Future[String] = language match {
          case Language.Japanese =>
            holidayRepository.allJapaneseHolidays(start, end).map { holidays =>
              Json.toJson(holidays).toString()
            }
          case _ => Future.successful {
            "[]"
          }
        }

        // The value is stored only after the JSON is built; a failed repository call leaves the
        // cache empty.
        json.map { a => cacheService.set(key, a, expiration)
        a}
    }
  }
}
