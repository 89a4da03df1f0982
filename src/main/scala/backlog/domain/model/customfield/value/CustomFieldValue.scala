package backlog.domain.model.customfield.value

import java.time.format.DateTimeFormatter
import java.time.{LocalDate, ZonedDateTime}

import backlog.domain.model.customfield.definition._
import backlog.domain.model.space.UserId

/** An issue's value of a custom field; `updated` is None for a value never entered. */
sealed trait CustomFieldValue {
  def customField: CustomField
  def updatedUserId: Option[UserId]
  def updated: Option[ZonedDateTime]

  def customFieldId: CustomFieldId = customField.id
  def fieldType: CustomFieldType = customField.customFieldType
  def name: String = customField.label

  /** The value as stored in one row, by kind; list values are stored per item instead. */
  def textValue: Option[String] = None
  def dateValue: Option[LocalDate] = None
  def numericValue: Option[Double] = None

  /** Whether anything was entered. */
  def nonEmpty: Boolean
}

object CustomFieldValue {
  /** Item id under which the "other" text of a list value is stored and indexed; never the id of an item. */
  val otherTextIdentity: Int = -1
}

sealed trait TextCustomFieldValue extends CustomFieldValue {
  def value: Option[String]
  override def textValue: Option[String] = value
  def nonEmpty: Boolean = value.exists(_.nonEmpty)
}

/** A value chosen from the items of a list field. */
sealed trait ListCustomFieldValue extends CustomFieldValue {
  def customField: ListCustomField
  /** Ids of the chosen items. */
  def itemIds: Seq[Int]
  /** Free text entered instead of, or besides, the items. */
  def otherText: Option[String] = None
  /** Whether the field takes other text. */
  def supportOtherText: Boolean = false

  def nonEmpty: Boolean = itemIds.nonEmpty || otherText.exists(_.nonEmpty)

  /** The field's items with these ids, in the order of the ids; ids of no item are skipped. */
  protected def itemsOf(ids: Seq[Int]): Seq[ListItem] =
    ids.flatMap(id => customField.property.items.find(_.id == id))
}

case class InputTextValue(
  customField: InputTextField,
  value: Option[String],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends TextCustomFieldValue

object InputTextValue {
  def empty(customField: InputTextField): InputTextValue = InputTextValue(customField, None, None, None)
}

case class TextAreaValue(
  customField: TextAreaField,
  value: Option[String],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends TextCustomFieldValue

object TextAreaValue {
  def empty(customField: TextAreaField): TextAreaValue = TextAreaValue(customField, None, None, None)
}

case class NumericValue(
  customField: NumericField,
  value: Option[Double],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends CustomFieldValue {
  override def numericValue: Option[Double] = value
  def nonEmpty: Boolean = value.isDefined
}

object NumericValue {
  def empty(customField: NumericField): NumericValue = NumericValue(customField, None, None, None)
}

case class DateValue(
  customField: DateField,
  value: Option[LocalDate],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends CustomFieldValue {
  override def dateValue: Option[LocalDate] = value
  def nonEmpty: Boolean = value.isDefined
}

object DateValue {
  /** Format of dates in a date field's stored settings (yyyy-MM-dd). */
  val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

  def empty(customField: DateField): DateValue = DateValue(customField, None, None, None)
}

case class SingleListValue(
  customField: SingleListField,
  itemId: Option[Int],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends ListCustomFieldValue {
  def itemIds: Seq[Int] = itemId.toList
  /** The chosen item; None also when the item no longer exists. */
  def value: Option[ListItem] = itemsOf(itemIds).headOption
}

object SingleListValue {
  def empty(customField: SingleListField): SingleListValue = SingleListValue(customField, None, None, None)
}

case class MultiListValue(
  customField: MultiListField,
  itemIds: Seq[Int],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends ListCustomFieldValue {
  /** The chosen items that still exist. */
  def value: Seq[ListItem] = itemsOf(itemIds)
}

object MultiListValue {
  def empty(customField: MultiListField): MultiListValue = MultiListValue(customField, Nil, None, None)
}

/** `itemId` is `CustomFieldValue.otherTextIdentity` when the other text was chosen instead of an item. */
case class RadioValue(
  customField: RadioField,
  itemId: Option[Int],
  other: Option[String],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends ListCustomFieldValue {
  def itemIds: Seq[Int] = itemId.filterNot(_ == CustomFieldValue.otherTextIdentity).toList
  def value: Option[ListItem] = itemsOf(itemIds).headOption
  override def otherText: Option[String] = other
  override def supportOtherText: Boolean = customField.property.allowInput
}

object RadioValue {
  def empty(customField: RadioField): RadioValue = RadioValue(customField, None, None, None, None)
}

/** `checkedIds` may hold `CustomFieldValue.otherTextIdentity`, which marks that other text was entered. */
case class CheckBoxValue(
  customField: CheckBoxField,
  checkedIds: Seq[Int],
  other: Option[String],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime]
) extends ListCustomFieldValue {
  def itemIds: Seq[Int] = checkedIds.filterNot(_ == CustomFieldValue.otherTextIdentity)
  def value: Seq[ListItem] = itemsOf(itemIds)
  override def otherText: Option[String] = other
  override def supportOtherText: Boolean = customField.property.allowInput
}

object CheckBoxValue {
  def empty(customField: CheckBoxField): CheckBoxValue = CheckBoxValue(customField, Nil, None, None, None)
}
