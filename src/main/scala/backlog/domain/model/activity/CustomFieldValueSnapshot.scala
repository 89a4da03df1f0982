/*
 * Models a custom field's value by field type. Every snapshot carries the field's id, its type and
 * the `field` string, and the chosen case class decides the shape of `value`. Text, numeric, date,
 * single-list and radio kinds hold an Option, while multi-list and check box kinds hold a Seq of
 * list items. Radio and check box kinds also carry `other`. The trait is sealed, so a match on it
 * is checked for exhaustiveness against these eight kinds.
 */
package backlog.domain.model.activity

import java.time.LocalDate

import backlog.domain.model.customfield.definition.{ CustomFieldId, CustomFieldType, ListItem }

/** A custom field's value on an issue when the activity happened. */
sealed trait CustomFieldValueSnapshot {
  def customFieldId: CustomFieldId
  def fieldType: CustomFieldType
  def field: String
}

case class InputTextValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Option[String]) extends CustomFieldValueSnapshot

case class TextAreaValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Option[String]) extends CustomFieldValueSnapshot

case class NumericValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Option[Double]) extends CustomFieldValueSnapshot

case class DateValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Option[LocalDate]) extends CustomFieldValueSnapshot

case class SingleListValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Option[ListItem]) extends CustomFieldValueSnapshot

/**
 * An empty Seq means no item was chosen, as None does for the single-value kinds.
 */
case class MultiListValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Seq[ListItem]) extends CustomFieldValueSnapshot

/** `other` is the free text entered when the field allows input besides its items. */
case class RadioValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Option[ListItem], other: Option[String]) extends CustomFieldValueSnapshot

case class CheckBoxValueSnapshot(customFieldId: CustomFieldId, fieldType: CustomFieldType, field: String,
    value: Seq[ListItem], other: Option[String]) extends CustomFieldValueSnapshot
