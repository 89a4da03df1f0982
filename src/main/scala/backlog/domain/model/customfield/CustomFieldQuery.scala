package backlog.domain.model.customfield

import java.time.LocalDate

import backlog.domain.model.customfield.definition.{CustomField, DateField, ListCustomField, NumericField, TextCustomField}

/** A condition on one custom field in an issue search. */
sealed trait CustomFieldQuery {
  def customField: CustomField
}

/** Issues whose text value matches `text`. */
case class TextCustomFieldQuery(customField: TextCustomField, text: String) extends CustomFieldQuery

/** Issues whose number lies in the inclusive range; a missing bound leaves that side open. */
case class NumericCustomFieldQuery(customField: NumericField, begin: Option[Double], end: Option[Double])
  extends CustomFieldQuery

/** Issues whose date lies in the inclusive range; a missing bound leaves that side open. */
case class DateCustomFieldQuery(customField: DateField, begin: Option[LocalDate], end: Option[LocalDate])
  extends CustomFieldQuery

/** Issues with any of the item ids chosen, or, when `unset`, with nothing chosen. */
case class ListCustomFieldQuery(customField: ListCustomField, ids: Seq[Int], unset: Boolean)
  extends CustomFieldQuery
