/*
 * Checks the project attribute repositories against the test database: categories, versions, issue
 * types, the per-language default issue types, and the issue counts per category, version and
 * status. Issue links and summary rows are written with raw SQL through the insert and link
 * helpers, because the tests need to feed the count queries and the issue lookups directly. The
 * project and issue ids come from unique(), so each test sees only its own rows.
 */
package backlog.port.adapter.persistence

import java.time.{ LocalDate, ZonedDateTime }
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project._
import backlog.domain.model.space.Language
import backlog.port.adapter.persistence.mysql.DefaultIssueTypeDao
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._


/** Categories, versions (milestones) and issue types of a project, and the issue counts per category, version and status. */
class ProjectAttributeRepositoriesOnDBTest {

  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  TestServers.configuration // opens the pools that the SQL of the fixtures uses
  /**
   * Writes one summary row as the count repositories read it. A link of None stores NULL, which
   * later becomes the row for issues without a category or version.
   */
  private def insert(table: String, project: Int, link: Option[Int], status: Int): Unit = DB.autoCommit { implicit s =>
    // Only issue_component_summary uses component_id. Any other table name gets version_id.
    val linkColumn = if (table == "issue_component_summary") sqls"component_id" else sqls"version_id"
    // createUnsafely splices the table name as raw SQL, because identifiers cannot be bound as
    // parameters. The other values are bound.
    sql"INSERT INTO ${SQLSyntax.createUnsafely(table)} (project_id, $linkColumn, status_id, created, updated) VALUES ($project, $link, $status, $now, $now)"
      .update.apply()
  }
  /**
   * Joins an issue to a category or version id in the given link table.
   */
  private def link(table: String, issue: Int, id: Int): Unit = DB.autoCommit { implicit s =>
    sql"INSERT INTO ${SQLSyntax.createUnsafely(table)} (issue_id, link_id, updated) VALUES ($issue, $id, $now)".update.apply()
  }

  @Test def categoriesAreOrderedScopedToTheProjectAndCounted(): Unit = {
    val repo = TestServers.instance[CategoryRepositoryOnDB]
    val (project, other) = (ProjectId(unique()), ProjectId(unique()))
    // Display orders 2, 1 and 3 are given in the insertion order b, a, c. The listing order a, b,
    // c therefore shows sorting by display order, not by insertion.
    val Seq(b, a, c) = Seq("b" -> 2, "a" -> 1, "c" -> 3).map { case (n, o) =>
      await(repo.add(Category(CategoryId(0), n, project, Some(o), None, now, None, now)))
    }
    val foreign = await(repo.add(Category(CategoryId(0), "x", other, Some(0), None, now, None, now)))
    assertEquals(a, await(repo.categoryOfId(project, a.id)))
    // A category of another project is not found under this project.
    assertTrue(missing(repo.categoryOfId(project, foreign.id)))
    assertEquals(List(a, b, c), await(repo.allCategoriesOfProjectId(project)))
    // The foreign id is dropped, and the result follows display order (a, c), not the requested
    // order c, foreign, a.
    assertEquals(List(a, c), await(repo.allCategoriesOfId(project, Seq(c.id, foreign.id, a.id))))
    val issue = unique()
    Seq(c, b).foreach(cat => link("issue_component", issue, cat.id.value))
    // Linked as c then b, but returned b, c, again by display order.
    assertEquals(List(b, c), await(repo.allCategoriesOfIssueId(IssueId(issue))))

    // Category a gets two rows with status 1 and one with status 3. One row with status 4 has no
    // category.
    Seq(Some(a.id.value) -> 1, Some(a.id.value) -> 1, Some(a.id.value) -> 3, None -> 4).foreach { case (cat, status) =>
      insert("issue_component_summary", project.value, cat, status)
    }
    await(repo.remove(c.id))
    await(repo.update(b.copy(name = "B", displayOrder = Some(0))))
    val counts = await(TestServers.instance[CategoryCountRepositoryOnDB].allCategoryCountsOfProject(project))
    // c is removed and b is moved to order 0, so b comes first with zeros. a shows status 1 twice
    // as countOpen 2 and status 3 as countResolved 1. The row without a category comes last with
    // id -1, an empty name and status 4 as countClosed 1.
    assertEquals(List((b.id.value, "B", 0, 0, 0, 0), (a.id.value, "a", 2, 0, 1, 0), (-1, "", 0, 0, 0, 1)),
      counts.map(x => (x.categoryId, x.name, x.countOpen, x.countProgress, x.countResolved, x.countClosed)))
    // The row without a category carries Int.MaxValue as its display order and no creation time.
    assertEquals((Some(2147483647), None), (counts.last.displayOrder, counts.last.created))
  }

  @Test def versionsAreOrderedLinkedToIssuesFilteredAsActiveAndCounted(): Unit = {
    val repo = TestServers.instance[VersionRepositoryOnDB]
    val project = ProjectId(unique())
    val today = LocalDate.now()
    // Each version gets the description "about" followed by its name, so the count rows can be
    // checked for it later.
    def version(name: String, order: Int, start: Option[LocalDate], due: Option[LocalDate], archived: Boolean = false) =
      await(repo.add(Version(VersionId(0), name, project, Some(s"about $name"), start, due, Some(order), archived, None, now, None, now)))
    val current = version("current", 3, Some(today.minusDays(5)), Some(today.plusDays(5)))
    val sooner = version("sooner", 4, Some(today.minusDays(5)), Some(today.plusDays(1)))
    val future = version("future", 1, Some(today.plusDays(1)), Some(today.plusDays(9)))
    val archived = version("archived", 2, Some(today.minusDays(5)), Some(today.plusDays(5)), archived = true)
    val undated = version("undated", 5, None, Some(today.plusDays(5)))

    assertEquals(current, await(repo.versionOfId(project, current.id)))
    assertTrue(missing(repo.versionOfId(ProjectId(project.value + 1), current.id)))
    // Ordered by display order: future 1, archived 2, current 3, sooner 4, undated 5.
    assertEquals(List(future, archived, current, sooner, undated), await(repo.allVersionsOfProjectId(project)))
    assertEquals(List(future, current), await(repo.allVersionsOfId(project, Seq(current.id, future.id))))
    // Only started, unarchived versions with a start date qualify, so future, archived and undated
    // drop out. sooner comes before current despite its higher display order, because its due date
    // is earlier.
    assertEquals(List(sooner, current), await(repo.allActiveMilestonesOfProject(project, today, today)))
    // Moving the second date to two days ahead drops sooner, whose due date is tomorrow.
    assertEquals(List(current), await(repo.allActiveMilestonesOfProject(project, today, today.plusDays(2))))

    val issue = unique()
    Seq(current, future).foreach(v => link("issue_fixedversion", issue, v.id.value))
    link("issue_affectedversion", issue, sooner.id.value)
    // Fixed-version links come back as milestones in display order. The affected-version link
    // comes back as a version.
    assertEquals((List(future, current), List(sooner)),
      (await(repo.allMilestonesOfIssueId(IssueId(issue))), await(repo.allVersionsOfIssueId(IssueId(issue)))))

    await(repo.update(current.copy(name = "now", releaseDueDate = None, archived = true)))
    assertEquals(current.copy(name = "now", releaseDueDate = None, archived = true), await(repo.versionOfId(project, current.id)))
    Seq(archived, sooner, undated).foreach(v => await(repo.remove(v.id)))
    assertTrue(missing(repo.versionOfId(project, sooner.id)))

    // future gets one row with status 2 and one with status 4. Two rows with status 1 have no
    // version.
    Seq(Some(future.id.value) -> 2, Some(future.id.value) -> 4, None -> 1, None -> 1).foreach { case (v, status) =>
      insert("issue_fixed_version_summary", project.value, v, status)
    }
    val counts = await(TestServers.instance[VersionCountRepositoryOnDB].allVersionCountsOfProject(project))
    // future counts progress 1 and closed 1. current, renamed to "now", counts nothing. The row
    // without a version counts open 2. The versions removed above do not appear.
    assertEquals(List((future.id.value, "future", 0, 1, 0, 1), (current.id.value, "now", 0, 0, 0, 0), (-1, "", 2, 0, 0, 0)),
      counts.map(x => (x.versionId, x.name, x.countOpen, x.countProgress, x.countResolved, x.countClosed)))
    // Count rows also carry the version's dates and description.
    assertEquals((future.startDate, future.releaseDueDate, "about future"), (counts.head.startDate, counts.head.releaseDueDate, counts.head.description))
  }

  @Test def statusesAreCountedOverTheIssuesOfTheProject(): Unit = {
    val project = unique()
    // Writes issues straight into the issue table, three with status 1 and one with status 3, for
    // one project.
    Seq(1, 1, 3, 1).foreach { status =>
      DB.autoCommit { implicit s =>
        sql"INSERT INTO issue (project_id, key_id, issue_type_id, summary, priority, status_id) VALUES ($project, 1, 1, 's', 3, $status)".update.apply()
      }
    }
    val counts = await(TestServers.instance[StatusCountRepositoryOnDB].allStatusCountsOfProject(ProjectId(project)))
    // All four statuses are listed in a fixed order, including those with a count of zero.
    assertEquals(List(Status.Open -> 3, Status.InProgress -> 0, Status.Resolved -> 1, Status.Closed -> 0), counts.map(c => c.status -> c.count))
  }

  @Test def issueTypesAreOrderedPerProjectAndDefaultsPerLanguage(): Unit = {
    val repo = TestServers.instance[IssueTypeRepositoryOnDB]
    val project = ProjectId(unique())
    // Task has order 1 and Bug order 2, so the listing puts task first.
    val Seq(bug, task) = Seq("Bug" -> 2, "Task" -> 1).map { case (n, o) =>
      await(repo.add(IssueType(IssueTypeId(0), project, n, Some(o), "#990000", None, now, None, now)))
    }
    assertEquals(bug, await(repo.issueTypeOfId(project, bug.id)))
    // A type is found only under its own project.
    assertTrue(missing(repo.issueTypeOfId(ProjectId(project.value + 1), bug.id)))
    assertEquals(List(task, bug), await(repo.allIssueTypesOfProjectId(project)))
    await(repo.update(bug.copy(color = "#ffffff", displayOrder = Some(0))))
    await(repo.remove(task))
    // Only bug is left, with its new color and order.
    assertEquals(List(bug.copy(color = "#ffffff", displayOrder = Some(0))), await(repo.allIssueTypesOfProjectId(project)))

    // Two default types, one Japanese and one English, are created through the DAO.
    val Seq(ja, en) = Seq("ja", "en").map { lang =>
      DefaultIssueTypeDao.create(unique(), lang, s"type-$lang", 1, "#000000", None, now, None, now).id
    }
    val japanese = await(TestServers.instance[DefaultIssueTypeRepositoryOnDB].allDefaultIssueTypeOfLang(Language.Japanese)).map(_.id.value)
    // Checked with contains, since the Japanese defaults may include rows other than the one just
    // created.
    assertTrue(japanese.contains(ja) && !japanese.contains(en))
  }
}
