/*
 * Serializes custom field values to JSON objects using the caller's UserContext.
 * CustomFieldValueWrites matches each value to its type's writer. Each writer inherits one object
 * layout (id, fieldTypeId, name, value) from the abstract base and supplies only valueJson. Radio
 * and checkbox writers override writes to add otherValue. List-backed values write their items
 * through DefaultCustomFieldWrites.ListItemWrites, turned into a plain Play Writes by
 * JsonConverter with ctx bound in, because plain Writes cannot take the context.
 */
package backlog.infrastructure.json

import backlog.domain.model.customfield.definition.ListItem
import backlog.domain.model.customfield.value._
import backlog.domain.model.UserContext
import play.api.libs.json._

object DefaultCustomFieldValueWrites {

  implicit object CustomFieldValueWrites extends WritesWithContext[CustomFieldValue] {
    override def writes(o: CustomFieldValue)(implicit ctx: UserContext): JsValue =
      // Any CustomFieldValue subtype not listed here fails with a MatchError at runtime, so a new
      // value type needs a case here as well as its own writer.
      o match {
        case x: InputTextValue => InputTextValueWrites.writes(x)
        case x: TextAreaValue  => TextAreaValueWrites.writes(x)
        case x: NumericValue   => NumericValueWrites.writes(x)
        case x: DateValue      => DateValueWrites.writes(x)
        case x: SingleListValue => SingleListValueWrites.writes(x)
        case x: MultiListValue  => MultiListValueWrites.writes(x)
        case x: RadioValue      => RadioValueWrites.writes(x)
        case x: CheckBoxValue   => CheckBoxValueWrites.writes(x)
      }
  }

  abstract class AbstractCustomFieldValueWrites[T <: CustomFieldValue]
      extends WritesWithContext[T] {

    /**
     * Subclasses decide only the value entry; the other three keys stay the same for every field
     * type.
     */
    override def writes(o: T)(implicit ctx: UserContext): JsObject =
      Json.obj(
        "id"          -> o.customFieldId.value,
        "fieldTypeId" -> o.fieldType.id,
        "name"        -> o.name,
        "value"       -> valueJson(o)
      )

    protected def valueJson(o: T)(implicit ctx: UserContext): JsValue
  }

  implicit object InputTextValueWrites extends AbstractCustomFieldValueWrites[InputTextValue] {
    override protected def valueJson(o: InputTextValue)(implicit ctx: UserContext): JsValue = {
      Json.toJson(o.value)
    }
  }

  implicit object TextAreaValueWrites extends AbstractCustomFieldValueWrites[TextAreaValue] {
    override protected def valueJson(o: TextAreaValue)(implicit ctx: UserContext): JsValue = {
      Json.toJson(o.value)
    }
  }

  implicit object NumericValueWrites extends AbstractCustomFieldValueWrites[NumericValue] {
    override protected def valueJson(o: NumericValue)(implicit ctx: UserContext): JsValue = {
      Json.toJson(o.value)
    }
  }

  implicit object DateValueWrites extends AbstractCustomFieldValueWrites[DateValue] {
    override protected def valueJson(o: DateValue)(implicit ctx: UserContext): JsValue = {
      // A missing date stays None and Play's option writer turns it into JSON null; a present one
      // is formatted by the matching DateFormat.toIso8601Format overload.
      Json.toJson(o.value.map { date =>
        DateFormat.toIso8601Format(date)
      })
    }
  }

  implicit object SingleListValueWrites extends AbstractCustomFieldValueWrites[SingleListValue] {
    override protected def valueJson(o: SingleListValue)(implicit ctx: UserContext): JsValue = {
      import DefaultCustomFieldWrites.ListItemWrites
      // OptionWrites writes an unselected item as null and a selected one through the
      // context-bound ListItemWrites.
      Json.toJson(o.value)(
        Writes.OptionWrites(JsonConverter.writesWithContextToWrites[ListItem](ListItemWrites, ctx)))
    }
  }

  implicit object MultiListValueWrites extends AbstractCustomFieldValueWrites[MultiListValue] {
    override protected def valueJson(o: MultiListValue)(implicit ctx: UserContext): JsValue = {
      import DefaultCustomFieldWrites.ListItemWrites
      // Unlike the single list, a multi-list value goes through the traversable conversion, so
      // each selected item is written with the same context.
      Json.toJson(o.value)(
        JsonConverter.writesWithContextToTraversableWrites[ListItem](ListItemWrites, ctx))
    }
  }

  implicit object RadioValueWrites extends AbstractCustomFieldValueWrites[RadioValue] {
    /**
     * Repeats the base layout rather than calling super, so any change to the shared keys must be
     * copied here; otherValue carries o.other.
     */
    override def writes(o: RadioValue)(implicit ctx: UserContext): JsObject =
      Json.obj(
        "id"          -> o.customFieldId.value,
        "fieldTypeId" -> o.fieldType.id,
        "name"        -> o.name,
        "value"       -> valueJson(o),
        "otherValue"  -> o.other
      )

    override protected def valueJson(o: RadioValue)(implicit ctx: UserContext): JsValue = {
      import DefaultCustomFieldWrites.ListItemWrites
      // Uses the same null-or-item encoding as SingleListValueWrites.
      Json.toJson(o.value)(
        Writes.OptionWrites(JsonConverter.writesWithContextToWrites[ListItem](ListItemWrites, ctx)))
    }
  }

  implicit object CheckBoxValueWrites extends AbstractCustomFieldValueWrites[CheckBoxValue] {
    /**
     * Like RadioValueWrites, repeats the base keys and adds otherValue, so the shared layout must
     * be kept in step with the base by hand.
     */
    override def writes(o: CheckBoxValue)(implicit ctx: UserContext): JsObject =
      Json.obj(
        "id"          -> o.customFieldId.value,
        "fieldTypeId" -> o.fieldType.id,
        "name"        -> o.name,
        "value"       -> valueJson(o),
        "otherValue"  -> o.other
      )

    override protected def valueJson(o: CheckBoxValue)(implicit ctx: UserContext): JsValue = {
      import DefaultCustomFieldWrites.ListItemWrites
      // Written as a collection of items, the same way as MultiListValueWrites.
      Json.toJson(o.value)(
        JsonConverter.writesWithContextToTraversableWrites[ListItem](ListItemWrites, ctx))
    }
  }
}
