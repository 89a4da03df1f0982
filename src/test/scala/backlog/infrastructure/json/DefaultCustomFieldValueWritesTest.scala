/*
 * Checks the JSON written for custom field values and definitions. Each case builds a field with
 * `field`, wraps it in a value and reduces the written object to an (id, fieldTypeId, name, value,
 * otherValue) tuple with `value`, so one assertion covers each field type. List values are
 * compared with objects built by `item`. Definitions are written through the `CustomField` writer
 * with their type-specific settings.
 */
package backlog.infrastructure.json

import java.time.{ LocalDate, ZonedDateTime }

import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.value._
import backlog.domain.model.project.{ IssueTypeId, ProjectId }
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultCustomFieldValueWrites.CustomFieldValueWrites
import DefaultCustomFieldWrites.CustomFieldWrites
import JsonFixture._

class DefaultCustomFieldValueWritesTest {

  /**
   * Default context: viewer is admin user 1 and not a project leader, shared by both tests.
   */
  implicit val c = ctx()

  /**
   * Passing a case-class constructor as `make` lets one helper build any field type. The id is
   * reused as the name (`F3`), the description (`about 3`) and the display order, so each expected
   * tuple can be read off the id alone.
   */
  private def field[P, F](make: (CustomFieldId, ProjectId, Seq[IssueTypeId], Boolean, String, String, Option[Int], P,
      Option[UserId], ZonedDateTime, Option[UserId], ZonedDateTime) => F, id: Int, property: P): F =
    make(CustomFieldId(id), project.id, List(issueType.id), true, s"F$id", s"about $id", Some(id), property, None, at,
      None, at)

  private val linux = ListItem(1, "Linux", 0)
  private val mac = ListItem(2, "Mac", 1)
  /**
   * Both list items in list order, with allowAddItem false and allowInput true, as the radio
   * definition test confirms.
   */
  private val items = ListCustomFieldProperty(List(linux, mac), false, true)
  /**
   * Expected shape of a written list item: the item's label goes out under `name`, not `label`.
   */
  private def item(i: ListItem) = Json.obj("id" -> i.id, "name" -> i.label, "displayOrder" -> i.displayOrder)

  /**
   * An absent `otherValue` key becomes None through `asOpt`, while missing `id`, `fieldTypeId`,
   * `name` or `value` keys throw, so each field type must always write those four.
   */
  private def value(v: CustomFieldValue): (Int, Int, String, JsValue, Option[String]) = {
    val js = write(v)
    ((js \ "id").i, (js \ "fieldTypeId").i, (js \ "name").s, (js \ "value").get, (js \ "otherValue").asOpt[String])
  }

  @Test
  def valueOfEachFieldTypeIsWritten(): Unit = {
    val text = TextCustomFieldProperty()
    assertEquals((1, 1, "F1", JsString("Firefox"), None),
      value(InputTextValue(field(InputTextField.apply _, 1, text), Some("Firefox"), None, Some(at))))
    assertEquals((2, 2, "F2", JsNull, None), value(TextAreaValue(field(TextAreaField.apply _, 2, text), None, None, None)))
    assertEquals((3, 3, "F3", JsNumber(2.5), None), value(NumericValue(field(NumericField.apply _, 3,
      NumericCustomFieldProperty(None, None, None, None)), Some(2.5), None, None)))
    // A LocalDate value is written as an instant at midnight UTC: 2024-03-10 becomes
    // `2024-03-10T00:00:00Z`.
    assertEquals((4, 4, "F4", JsString("2024-03-10T00:00:00Z"), None), value(DateValue(field(DateField.apply _, 4,
      DateCustomFieldProperty(None, None, None)), Some(LocalDate.of(2024, 3, 10)), None, None)))
    // The stored value 2 is an item id, resolved to the whole `mac` item.
    assertEquals((5, 5, "F5", item(mac), None),
      value(SingleListValue(field(SingleListField.apply _, 5, items), Some(2), None, None)))
    // Ids 2, 1, 9 become mac then linux: the order of the stored ids is kept, and 9, which matches
    // no item, is dropped.
    assertEquals((6, 6, "F6", Json.arr(item(mac), item(linux)), None),
      value(MultiListValue(field(MultiListField.apply _, 6, items), List(2, 1, 9), None, None)))
    // A radio field is written with fieldTypeId 8. Selecting the other-text identity yields a null
    // `value` and puts the typed text into `otherValue`.
    assertEquals((7, 8, "F7", JsNull, Some("BSD")), value(RadioValue(field(RadioField.apply _, 7, items),
      Some(CustomFieldValue.otherTextIdentity), Some("BSD"), None, None)))
    // A checkbox is fieldTypeId 7. The other-text identity is left out of the item array, and its
    // text appears as `otherValue`.
    assertEquals((8, 7, "F8", Json.arr(item(linux)), Some("BSD")), value(CheckBoxValue(field(CheckBoxField.apply _, 8, items),
      List(1, CustomFieldValue.otherTextIdentity), Some("BSD"), None, None)))
  }

  @Test
  def fieldDefinitionsAreWrittenWithTheirSettings(): Unit = {
    // Date definition with a minimum date, no maximum and an initial shift of 3.
    val date = write[CustomField](field(DateField.apply _, 4, DateCustomFieldProperty(Some(LocalDate.of(2024, 1, 1)), None,
      Some(InitialShift(3)))))
    // `version` is the updated time in epoch milliseconds. `min` is written as midnight UTC, an
    // absent max as null, and `InitialShift(3)` as an object with id 2 and shift 3.
    assertEquals(Json.obj("id" -> 4, "typeId" -> 4, "version" -> at.toInstant.toEpochMilli, "name" -> "F4",
      "description" -> "about 4", "required" -> true, "applicableIssueTypes" -> Json.arr(4), "displayOrder" -> 4,
      "min" -> "2024-01-01T00:00:00Z", "max" -> JsNull, "initialDate" -> Json.obj("id" -> 2, "shift" -> 3)), date)
    val numeric = write[CustomField](field(NumericField.apply _, 3, NumericCustomFieldProperty(Some(0), Some(10), None,
      Some("h"))))
    // The numeric minimum and maximum are written as numbers. An absent initial value is written
    // as null, not left out.
    assertEquals((0, 10, JsNull, "h"), ((numeric \ "min").i, (numeric \ "max").i, (numeric \ "initialValue").get,
      (numeric \ "unit").s))
    val radio = write[CustomField](field(RadioField.apply _, 7, items))
    // Radio definitions carry the list property flags and items in list order, linux before mac.
    assertEquals((8, false, true, Json.arr(item(linux), item(mac))), ((radio \ "typeId").i,
      (radio \ "allowAddItem").as[Boolean], (radio \ "allowInput").as[Boolean], (radio \ "items").get))
  }
}
