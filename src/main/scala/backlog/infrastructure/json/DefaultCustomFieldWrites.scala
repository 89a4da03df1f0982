/*
 * Turns custom field definitions into Play JSON, with a UserContext passed implicitly through
 * every writer. CustomFieldWrites is the entry point: it matches the concrete field kind and hands
 * off to that kind's writer object. Every field writer emits the same common keys (id, typeId,
 * version, name, description, required, applicableIssueTypes, displayOrder) and then adds the
 * settings from the field's property. Nested parts have their own writers here: InitialDateWrites
 * for the initial date of date fields and ListItemWrites for the items of list-style fields.
 */
package backlog
package infrastructure.json

import domain.model.UserContext
import domain.model.customfield.definition._
import play.api.libs.json._

object DefaultCustomFieldWrites {

  import JsonConverter._

  /**
   * Dispatches on the runtime subtype and passes the implicit context on. Supporting a new field
   * kind needs both a case here and a matching writer object below.
   */
  implicit object CustomFieldWrites extends WritesWithContext[CustomField] {
    override def writes(o: CustomField)(implicit ctx: UserContext): JsValue = o match {
      case v: InputTextField  => InputTextFieldWrites.writes(v)
      case v: TextAreaField   => TextAreaFieldWrites.writes(v)
      case v: NumericField    => NumericFieldWrites.writes(v)
      case v: DateField       => DateFieldWrites.writes(v)
      case v: SingleListField => SingleListFieldWrites.writes(v)
      case v: MultiListField  => MultiListFieldWrites.writes(v)
      case v: CheckBoxField   => CheckBoxFieldWrites.writes(v)
      case v: RadioField      => RadioFieldWrites.writes(v)
    }
  }

  /**
   * Text fields carry only the common keys. Version is the field's update time in milliseconds
   * since the epoch, so a later update yields a larger number.
   */
  implicit object InputTextFieldWrites extends WritesWithContext[InputTextField] {
    override def writes(o: InputTextField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "typeId" -> o.customFieldType.id,
      "version" -> o.updated.toInstant.toEpochMilli,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder
    )
  }

  /**
   * Emits the same keys as InputTextFieldWrites. The two kinds are told apart in the output only
   * by typeId.
   */
  implicit object TextAreaFieldWrites extends WritesWithContext[TextAreaField] {
    override def writes(o: TextAreaField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "typeId" -> o.customFieldType.id,
      "version" -> o.updated.toInstant.toEpochMilli,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder
    )
  }

  /**
   * Adds min, max, initialValue and unit from the numeric property after the common keys.
   */
  implicit object NumericFieldWrites extends WritesWithContext[NumericField] {
    override def writes(o: NumericField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "typeId" -> o.customFieldType.id,
      "version" -> o.updated.toInstant.toEpochMilli,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder,
      "min" -> o.property.min,
      "max" -> o.property.max,
      "initialValue" -> o.property.initialValue,
      "unit" -> o.property.unit
    )
  }

  /**
   * Writes an initial date setting as an object whose id comes from the InitialDate itself. Only
   * the shift variant adds a shift key, and only the fixed-date variant adds a date key.
   */
  implicit object InitialDateWrites extends WritesWithContext[InitialDate] {
    override def writes(o: InitialDate)(implicit ctx: UserContext): JsValue = o match {
      case _: InitialToday => Json.obj("id" -> o.id)
      case s: InitialShift => Json.obj("id" -> o.id, "shift" -> s.shift)
      // The fixed date is written as an ISO 8601 string through DateFormat, the same formatting
      // used for the date field bounds below.
      case s: InitialSpec  => Json.obj("id" -> o.id, "date" -> DateFormat.toIso8601Format(s.date))
    }
  }

  /**
   * The bounds are optional. Mapping over them formats a present date as ISO 8601 and leaves an
   * absent one absent. initialDate is left to the InitialDate writer in scope rather than
   * formatted here.
   */
  implicit object DateFieldWrites extends WritesWithContext[DateField] {
    override def writes(o: DateField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "typeId" -> o.customFieldType.id,
      "version" -> o.updated.toInstant.toEpochMilli,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder,
      "min" -> o.property.min.map(DateFormat.toIso8601Format(_)),
      "max" -> o.property.max.map(DateFormat.toIso8601Format(_)),
      "initialDate" -> o.property.initialDate
    )
  }

  /**
   * Each list choice becomes id, name (taken from the label) and displayOrder. This object shapes
   * the items array of the list, radio and check box fields.
   */
  implicit object ListItemWrites extends WritesWithContext[ListItem] {
    override def writes(o: ListItem)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id,
      "name" -> o.label,
      "displayOrder" -> o.displayOrder
    )
  }

  /**
   * Single-choice lists emit the common keys plus allowAddItem and the item array.
   */
  implicit object SingleListFieldWrites extends WritesWithContext[SingleListField] {
    override def writes(o: SingleListField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "typeId" -> o.customFieldType.id,
      "version" -> o.updated.toInstant.toEpochMilli,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder,
      "allowAddItem" -> o.property.allowAddItem,
      "items" -> o.property.items
    )
  }

  /**
   * Emits the same keys as SingleListFieldWrites, with version placed before typeId. JSON readers
   * do not depend on key order, so the difference has no effect.
   */
  implicit object MultiListFieldWrites extends WritesWithContext[MultiListField] {
    override def writes(o: MultiListField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "version" -> o.updated.toInstant.toEpochMilli,
      "typeId" -> o.customFieldType.id,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder,
      "allowAddItem" -> o.property.allowAddItem,
      "items" -> o.property.items
    )
  }

  /**
   * Radio fields add allowInput on top of the list layout.
   */
  implicit object RadioFieldWrites extends WritesWithContext[RadioField] {
    override def writes(o: RadioField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "version" -> o.updated.toInstant.toEpochMilli,
      "typeId" -> o.customFieldType.id,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder,
      "allowAddItem" -> o.property.allowAddItem,
      "allowInput" -> o.property.allowInput,
      "items" -> o.property.items
    )
  }

  /**
   * Emits the same keys as RadioFieldWrites; only the source type differs.
   */
  implicit object CheckBoxFieldWrites extends WritesWithContext[CheckBoxField] {
    override def writes(o: CheckBoxField)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "version" -> o.updated.toInstant.toEpochMilli,
      "typeId" -> o.customFieldType.id,
      "name" -> o.label,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value),
      "displayOrder" -> o.displayOrder,
      "allowAddItem" -> o.property.allowAddItem,
      "allowInput" -> o.property.allowInput,
      "items" -> o.property.items
    )
  }

}
