/*
 * Runs the shared file repository against the test database. It covers lookups inside a project
 * and through issue links, directory listings in name order with paging, and searches by words,
 * dates, updater and several sort keys. The add helper stores an entry and returns the stored
 * record, with created and updated set to the same time.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.issue.{ IssueId, IssueSharedFileLink }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileId, SharedFileSort, SharedFileType }
import backlog.domain.model.space.UserId
import backlog.support.{ OffsetPagination, Order }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

/** Files and directories of a project's file sharing. */
class SharedFileRepositoryOnDBTest {

  private val files = TestServers.instance[SharedFileRepositoryOnDB]
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  private def add(project: ProjectId, dir: String, name: String, kind: SharedFileType = SharedFileType.File,
                  size: Long = 1L, creator: Int = 1, updater: Option[Int] = None, at: ZonedDateTime = now) =
    // Only files get a size; directories are stored with None.
    await(files.add(SharedFile(SharedFileId(0), project, dir, name, if (kind == SharedFileType.File) Some(size) else None,
      kind, Some(UserId(creator)), at, updater.map(UserId), at)))

  @Test def fileIsFoundInItsProjectAndThroughItsIssue(): Unit = {
    val project = ProjectId(unique())
    val file = add(project, "/", "a.txt")
    val other = add(ProjectId(unique()), "/", "b.txt")
    assertEquals(file, await(files.fileOfId(project, file.id)))
    assertTrue(missing(files.fileOfId(project, other.id)))
    // The id of another project's file is dropped, and an empty id list yields an empty result.
    assertEquals((List(file), Nil), (await(files.allFilesOfIds(project, Seq(file.id, other.id))), await(files.allFilesOfIds(project, Nil))))

    val issue = IssueId(unique())
    await(TestServers.instance[IssueSharedFileLinkRepositoryOnDB].add(IssueSharedFileLink(issue, file.id, None, Some(now), None, now)))
    assertEquals((file, List(file)), (await(files.fileOfIssue(issue, file.id)), await(files.allFilesOfIssue(issue))))
    // other has no link to the issue, so the lookup fails.
    assertTrue(Try(await(files.fileOfIssue(issue, other.id))).isFailure)
  }

  @Test def directoryListsItsOwnEntriesByNameInPages(): Unit = {
    val project = ProjectId(unique())
    val sub = add(project, "/docs/", "sub", SharedFileType.Directory)
    val Seq(b, a1, a2) = Seq("b.txt", "a.txt", "a.txt").map(add(project, "/docs/", _))
    add(project, "/docs/sub/", "c.txt")
    add(project, "/", "docs", SharedFileType.Directory)
    // Lists only the entries of /docs/ itself: c.txt lies one level down and the docs directory
    // lies in /, so neither is listed.
    def list(p: OffsetPagination) = await(files.allFilesOfDir(project, "/docs/", p)).map(_.id)
    // Ascending by name gives a.txt twice, then b.txt, then sub. The two a.txt rows keep the order
    // they were added in, and descending reverses all four.
    assertEquals(List(a1.id, a2.id, b.id, sub.id), list(OffsetPagination(10, order = Order.Ascending)))
    assertEquals(List(sub.id, b.id, a2.id, a1.id), list(OffsetPagination(10)))
    // A page of two taken after skipping one entry gives a2 and b.
    assertEquals(List(a2.id, b.id), list(OffsetPagination(2, Some(1), Order.Ascending)))
  }

  @Test def searchFindsFilesByWordsDatesAndUpdaterSorted(): Unit = {
    val project = ProjectId(unique())
    val day = now.minusDays(10)
    val report = add(project, "/reports/", "march.pdf", size = 30L, creator = 5, at = day)
    val plan = add(project, "/", "report-plan.txt", size = 10L, creator = 6, updater = Some(5), at = day.plusDays(2))
    val other = add(project, "/", "notes.txt", size = 20L, creator = 6, at = day.plusDays(4))
    // This directory is the newest entry and matches the word report, yet none of the searches
    // below return it.
    add(project, "/", "reports", SharedFileType.Directory, at = day.plusDays(5))
    def search(sort: SharedFileSort = SharedFileSort.Name, order: Order = Order.Ascending, limit: Int = 10,
               from: Option[ZonedDateTime] = None, to: Option[ZonedDateTime] = None, updater: Option[Int] = None, query: String = "") =
      await(files.allFilesOfQuery(project, sort, order, limit, from.map(_.toLocalDate), to.map(_.toLocalDate), updater.map(UserId), query)).map(_.id)
    // By name: march.pdf, then notes.txt, then report-plan.txt.
    assertEquals(List(report.id, other.id, plan.id), search())
    assertEquals(List(report.id, other.id), search(SharedFileSort.Size, Order.Descending, limit = 2))
    // march.pdf matches through its directory /reports/, and report-plan.txt through its name.
    assertEquals(List(report.id, plan.id), search(query = "report"))
    // plan was updated by 5. report has no updater but was created by 5, and it is found too.
    assertEquals(List(report.id, plan.id), search(updater = Some(5)))
    // Dates go in as local dates; only plan, two days after day, lies between the bounds.
    assertEquals(List(plan.id), search(from = Some(day.plusDays(1)), to = Some(day.plusDays(3))))
    // By full path: /notes.txt, then /report-plan.txt, then /reports/march.pdf, since '-' sorts
    // before 's'.
    assertEquals(List(other.id, plan.id, report.id), search(SharedFileSort.FullPath))
    // The two most recently updated files: notes at day plus 4, then plan at day plus 2.
    assertEquals(List(other.id, plan.id), await(files.recentlyUpdatedFiles(project, 2)).map(_.id))
  }
}
