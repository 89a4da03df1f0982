/*
 * Converts rows of the issue_attribute_value table into records, and records into custom field
 * values. The two-parameter apply reads one row through ScalikeJDBC result names. The list-level
 * toCustomFieldValue groups records by attributeId and hands each field's group to the
 * single-field overload. That overload fills in an empty value or one built from the records.
 */
package backlog.port.adapter.persistence.record

import java.time.{ LocalDate, ZonedDateTime }
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.customfield.value._
import backlog.domain.model.customfield.definition._

object IssueAttributeValueRecord extends SQLSyntaxSupport[IssueAttributeValueRecord] {
  override val tableName = "issue_attribute_value"
  override val columns   = Seq("ID", "ISSUE_ATTRIBUTE_ID", "ATTRIBUTE_ID", "TEXT", "DATE", "NUMBER", "IDENTITY", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(w: SyntaxProvider[IssueAttributeValueRecord])(rs: WrappedResultSet): IssueAttributeValueRecord = apply(w.resultName)(rs)
  /**
   * The date column is read as a ZonedDateTime and cut down to its LocalDate. The created and
   * updated columns are read as required values, and the other nullable columns become Options.
   */
  def apply(iav: ResultName[IssueAttributeValueRecord])(rs: WrappedResultSet): IssueAttributeValueRecord =
    new IssueAttributeValueRecord(
    rs.int(iav.field("id")),
    rs.int(iav.field("issueAttributeId")),
    rs.int(iav.field("attributeId")),
    rs.stringOpt(iav.field("text")),
    rs.zonedDateTimeOpt(iav.field("date")).map(_.toLocalDate),
    rs.doubleOpt(iav.field("number")),
    rs.intOpt(iav.field("identity")),
    rs.intOpt(iav.field("createdUserId")),
    rs.zonedDateTime(iav.field("created")),
    rs.intOpt(iav.field("updatedUserId")),
    rs.zonedDateTime(iav.field("updated"))
  )

  /**
   * Returns exactly one value per custom field, in the order of customFields. Records whose
   * attributeId matches no field are dropped. For example, records with attributes 5, 5 and 7 and
   * fields with ids 7 and 9 give a value built from the one record for 7 and an empty value for 9.
   */
  def toCustomFieldValue(values: List[IssueAttributeValueRecord], customFields: Seq[CustomField]): List[CustomFieldValue] = {
    val valueMap: Map[Int, List[IssueAttributeValueRecord]] = values.groupBy(_.attributeId)
    customFields.map { customField =>
      toCustomFieldValue(valueMap.getOrElse(customField.id.value, Nil), customField)
    }.toList
  }

  /**
   * An empty list yields the field type's empty value, which carries no updater or update time.
   */
  def toCustomFieldValue(values: List[IssueAttributeValueRecord], customField: CustomField): CustomFieldValue = {
    if (values.isEmpty) customField match {
      case f: InputTextField  => InputTextValue.empty(f)
      case f: TextAreaField   => TextAreaValue.empty(f)
      case f: NumericField    => NumericValue.empty(f)
      case f: DateField       => DateValue.empty(f)
      case f: SingleListField => SingleListValue.empty(f)
      case f: MultiListField  => MultiListValue.empty(f)
      case f: RadioField      => RadioValue.empty(f)
      case f: CheckBoxField   => CheckBoxValue.empty(f)
    } else {
      // the last record supplies the single value and the update info
      val lastValue = values.last
      val updatedUserId = lastValue.updatedUserId.map(UserId(_))
      val updated = Some(lastValue.updated)
      customField match {
        case f: InputTextField  => InputTextValue(f, lastValue.text, updatedUserId, updated)
        case f: TextAreaField   => TextAreaValue(f, lastValue.text, updatedUserId, updated)
        case f: NumericField    => NumericValue(f, lastValue.number, updatedUserId, updated)
        case f: DateField       => DateValue(f, lastValue.date, updatedUserId, updated)
        case f: SingleListField => SingleListValue(f, lastValue.identity, updatedUserId, updated)
        // Multi-select types gather identity from every record in list order and skip records
        // whose identity is None. Example: identities Some(2), None, Some(4) give List(2, 4).
        case f: MultiListField  =>
          MultiListValue(f, values.flatMap(_.identity), updatedUserId, updated)
        case f: RadioField      =>
          RadioValue(f, lastValue.identity, lastValue.text, updatedUserId, updated)
        case f: CheckBoxField   =>
          // The free text comes from the first record whose identity equals otherTextIdentity. If
          // no such record exists, the text is None.
          CheckBoxValue(
            f,
            values.flatMap(_.identity),
            values.find(_.identity.contains(CustomFieldValue.otherTextIdentity)).flatMap(_.text),
            updatedUserId,
            updated
          )
      }
    }
  }

}

/**
 * Each field matches one column listed in the companion's columns, and attributeId is the key that
 * toCustomFieldValue groups by.
 */
case class IssueAttributeValueRecord(
                                      id: Int,
                                      issueAttributeId: Int,
                                      attributeId: Int,
                                      text: Option[String] = None,
                                      date: Option[LocalDate] = None,
                                      number: Option[Double] = None,
                                      identity: Option[Int] = None,
                                      createdUserId: Option[Int] = None,
                                      created: ZonedDateTime,
                                      updatedUserId: Option[Int] = None,
                                      updated: ZonedDateTime
                                    )
