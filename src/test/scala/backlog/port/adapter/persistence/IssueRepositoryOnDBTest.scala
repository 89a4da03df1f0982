/*
 * Integration tests of IssueRepositoryOnDB against the database. Each test builds its own
 * projects, users and issues with the IssueFixtures helpers and reads them back through the
 * repository. One test covers the whole life of an issue. The Searched fixture gives a small set
 * of issues that three tests query by conditions, by keyword hits and by sort order. The rest
 * cover parent and child links, the issues tied to a user, and the first category and version. The
 * shared hits and sortOrder values are assigned inside try blocks and reset in finally, so no
 * other test sees them.
 */
package backlog.port.adapter.persistence

import java.time.{ LocalDate, LocalTime, ZonedDateTime }

import backlog.TestServers.{ await, io, missing }
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.error.IncorrectStringException
import backlog.domain.model.issue._
import backlog.domain.model.project._
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.User
import backlog.domain.model.watch.{ UserWatch, WatchId }
import backlog.port.adapter.FileStores.failure
import backlog.port.adapter.persistence.IssueFixtures._
import backlog.port.adapter.persistence.mysql.IssueDao
import backlog.support.Order
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Issues: stored and read back whole, searched by query, parents and children, the issues of a user. */
class IssueRepositoryOnDBTest {

  /**
   * Resolved on first use from withFullTextStandIn. The keyword and custom-field sort tests pass
   * only because the hits and sortOrder they assign reach this repository.
   */
  private lazy val repo = withFullTextStandIn.getInstance(classOf[IssueRepositoryOnDB])
  /**
   * A time on the given day at the given whole hour, in the zone of now. For example, at(day, 23)
   * is 23:00 on day, one hour before the next day starts, and the date-range checks of the search
   * rely on that.
   */
  private def at(date: LocalDate, hour: Int) = ZonedDateTime.of(date, LocalTime.of(hour, 0), now.getZone)

  @Test def issueIsAddedFoundByIdOrKeyUpdatedAndRemoved(): Unit = {
    val p = project()
    val u = user(p.spaceId)
    // The tuple is evaluated left to right, so "b" with order 2 is made before "a" with order 1.
    // The issue lists them as first, second, and the List equality below needs that order back.
    val (second, first, v, m) = (category(p, "b", 2), category(p, "a", 1), version(p, "1.0", 1), version(p, "M1", 2))
    val added: Issue = await(repo.add(issue(p, "first", u).copy(category = List(first, second), version = List(v), milestone = List(m),
      assignee = Some(u), description = "<d>", resolution = Some(Resolution.Fixed), priority = Priority.High,
      startDate = Some(LocalDate.of(2030, 1, 2)), dueDate = Some(LocalDate.of(2030, 2, 3)), estimatedHours = Some(1.5f))))
    assertTrue(added.id.value > 0)
    // Whole-object equality means every field set above, lists and Options included, survives the
    // write and the read.
    assertEquals(added, await(repo.issueOfId(added.id, customFieldEnable = false)))
    assertEquals(added, await(repo.issueOfIdOrKey(p.spaceId, s"${p.key}-${added.keyId}", customFieldEnable = false)))
    // The plain number of the id is accepted as well as the project key joined to keyId.
    assertEquals(added, await(repo.issueOfIdOrKey(p.spaceId, added.id.value.toString, customFieldEnable = false)))
    assertEquals(s"${p.key}-${added.keyId}", await(repo.issueKeyOfIssue(added.id)))

    // The update also empties version, assignee and dueDate, so cleared lists and None must be
    // written, not skipped.
    val updated = added.copy(summary = "renamed", category = List(second), version = Nil, status = Status.Closed,
      assignee = None, dueDate = None, updated = now.plusHours(1))
    await(repo.update(updated))
    assertEquals(updated, await(repo.issueOfId(added.id, customFieldEnable = false)))
    // a summary that the database refuses comes back as IncorrectStringException
    val tooLong = "x" * 256
    // failure gives the exception the call failed with. Both add and update turn the refused
    // 256-character summary into the same type.
    assertTrue(failure(await(repo.add(issue(p, tooLong, u)))).isInstanceOf[IncorrectStringException])
    assertTrue(failure(await(repo.update(updated.copy(summary = tooLong)))).isInstanceOf[IncorrectStringException])

    await(repo.remove(updated))
    assertTrue(missing(repo.issueOfId(added.id, customFieldEnable = false)))
    assertTrue(missing(repo.issueOfIdOrKey(p.spaceId, s"${p.key}-${added.keyId}", customFieldEnable = false)))
    // A string that is neither a key nor a number is reported as not found too.
    assertTrue(missing(repo.issueOfIdOrKey(p.spaceId, "not a key", customFieldEnable = false)))
  }

  /** A project with three issues of one member, one of another project of the space and one of another space. */
  private class Searched {
    val p = project()
    val other = project(Some(p.space))
    val u = user(p.spaceId)
    val w = user(p.spaceId)
    // Only u is a member of p and only w of other. A search made as u can therefore reach a, b and
    // c, but never hidden, even though hidden is in the same space.
    member(p, u)
    member(other, w)
    val (k, v, ms) = (category(p, "k", 1), version(p, "v", 1), version(p, "m", 2))
    val day = LocalDate.of(2031, 5, 8)
    /**
     * a is created at 23:00 on day, b at midnight of the next day and c at noon two days on. So
     * the creation order is a, b, c, and each issue sits in its own day.
     */
    val a = await(repo.add(issue(p, "bravo", u).copy(assignee = Some(w), category = List(k), created = at(day, 23),
      updated = at(day, 23), dueDate = Some(day.plusDays(30)))))
    val b = await(repo.add(issue(p, "alpha", u).copy(status = Status.InProgress, version = List(v), created = at(day.plusDays(1), 0),
      updated = at(day.plusDays(1), 0), dueDate = Some(day.plusDays(31)), assignee = Some(u))))
    /**
     * c is the only child, and its parent is a. So a is the only parent, and b the only issue with
     * neither link.
     */
    val c = await(repo.add(issue(p, "charlie", w).copy(status = Status.Closed, milestone = List(ms), parentIssueId = Some(a.id),
      created = at(day.plusDays(2), 12), updated = at(day.plusDays(2), 12))))
    val hidden = await(repo.add(issue(other, "delta", w)))
    val elsewhere = await(repo.add(issue(project(), "echo", u)))
    // Only b gets an attachment and only c a shared-file link, which the attachment and sharedFile
    // conditions test.
    await(instance[AttachmentRepositoryOnDB].add(Attachment(AttachmentId(0), b.id, "f.txt", 1, Some(u), now, None, now), Some(Array[Byte](1))))
    await(instance[IssueSharedFileLinkRepositoryOnDB].add(IssueSharedFileLink(c.id, SharedFileId(1), None, None, None, now)))

    def found(q: FindIssueQuery, attribute: Boolean = false): List[Issue] =
      await(repo.allIssuesOfQuery(q, p.space, licence(p.spaceId, attribute), u.id))
    /** The issues found, checked against the count. */
    def search(q: FindIssueQuery): Set[Issue] = {
      // The page is raised to 100 so all hits come back, while the count is asked with a page of
      // one. Equal sizes, such as 3 for the empty query, show that the count ignores the page
      // size.
      val issues = found(q.copy(count = 100))
      assertEquals(issues.size, await(repo.countIssuesOfQuery(q.copy(count = 1), p.space, licence(p.spaceId), u.id)))
      issues.toSet
    }
  }

  @Test def searchKeepsTheIssuesOfTheUsersProjectsThatMeetEveryCondition(): Unit = {
    val s = new Searched
    import s._
    assertEquals(Set(a, b, c), search(FindIssueQuery()))
    assertEquals(Set(a, b), search(FindIssueQuery(status = List(Status.Open, Status.InProgress))))
    assertEquals(Set(a), search(FindIssueQuery(assigneeId = List(w.id))))
    assertEquals(Set(c), search(FindIssueQuery(createdUserId = List(w.id))))
    assertEquals(Set(a), search(FindIssueQuery(categoryId = List(k.id))))
    assertEquals(Set(b), search(FindIssueQuery(versionId = List(v.id))))
    assertEquals(Set(c), search(FindIssueQuery(milestoneId = List(ms.id), status = List(Status.Closed))))
    assertEquals(Set(), search(FindIssueQuery(milestoneId = List(ms.id), status = List(Status.Open))))
    // dates: from inclusive, to including its whole day
    assertEquals(Set(a), search(FindIssueQuery(createdTo = Some(day))))
    // From day plus one keeps b at exactly midnight, so the lower bound is inclusive.
    assertEquals(Set(b, c), search(FindIssueQuery(createdFrom = Some(day.plusDays(1)))))
    assertEquals(Set(b), search(FindIssueQuery(updatedFrom = Some(day.plusDays(1)), updatedTo = Some(day.plusDays(1)))))
    // The due dates are day plus 30 for a and day plus 31 for b. c has none and falls out of both
    // ranges.
    assertEquals(Set(b), search(FindIssueQuery(dueDateFrom = Some(day.plusDays(31)))))
    assertEquals(Set(a), search(FindIssueQuery(dueDateTo = Some(day.plusDays(30)))))
    assertEquals(Set(b), search(FindIssueQuery(attachment = Some(true))))
    assertEquals(Set(a, c), search(FindIssueQuery(attachment = Some(false))))
    assertEquals(Set(c), search(FindIssueQuery(sharedFile = Some(true))))
    assertEquals(Set(c), search(FindIssueQuery(parentChild = ParentChildIssueCondition.ChildIssue)))
    // NotChildIssue keeps a and b, ParentIssue only a, and LonelyIssue only b, which has neither a
    // parent nor a child.
    assertEquals(Set(a, b), search(FindIssueQuery(parentChild = ParentChildIssueCondition.NotChildIssue)))
    assertEquals(Set(a), search(FindIssueQuery(parentChild = ParentChildIssueCondition.ParentIssue)))
    assertEquals(Set(b), search(FindIssueQuery(parentChild = ParentChildIssueCondition.LonelyIssue)))
    assertEquals(Set(c), search(FindIssueQuery(parentIssueId = List(a.id))))
    // only the projects the user is a member of, whatever the query names
    assertEquals(Set(a), search(FindIssueQuery(ids = List(a.id, hidden.id, elsewhere.id))))
    assertEquals(Set(), search(FindIssueQuery(projectId = List(other.id))))
    assertEquals(Set(), search(FindIssueQuery(projectId = List(other.id), ids = List(hidden.id))))
    // the ids of a query are not narrowed to the user's projects
    assertEquals(Set(a.id, hidden.id), await(repo.allIssueIdsOfQuery(p.spaceId, FindIssueQuery(ids = List(a.id, hidden.id, elsewhere.id)),
      customFieldEnable = false)).toSet)
  }

  @Test def keywordHitsOfTheFullTextSearchNarrowTheSearch(): Unit = {
    val s = new Searched
    import s._
    // The keyword "word" hits b, c and hidden. hidden drops out because it is outside u's
    // projects, and the other conditions still apply to the hits.
    hits = Map("word" -> List(b.id, c.id, hidden.id))
    try {
      assertEquals(Set(b, c), search(FindIssueQuery(keyword = Some("word"))))
      assertEquals(Set(b), search(FindIssueQuery(keyword = Some("word"), status = List(Status.InProgress))))
      // A keyword with no hits gives nothing, while the empty keyword on the next line adds no
      // keyword condition at all.
      assertEquals(Set(), search(FindIssueQuery(keyword = Some("nothing"))))
      assertEquals(Set(a, b, c), search(FindIssueQuery(keyword = Some(""))))
    } finally hits = Map.empty
  }

  @Test def searchSortsThenPages(): Unit = {
    val s = new Searched
    import s._
    def sorted(sort: IssueSort, order: Order, offset: Option[Int] = None, count: Int = 10) =
      found(FindIssueQuery(sort = sort, order = order, offset = offset, count = count)).map(_.summary)
    assertEquals(List("alpha", "bravo", "charlie"), sorted(IssueSort.SortSummary, Order.Ascending))
    assertEquals(List("charlie", "bravo", "alpha"), sorted(IssueSort.SortSummary, Order.Descending))
    assertEquals(List("bravo"), sorted(IssueSort.SortSummary, Order.Ascending, Some(1), 1))
    // Creation times run a, b, c, so descending gives charlie, alpha, bravo by summary.
    assertEquals(List("charlie", "alpha", "bravo"), sorted(IssueSort.SortCreated, Order.Descending))
    // Ascending status puts Open (bravo) before InProgress (alpha) before Closed (charlie).
    assertEquals(List("bravo", "alpha", "charlie"), sorted(IssueSort.SortStatus, Order.Ascending))
    // equal keys in the order of the ids
    assertEquals(List("alpha", "charlie", "bravo"), sorted(IssueSort.SortAttachment, Order.Descending))
    // a, with summary bravo, is the only issue with a child, so it leads when sorting by children
    // descending.
    assertEquals("bravo", sorted(IssueSort.SortChildIssue, Order.Descending).head)
    // the users' names, not their ids
    await(instance[UserRepositoryOnDB].update(u.copy(name = "zed")))
    await(instance[UserRepositoryOnDB].update(w.copy(name = "amy")))
    // After the renames u is zed and w is amy. Descending by assignee name therefore puts b,
    // assigned to u, before a, assigned to w. c has no assignee and is cut by take(2).
    assertEquals(List("alpha", "bravo"), sorted(IssueSort.SortAssignee, Order.Descending).take(2))
    // a custom field sort follows the order of the full-text index when there is one
    sortOrder = List(b.id, c.id, a.id)
    try {
      def byField(order: Order) = found(FindIssueQuery(sort = IssueSort.SortCustomField(CustomFieldId(-1)), order = order),
        attribute = true).map(_.summary)
      assertEquals(List("alpha", "charlie", "bravo"), byField(Order.Ascending))
      assertEquals(List("bravo", "charlie", "alpha"), byField(Order.Descending))
    } finally sortOrder = Nil
  }

  @Test def parentsAndChildren(): Unit = {
    val p = project()
    val u = user(p.spaceId)
    member(p, u)
    val parent = await(repo.add(issue(p, "parent", u)))
    val Seq(c1, c2, c3) = Seq(Status.Open, Status.Closed, Status.Open).map(st =>
      await(repo.add(issue(p, "child", u).copy(status = st, parentIssueId = Some(parent.id)))))
    val lonely = await(repo.add(issue(p, "lonely", u)))

    // allChildIssues lists the children oldest first. The status list filters them, and an empty
    // list filters nothing.
    assertEquals(List(c1, c2, c3), await(repo.allChildIssues(parent.id, Nil, None, 10, customFieldEnable = false)))
    assertEquals(List(c1, c3), await(repo.allChildIssues(parent.id, List(Status.Open), None, 10, customFieldEnable = false)))
    // Some(1) skips the first child and count 1 takes one, which leaves c2.
    assertEquals(List(c2), await(repo.allChildIssues(parent.id, Nil, Some(1), 1, customFieldEnable = false)))
    assertEquals(3, await(repo.countChildIssues(parent.id)))
    assertEquals(1, await(repo.countChildIssues(parent.id, Status.Closed)))
    assertEquals((true, false), (await(repo.isChildIssue(c1.id)), await(repo.isChildIssue(parent.id))))
    assertEquals(List(c3, c2, c1), await(repo.allIssuesOfParentIssueIds(List(parent.id), Order.Descending, customFieldEnable = false)))

    def of(condition: ParentChildIssueCondition, keyword: String = "", maxId: Option[IssueId] = None, count: Int = 10) =
      await(repo.allIssuesOfParentChild(p.spaceId, p.id, condition, keyword, maxId, count, customFieldEnable = false))
    // allIssuesOfParentChild lists the project's issues newest first, and All keeps every issue.
    assertEquals(List(lonely, c3, c2, c1, parent), of(ParentChildIssueCondition.All))
    // maxId is exclusive: with c3 as the bound the list starts below it, and count 2 stops after
    // c1.
    assertEquals(List(c2, c1), of(ParentChildIssueCondition.All, maxId = Some(c3.id), count = 2))
    assertEquals(List(parent), of(ParentChildIssueCondition.ParentIssue))
    assertEquals(List(c3, c2, c1), of(ParentChildIssueCondition.ChildIssue))
    assertEquals(List(lonely, parent), of(ParentChildIssueCondition.NotChildIssue))
    assertEquals(List(lonely), of(ParentChildIssueCondition.LonelyIssue))
    // "kid" hits c1 and lonely. Each condition then keeps its own kind among the hits, and a
    // keyword with no hits leaves nothing even under All.
    hits = Map("kid" -> List(c1.id, lonely.id))
    try {
      assertEquals(List(c1), of(ParentChildIssueCondition.ChildIssue, "kid"))
      assertEquals(List(lonely), of(ParentChildIssueCondition.LonelyIssue, "kid"))
      assertEquals(Nil, of(ParentChildIssueCondition.All, "none"))
    } finally hits = Map.empty

    // Clearing the parents of the project drops every link, so the parent has no children and c1
    // is no longer a child.
    await(repo.clearAllParentsByProjectId(p.id))
    assertEquals((0, false), (await(repo.countChildIssues(parent.id)), await(repo.isChildIssue(c1.id))))
  }

  @Test def theIssuesOfAUser(): Unit = {
    val p = project()
    val other = project(Some(p.space))
    // Only u is a member of p. w, who made assigned and is the assignee of created, is a member of
    // no project.
    val (u, w) = (user(p.spaceId), user(p.spaceId))
    member(p, u)
    val created = await(repo.add(issue(p, "created", u).copy(assignee = Some(w), created = now.minusDays(1))))
    val assigned = await(repo.add(issue(p, "assigned", w).copy(assignee = Some(u))))
    val closed = await(repo.add(issue(p, "closed", u).copy(status = Status.Closed, created = now.minusDays(2))))
    val outside = await(repo.add(issue(other, "outside", u).copy(created = now.minusDays(3))))

    // allMyIssue holds what u created or is assigned to, outside included. It leaves out closed.
    assertEquals(Set(created, assigned, outside), await(repo.allMyIssue(u.id, customFieldEnable = false)).toSet)
    // Unlike allMyIssue, the not-closed lists and counts leave out outside. closed is left out
    // because of its status.
    assertEquals(List(created), await(repo.allIssuesOfNotClosedByCreated(u.id, customFieldEnable = false)))
    assertEquals(List(assigned), await(repo.allIssuesOfNotClosedByAssigned(u.id, customFieldEnable = false)))
    assertEquals((1, 1), (await(repo.countNotClosedByCreated(u.id)), await(repo.countNotClosedByAssigned(u.id))))
    // w's counts are zero, even though w created assigned and is the assignee of created.
    assertEquals((0, 0), (await(repo.countNotClosedByCreated(w.id)), await(repo.countNotClosedByAssigned(w.id))))

    await(instance[UserWatchRepositoryOnDB].add(UserWatch(WatchId(0), u.id, p.id, closed.id, None, None, None, None, now, None, now)))
    assertEquals(List(closed), await(repo.allIssuesOfMyWatchingIssue(u.id, customFieldEnable = false)))
    assertEquals(1, await(repo.countMyWatchingIssue(u.id)))

    // With a limit of 2, the newest two issues of p come back newest first. closed, two days old,
    // is cut.
    assertEquals(List(assigned, created), await(repo.recentlyCreatedIssues(p.id, 2, customFieldEnable = false)))
    assertEquals(List(created, assigned, closed).map(_.id), await(repo.idsOfIssueType(p.id, p.issueType.id)))
    // The space holds four issues, counting outside, and the project holds three.
    assertEquals((4, 3), (await(repo.countIssuesOfSpace(p.spaceId)), await(repo.countIssuesOfProject(p.id))))
    assertEquals((true, false), (await(repo.exist(p.id, created.id)), await(repo.exist(other.id, created.id))))
    // removeByProjectId removes at most the given number and returns how many went. created and
    // assigned, the first two added, go, and closed stays.
    assertEquals(2, await(repo.removeByProjectId(p.id, 2)))
    assertEquals(List(closed.id), await(repo.idsOfIssueType(p.id, p.issueType.id)))
  }

  @Test def theFirstCategoryAndVersionFollowTheLinksThatAreLeft(): Unit = {
    val p = project()
    val u = user(p.spaceId)
    val (k1, k2, v1, v2) = (category(p, "k1", 1), category(p, "k2", 2), version(p, "v1", 1), version(p, "v2", 2))
    val both = await(repo.add(issue(p, "both", u).copy(category = List(k1, k2), version = List(v1, v2))))
    val only = await(repo.add(issue(p, "only", u).copy(category = List(k1), version = List(v1))))
    // Reads the stored row directly, whose componentId and affectedVersionId hold the issue's
    // first category and first version.
    def first(i: Issue) = IssueDao.find(i.id.value).map(r => (r.componentId, r.affectedVersionId)).get
    assertEquals((Some(k1.id.value), Some(v1.id.value)), first(both))

    await(instance[CategoryRepositoryOnDB].remove(k1.id))
    await(instance[VersionRepositoryOnDB].remove(v1.id))
    // After k1 and v1 are removed, these updates move each of p's issues to its next remaining
    // link. both gets k2 and v2, and only gets None for each.
    await(repo.updateFirstCategory(p.id, k1.id))
    await(repo.updateFirstVersion(p.id, v1.id))
    assertEquals((Some(k2.id.value), Some(v2.id.value)), first(both))
    assertEquals((None, None), first(only))
  }
}
