/*
 * Checks custom fields and the values issues hold for them. allKinds adds one field of each of the
 * eight kinds to a project and returns the stored copies. The first test reads the fields back by
 * id, by project, by an id list and by issue type, then edits and removes the text field. The
 * second test stores a value for every field but the text area on one issue and reads them back in
 * field order. Removing an issue's rows must leave other issues untouched.
 */
package backlog.port.adapter.persistence

import java.time.{ LocalDate, ZonedDateTime }
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.value._
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ IssueTypeId, ProjectId }
import backlog.domain.model.space.{ SpaceId, UserId }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._


/** Custom fields of a project (their settings as JSON, their issue types) and the values issues hold. */
class CustomFieldRepositoriesOnDBTest {

  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  TestServers.configuration // opens the pools that the SQL of the fixtures uses
  /**
   * Lazy, so the repository is created only when a test first uses it.
   */
  private lazy val fields = TestServers.instance[CustomFieldRepositoryOnDB]
  private val user = Some(UserId(1))
  /**
   * The same list settings back the single, multi, radio and check fields, with allowInput turned
   * off for single only. The items are out of id order, and the assertions expect them back
   * unchanged.
   */
  private val items = ListCustomFieldProperty(List(ListItem(2, "two", 1), ListItem(1, "one", 2), ListItem(3, "three", 2)),
    allowAddItem = true, allowInput = true)

  /** One field of each kind in a new project; the text field applies to issue types 1 and 2 only. */
  private def allKinds(project: ProjectId): List[CustomField] = {
    // Every field is built with id 0; add returns stored copies that carry generated ids.
    val (id, noTypes) = (CustomFieldId(0), Seq.empty[IssueTypeId])
    List(
      InputTextField(id, project, Seq(IssueTypeId(1), IssueTypeId(2)), required = true, "text", "d", Some(1), TextCustomFieldProperty(), user, now, user, now),
      TextAreaField(id, project, noTypes, required = false, "area", "", Some(2), TextCustomFieldProperty(), None, now, None, now),
      NumericField(id, project, noTypes, required = false, "num", "", Some(3), NumericCustomFieldProperty(Some(0.5), Some(10.0), None, Some("h")), None, now, None, now),
      DateField(id, project, noTypes, required = false, "date", "", Some(4),
        DateCustomFieldProperty(Some(LocalDate.of(2020, 1, 1)), None, Some(InitialShift(3))), None, now, None, now),
      SingleListField(id, project, noTypes, required = false, "single", "", Some(5), items.copy(allowInput = false), None, now, None, now),
      MultiListField(id, project, noTypes, required = false, "multi", "", Some(6), items, None, now, None, now),
      RadioField(id, project, noTypes, required = false, "radio", "", Some(7), items, None, now, None, now),
      CheckBoxField(id, project, noTypes, required = false, "check", "", None, items, None, now, None, now)
    ).map(f => await(fields.add(f)))
  }

  @Test def fieldsOfEveryKindRoundTripAndAreFilteredByIssueType(): Unit = {
    val space = unique()
    // The project row is inserted directly in space, because countAttributeOfSpace must reach the
    // fields through that space.
    val project = DB.autoCommit { implicit s =>
      ProjectId(sql"INSERT INTO project (space_id, project_key, disabled, name, archived, created, updated) VALUES ($space, 'CF', 0, 'p', false, $now, $now)"
        .updateAndReturnGeneratedKey.apply().toInt)
    }
    val added = allKinds(project)
    assertTrue(added.forall(_.id.value > 0))
    assertEquals(added, added.map(f => await(fields.customFieldOfId(f.id))))
    assertEquals(added.head, await(fields.customFieldOfId(project, added.head.id)))
    // The same field id under the next project id is not found, so this lookup is scoped to its
    // project.
    assertTrue(missing(fields.customFieldOfId(ProjectId(project.value + 1), added.head.id)))
    assertEquals(added.toSet, await(fields.allCustomFieldOfProject(project)).toSet)
    // The unknown id -1 in the list is skipped rather than failing the lookup.
    assertEquals(added.take(2).toSet, await(fields.allCustomFieldOfIds(added.take(2).map(_.id) :+ CustomFieldId(-1))).toSet)
    // Issue type 3 drops only the text field, which applies to types 1 and 2. Fields with no types
    // pass both filters, so type 2 keeps all eight.
    assertEquals(added.size - 1, await(fields.allCustomFieldOfProject(project, IssueTypeId(3))).size)
    assertEquals(added.size, await(fields.allCustomFieldOfProject(project, IssueTypeId(2))).size)
    assertEquals(added.size, await(fields.countAttributeOfSpace(SpaceId(space))))

    val text = added.head.asInstanceOf[InputTextField]
    // Replaces issue type 2 with 5 on the listed fields, and type 1 stays.
    await(fields.updateIssueTypeId(Seq(text.id), IssueTypeId(2), IssueTypeId(5)))
    assertEquals(Set(IssueTypeId(1), IssueTypeId(5)), await(fields.customFieldOfId(text.id)).applicableIssueTypes.toSet)
    val changed = text.copy(label = "renamed", applicableIssueTypes = Seq(IssueTypeId(3)), updated = now.plusMinutes(1))
    // update returns the stored field, which must equal the one passed in.
    assertEquals(changed, await(fields.update(changed)))
    assertEquals(changed, await(fields.customFieldOfId(text.id)))
    await(fields.remove(text.id))
    assertTrue(missing(fields.customFieldOfId(text.id)))
  }

  @Test def valuesOfAnIssueAreReadBackPerFieldAndRemovedWithTheIssue(): Unit = {
    val project = ProjectId(unique())
    val issue = IssueId(unique())
    // Destructured in the order in which allKinds lists the kinds.
    val Seq(text, area, num, date, single, multi, radio, check) = allKinds(project)
    val at = Some(now)
    // The radio and check values use otherTextIdentity as a choice, with their free text in the
    // following argument.
    val values = List(
      InputTextValue(text.asInstanceOf[InputTextField], Some("hello"), user, at),
      NumericValue(num.asInstanceOf[NumericField], Some(2.25), user, at),
      DateValue(date.asInstanceOf[DateField], Some(LocalDate.of(2021, 3, 4)), user, at),
      SingleListValue(single.asInstanceOf[SingleListField], Some(3), user, at),
      MultiListValue(multi.asInstanceOf[MultiListField], Seq(1, 2), user, at),
      RadioValue(radio.asInstanceOf[RadioField], Some(CustomFieldValue.otherTextIdentity), Some("other"), user, at),
      CheckBoxValue(check.asInstanceOf[CheckBoxField], Seq(2, CustomFieldValue.otherTextIdentity), Some("etc"), user, at))
    val repo = TestServers.instance[CustomFieldValueRepositoryOnDB]
    values.foreach(v => assertEquals(v, await(repo.add(v, issue))))
    // This text-area value, the only one with no timestamp, fails to add, so area holds no value
    // for the issue.
    assertTrue(missing(repo.add(TextAreaValue(area.asInstanceOf[TextAreaField], Some("x"), user, None), issue)))
    // A value on the next issue, used to show that reads and removals stay within one issue.
    await(repo.add(InputTextValue(text.asInstanceOf[InputTextField], Some("elsewhere"), user, at), IssueId(issue.value + 1)))

    val all = List(text, area, num, date, single, multi, radio, check)
    val empty = TextAreaValue.empty(area.asInstanceOf[TextAreaField])
    // Values come back one per given field, in that order, with an empty value for area, which
    // holds none.
    assertEquals(values.head :: empty :: values.tail, await(repo.allValuesOfIssue(issue, all)))
    // Asking for one field returns only its value; values(3) is the single-list value.
    assertEquals(List(values(3)), await(repo.allValuesOfIssue(issue, List(single))))

    val issues = TestServers.instance[IssueCustomFieldRepositoryOnDB]
    assertEquals(Set(issue, IssueId(issue.value + 1)), await(issues.issueIdsOfCustomFieldId(text.id)).toSet)
    // Removing by issue drops only this issue's rows, so the next issue's text value stays.
    await(issues.removeByIssue(issue))
    assertEquals(List(IssueId(issue.value + 1)), await(issues.issueIdsOfCustomFieldId(text.id)))
    // Afterwards every field of the issue reads as empty.
    assertFalse(await(repo.allValuesOfIssue(issue, all)).exists(_.nonEmpty))
  }
}
