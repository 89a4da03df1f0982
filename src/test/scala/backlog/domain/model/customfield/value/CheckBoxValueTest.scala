/*
 * Checks how CheckBoxValue reads stored ids. The other-text marker is dropped from itemIds, ids
 * without a matching item drop out of value, and supportOtherText follows the field's allowInput
 * flag.
 */
package backlog.domain.model.customfield.value

import java.time.ZonedDateTime

import backlog.domain.model.customfield.definition.{CheckBoxField, CustomFieldId, ListCustomFieldProperty, ListItem}
import backlog.domain.model.project.ProjectId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Stored check-box rows carry the other text under `otherTextIdentity`, next to the checked items. */
class CheckBoxValueTest {

  private val now = ZonedDateTime.now()
  private val items = List(ListItem(1, "red", 2), ListItem(2, "blue", 1))

  private def field(allowInput: Boolean) = CheckBoxField(CustomFieldId(3), ProjectId(7), Nil, required = false,
    "Colour", "", None, ListCustomFieldProperty(items, allowAddItem = false, allowInput), None, now, None, now)

  @Test
  def otherTextMarkerIsNotAnItem(): Unit = {
    // The stored ids are 2, the marker and 9, but only 2 matches one of the field's items.
    val v = CheckBoxValue(field(allowInput = true), List(2, CustomFieldValue.otherTextIdentity, 9), Some("green"), None, None)
    assertEquals(Seq(2, 9), v.itemIds)
    assertEquals(Seq(ListItem(2, "blue", 1)), v.value) // item 9 no longer exists
    assertEquals(Some("green"), v.otherText)
    assertTrue(v.supportOtherText)
    assertTrue(v.nonEmpty)
  }

  @Test
  def nothingCheckedIsEmpty(): Unit = {
    // An empty value has nothing checked, so nonEmpty is false; with allowInput false,
    // supportOtherText is false as well.
    val v = CheckBoxValue.empty(field(allowInput = false))
    assertFalse(v.nonEmpty)
    assertFalse(v.supportOtherText)
  }
}
