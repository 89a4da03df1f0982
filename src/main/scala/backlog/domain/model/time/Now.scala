package backlog.domain.model.time

import java.time.ZonedDateTime

/**
 * The current time, in the JVM's default zone.
 */
object Now {

  def zonedDateTime(): ZonedDateTime = ZonedDateTime.now()

}
