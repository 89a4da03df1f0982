/*
 * Models the definition of a project's issue custom field as a sealed hierarchy. The CustomField
 * trait holds the common attributes; TextCustomField and ListCustomField group the kinds that
 * share a property type; and eight case classes add their kind-specific property and fix
 * customFieldType. Whether a field applies to an issue type is decided once, in the trait, from
 * applicableIssueTypes. Because the hierarchy is sealed, matches on it are checked for
 * exhaustiveness, and a new kind needs both a case class here and a matching CustomFieldType
 * object.
 */
package backlog.domain.model.customfield.definition

import java.time.ZonedDateTime

import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.UserId

/** Definition of a custom field of a project's issues. */
sealed trait CustomField {
  def id: CustomFieldId
  def projectId: ProjectId
  /** The issue types the field is limited to; empty means every issue type. */
  def applicableIssueTypes: Seq[IssueTypeId]
  def required: Boolean
  def label: String
  def description: String
  def displayOrder: Option[Int]
  /**
   * User ids are optional, while both timestamps are always present.
   */
  def createdUserId: Option[UserId]
  def created: ZonedDateTime
  def updatedUserId: Option[UserId]
  def updated: ZonedDateTime
  /**
   * Each case class returns a constant CustomFieldType, so the kind follows the class; its id is
   * the stored code.
   */
  def customFieldType: CustomFieldType

  /** Whether the field is limited to some issue types. */
  def useIssueType: Boolean = applicableIssueTypes.nonEmpty

  /**
   * With no listed types, every id passes. With types A and B listed, A passes and C fails.
   * Checking useIssueType first stops the empty case from reading as "applies to none".
   */
  def isApplicableIssueType(issueTypeId: IssueTypeId): Boolean =
    !useIssueType || applicableIssueTypes.contains(issueTypeId)
}

/**
 * Groups the two text kinds; TextCustomFieldQuery accepts only these.
 */
sealed trait TextCustomField extends CustomField {
  def property: TextCustomFieldProperty
}

/** A field whose value is chosen from `property.items`. */
sealed trait ListCustomField extends CustomField {
  /**
   * The four list kinds share this property type, and ListCustomFieldQuery targets them through
   * it.
   */
  def property: ListCustomFieldProperty
}

/**
 * ListCustomFieldProperty does not check this limit, so code that adds items must compare against
 * it.
 */
object ListCustomField {
  /** Most items a list field may hold. */
  val maximumItemLength: Int = 1000
}

/**
 * Differs from TextAreaField only by its customFieldType.
 */
case class InputTextField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: TextCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends TextCustomField {
  def customFieldType: CustomFieldType = CustomFieldType.InputTextFieldType
}

case class TextAreaField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: TextCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends TextCustomField {
  def customFieldType: CustomFieldType = CustomFieldType.TextAreaFieldType
}

/**
 * Extends CustomField directly; NumericCustomFieldQuery targets this class alone.
 */
case class NumericField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: NumericCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends CustomField {
  def customFieldType: CustomFieldType = CustomFieldType.NumericFieldType
}

/**
 * Likewise extends CustomField directly, and is the only target of DateCustomFieldQuery.
 */
case class DateField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: DateCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends CustomField {
  def customFieldType: CustomFieldType = CustomFieldType.DateFieldType
}

case class SingleListField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: ListCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends ListCustomField {
  def customFieldType: CustomFieldType = CustomFieldType.SingleListFieldType
}

case class MultiListField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: ListCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends ListCustomField {
  def customFieldType: CustomFieldType = CustomFieldType.MultiListFieldType
}

/**
 * Declared before CheckBoxField, yet its code is 8 against CheckBoxField's 7; the codes come from
 * CustomFieldType, not from declaration order.
 */
case class RadioField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: ListCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends ListCustomField {
  def customFieldType: CustomFieldType = CustomFieldType.RadioFieldType
}

case class CheckBoxField(
  id: CustomFieldId,
  projectId: ProjectId,
  applicableIssueTypes: Seq[IssueTypeId],
  required: Boolean,
  label: String,
  description: String,
  displayOrder: Option[Int],
  property: ListCustomFieldProperty,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) extends ListCustomField {
  def customFieldType: CustomFieldType = CustomFieldType.CheckBoxFieldType
}
