package backlog.support

import java.time.{ LocalDate, ZoneId, ZonedDateTime }

import scalikejdbc.{ OverwrittenZoneId, TypeBinder }

/**
 * scalikejdbc TypeBinders for java.time values, read in the JVM's default zone.
 */
object JavaTimeTypeBinder {

  implicit val zonedDateTimeTypeBinder: TypeBinder[ZonedDateTime] =
    TypeBinder.javaTimeZonedDateTime(OverwrittenZoneId(ZoneId.systemDefault()))

  implicit val localDateTypeBinder: TypeBinder[LocalDate] =
    TypeBinder.javaTimeLocalDate(OverwrittenZoneId(ZoneId.systemDefault()))

}
