package backlog.domain.model.customfield.definition

import java.time.LocalDate

/** Default value of a date field; `id` is its code in JSON. */
sealed abstract class InitialDate(val id: Int)

/** The day the value is entered. */
case class InitialToday() extends InitialDate(1)

/** `shift` days from the day the value is entered. */
case class InitialShift(shift: Int) extends InitialDate(2)

/** A fixed date. */
case class InitialSpec(date: LocalDate) extends InitialDate(3)
