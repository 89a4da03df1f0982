/*
 * Runs the wiki repositories against the test database. It covers pages with ordered tag links;
 * lookups by id, name and space; updates that replace the tag list; listings by update time and by
 * a user's recent views; paged version history; attachments scoped to their page; and shared file
 * links. Pages and tags are added with id 0 and get their ids back from the repositories. Projects
 * that need a real enabled or disabled state are created through ProjectDao, because the
 * recent-view test expects pages of a disabled project to be left out.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileId, SharedFileType }
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.domain.model.wiki._
import backlog.port.adapter.persistence.mysql.ProjectDao
import backlog.support.{ OffsetPagination, Order, PaginationQuery }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Wiki pages with their tags, history, attachments, shared files and recent views. */
class WikiRepositoriesOnDBTest {

  private val wikis = TestServers.instance[WikiRepositoryOnDB]
  private val tags = TestServers.instance[TagRepositoryOnDB]
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  /**
   * This user is recorded as creator and updater of the rows written here.
   */
  private val user = Some(UserId(1))
  /**
   * Id 0 marks a tag that is not yet stored. The first test expects add to reuse a stored tag of
   * the same name and to create the others.
   */
  private def tag(name: String) = Tag(TagId(0), name)
  private def wiki(space: SpaceId, project: ProjectId, name: String, tags: List[Tag], at: ZonedDateTime = now) =
    await(wikis.add(Wiki(WikiId(0), space, project, name, tags, Some(s"content of $name"), user, at, user, at)))
  private def links(w: Wiki) =
    // Returns the page's tag links as (tag id, display order) pairs, sorted by display order, so a
    // test can check that the given tag order was kept.
    await(TestServers.instance[TagLinkRepositoryOnDB].allTagLinkOfWiki(w.id)).sortBy(_.displayOrder).map(l => (l.tagId, l.displayOrder))
  /**
   * Creates a real project row in the given space. The second argument is the disabled flag: the
   * tests pass 0 for an enabled project and 1 for a disabled one.
   */
  private def newProject(space: SpaceId, disabled: Int) = ProjectId(ProjectDao.create(space.value, s"P${unique()}", disabled, "p",
    None, false, None, None, None, None, None, None, None, None, None, now, None, now).id)

  @Test def wikiIsAddedWithItsTagLinksInOrderUpdatedAndRemoved(): Unit = {
    val (space, project) = (SpaceId(unique()), ProjectId(unique()))
    val old = await(tags.add(project, tag("old"), user, now))
    val added = wiki(space, project, "Home", List(tag("b"), tag("old")))
    val b = added.tags.head
    // Tags come back in the given order. b is new and gets a fresh id, while old keeps the id it
    // was stored with.
    assertEquals((List("b", "old"), old.id), (added.tags.map(_.name), added.tags(1).id))
    // Display orders follow list position, starting at 0.
    assertEquals(List((b.id, Some(0)), (old.id, Some(1))), links(added))
    val found = await(wikis.wikiOfId(added.id))
    // Tags are compared as a set, so the read does not have to keep their order.
    assertEquals((added.copy(tags = Nil), added.tags.toSet), (found.copy(tags = Nil), found.tags.toSet))
    // The read without content leaves content empty.
    assertEquals(None, await(wikis.wikiWithoutContentOfId(added.id)).content)
    assertEquals(added.id, await(wikis.wikiOfName(project, "Home")).id)
    assertEquals((true, false), (await(wikis.existOfName(project, "Home")), await(wikis.existOfName(project, "Other"))))
    assertEquals(1, await(wikis.count(project, space)))
    // A page is found only in its own space; the next space id finds nothing.
    assertTrue(missing(wikis.wikiOfSpaceIdAndId(SpaceId(space.value + 1), added.id)))

    // Update replaces the tag list. c is new and takes order 0, b moves to order 1, and old loses
    // its link.
    val changed = await(wikis.update(added.copy(name = "Start", content = Some("new"), tags = List(tag("c"), tag("b")))))
    val c = changed.tags.head
    assertEquals(List((c.id, Some(0)), (b.id, Some(1))), links(changed))
    assertEquals((Some("new"), "Start"), { val w = await(wikis.wikiOfId(added.id)); (w.content, w.name) })
    // old is now linked to no page, so removing unneeded tags leaves only b and c.
    await(tags.removeUnnecessaryTags(project))
    assertEquals(Set("b", "c"), await(tags.allTagsOfProject(project)).map(_.name).toSet)
    // A name with no tag, here x, is dropped without error.
    assertEquals(List(b), await(tags.allTagsByNames(project, Seq("b", "x"))))

    await(wikis.remove(changed))
    assertTrue(missing(wikis.wikiOfId(added.id)))
    assertTrue(missing(wikis.wikiOfName(project, "Start")))
  }

  @Test def wikisAreListedByUpdateAndRecentViewsOfEnabledProjects(): Unit = {
    val space = SpaceId(unique())
    val (project, disabled) = (newProject(space, 0), newProject(space, 1))
    // m is the number of minutes back: w1 is three minutes old and the oldest, w3 one minute old
    // and the newest.
    val Seq(w1, w2, w3) = Seq(3, 2, 1).map(m => wiki(space, project, s"w$m", Nil, now.minusMinutes(m)))
    val hidden = wiki(space, disabled, "hidden", Nil)
    // Pages come newest update first, capped at 2: w3, then w2.
    assertEquals(List(w3.id, w2.id), await(wikis.recentlyUpdatedWikis(project, 2)).map(_.id))
    assertEquals(Set(w1.id, w2.id, w3.id), await(wikis.allWikisOfProject(space, project)).map(_.id).toSet)

    val recent = TestServers.instance[UserRecentWikiRepositoryOnDB]
    val viewer = UserId(unique())
    def view(w: Wiki, at: ZonedDateTime) = await(recent.add(UserRecentWiki(viewer, w.projectId, w.id, user, at, user, at)))
    // w1 is viewed last, so it should lead. The view of hidden is stored, but its project is
    // disabled.
    view(w2, now.minusMinutes(1)); view(w1, now); view(hidden, now)
    // Views come newest first, and the page of the disabled project is left out.
    assertEquals(List(w1.id, w2.id), await(recent.recentlyViewedWikis(viewer, OffsetPagination(10))).map(_.wikiId))
    // A page of one entry that starts after the first entry yields w2.
    assertEquals(List(w2.id), await(recent.recentlyViewedWikis(viewer, OffsetPagination(1, Some(1)))).map(_.wikiId))
    // The wiki repository reads the same views but returns pages; ascending order puts the older
    // view first.
    assertEquals(List(w2.id, w1.id), await(wikis.recentlyViewedWikis(viewer, OffsetPagination(10, order = Order.Ascending))).map(_.id))

    await(recent.remove(viewer, project, w1.id))
    assertEquals(List(w2.id), await(recent.recentlyViewedWikis(viewer, OffsetPagination(10))).map(_.wikiId))
    // The viewer is a fresh id that belongs to no listed project, so its remaining view is
    // removed.
    await(recent.removeNotProjectUser(List(project)))
    assertEquals(Nil, await(recent.recentlyViewedWikis(viewer, OffsetPagination(10))))
  }

  @Test def historyIsListedByCreationAndPagedByVersion(): Unit = {
    val history = TestServers.instance[WikiHistoryRepositoryOnDB]
    val page = WikiId(unique())
    (1 to 3).foreach { v =>
      // Version v is created 4 - v minutes back: version 1 three minutes back, version 3 one
      // minute back.
      val at = now.minusMinutes(4 - v)
      await(history.add(WikiHistory(WikiHistoryId(0), page, v, s"v$v", Some("text"), user, at, user, at)))
    }
    def versions(p: PaginationQuery) = await(history.allHistoryOfWiki(page, p)).map(_.version)
    // The default order is newest first.
    assertEquals(List(3, 2, 1), versions(PaginationQuery()))
    assertEquals(List(1, 2, 3), versions(PaginationQuery(order = Order.Ascending)))
    // Offset 3 returns versions below 3, so it works as a version bound rather than a row skip.
    assertEquals(List(2, 1), versions(PaginationQuery(offset = Some(3L))))
    // since 1 keeps the versions above 1.
    assertEquals(List(3, 2), versions(PaginationQuery(since = Some(1L))))
    // count limits the number of rows, still newest first.
    assertEquals(List(3), versions(PaginationQuery(count = 1)))
    assertEquals(3, await(history.countOfWiki(page)))
  }

  @Test def attachmentsAreFoundOnlyThroughTheirWiki(): Unit = {
    val attachments = TestServers.instance[WikiAttachmentRepositoryOnDB]
    val (page, other) = (WikiId(unique()), WikiId(unique()))
    def attach(w: WikiId, name: String, bytes: Array[Byte]) =
      // The size field is the byte count, and the bytes are passed separately as the content.
      await(attachments.add(WikiAttachment(WikiAttachmentId(0), w, name, bytes.length, user, now, user, now), Some(bytes)))
    val a = attach(page, "a.txt", Array[Byte](1, 2, 3))
    val b = attach(page, "b.txt", Array[Byte](4))
    val c = attach(other, "a.txt", Array[Byte](5))
    assertEquals(a, await(attachments.attachmentOfId(page, a.id)))
    // An attachment id under another page is not found.
    assertTrue(missing(attachments.attachmentOfId(other, a.id)))
    assertEquals(c.id, await(attachments.attachmentOfWikiIdAndName(other, "a.txt")).id)
    assertEquals(List[Byte](1, 2, 3), await(attachments.contentOfId(a.id)).toList)
    // Ids that belong to other pages are dropped from the result.
    assertEquals(List(a.id), await(attachments.attachmentOfIds(page, Seq(a.id, c.id))).map(_.id))
    assertEquals((Set(a.id, b.id), 2), (await(attachments.allAttachmentOfWiki(page)).map(_.id).toSet, await(attachments.countAttachmentOfWiki(page))))
    await(attachments.remove(a.id))
    // After removal, only ids that are still stored come back.
    assertEquals(List(b.id), await(attachments.attachmentIdsOfIds(Seq(a.id, b.id))))
    assertTrue(missing(attachments.contentOfId(a.id)))
  }

  @Test def sharedFileIsLinkedToAWikiAndUnlinked(): Unit = {
    val (files, fileLinks) = (TestServers.instance[SharedFileRepositoryOnDB], TestServers.instance[WikiSharedFileLinkRepositoryOnDB])
    val page = WikiId(unique())
    val file = await(files.add(SharedFile(SharedFileId(0), ProjectId(unique()), "/docs/", "a.txt", Some(3L), SharedFileType.File, user, now, user, now)))
    await(fileLinks.add(WikiSharedFileLink(page, file.id, user, Some(now), user, now)))
    // The link makes the file reachable through the page, both on its own and in the page's list.
    assertEquals((file, List(file)), (await(files.fileOfWiki(page, file.id)), await(files.allFilesOfWiki(page))))
    await(fileLinks.remove(page, file.id))
    assertTrue(missing(files.fileOfWiki(page, file.id)))
    assertEquals(Nil, await(files.allFilesOfWiki(page)))
  }
}
