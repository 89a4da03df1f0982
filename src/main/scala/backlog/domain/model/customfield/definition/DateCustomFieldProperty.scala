/*
 * Date field settings: optional min and max bounds and an optional InitialDate default.
 */
package backlog.domain.model.customfield.definition

import java.time.LocalDate

case class DateCustomFieldProperty(
  min: Option[LocalDate],
  max: Option[LocalDate],
  initialDate: Option[InitialDate]
)
