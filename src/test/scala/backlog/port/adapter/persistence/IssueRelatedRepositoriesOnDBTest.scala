/*
 * Exercises the database repositories for users and for what hangs on issues. Each test works in
 * its own fresh space and project from IssueFixtures, so row counts can be asserted exactly. Scene
 * builds the usual setup: a project, a user who is a member, and one issue that user added. Values
 * are added through one repository method and read back through others; a few checks go straight
 * to DAOs.
 */
package backlog.port.adapter.persistence

import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.issue._
import backlog.domain.model.issue.workflow.{ Step, StepId, WorkItem, WorkItemId }
import backlog.domain.model.project.{ ProjectId, Status }
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{ Role, UserId }
import backlog.domain.model.star.{ Star, StarId, StarNotify, StarNotifyId }
import backlog.domain.model.watch.{ UserWatch, UserWatchQuery, WatchId }
import backlog.port.adapter.persistence.IssueFixtures._
import backlog.port.adapter.persistence.mysql.{ IssueComponentSummaryDao, IssueFixedVersionSummaryDao, IssueSharedFileLinkDao }
import backlog.support.{ FlagQuery, OffsetPagination, Order, PaginationQuery }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Users and what hangs on issues: comments, attachments, links, summaries, recent views, workflow, stars, watches. */
class IssueRelatedRepositoriesOnDBTest {


  /**
   * Fields are built in order, since the issue needs the project and its creator; tests import a
   * Scene's members to use p, u and i directly.
   */
  private class Scene {
    val p = project()
    val u = user(p.spaceId)
    member(p, u)
    val i = await(instance[IssueRepositoryOnDB].add(issue(p, "issue", u)))
  }

  @Test def usersAreAddedFoundUpdatedAndCounted(): Unit = {
    val repo = instance[UserRepositoryOnDB]
    val p = project()
    val u = user(p.spaceId, "Ann")
    // A second user, a copy of u with a new login, id 0, the Admin role and disabled set to 1, so
    // that flag filters and counts tell the two apart.
    val admin = await(repo.add(u.copy(id = UserId(0), userId = s"a${unique()}", role = Role.Admin, disabled = 1)))
    member(p, u)
    assertEquals(Some(u), await(repo.optUserOfId(u.id)))
    assertEquals(u, await(repo.userOfUserId(u.userId, p.spaceId)))
    assertEquals(Set(u.id, admin.id), await(repo.allUserIds(p.spaceId, FlagQuery.Both)).toSet)
    // FlagQuery.False returns only the admin, whose disabled is 1, and FlagQuery.True does not
    // find it below, so the flag selects by being enabled.
    assertEquals(List(admin.id), await(repo.allUserIds(p.spaceId, FlagQuery.False)))
    assertTrue(missing(repo.userOfId(admin.id, FlagQuery.True)))
    // Only u is a project member; the admin was never added to project_user.
    assertEquals(List(u), await(repo.allUsersOfProject(p.id)))
    // enabled users only
    assertEquals((1, 1), (await(repo.countUsersOfSpace(p.spaceId)), await(repo.countUsersOfProject(p.id))))
    await(repo.update(u.copy(name = "Bob", lang = Some(backlog.domain.model.space.Language.English))))
    assertEquals(Some("Bob"), await(repo.optUserOfId(u.id)).map(_.name))
    assertTrue(missing(repo.userOfUserId("nobody", p.spaceId)))
    // A login with no users gives 0.
    assertEquals(0, await(repo.getMaxDisabledNumber(p.spaceId, "nobody")))
  }

  @Test def commentsKeepTheirChangelogAndAreReadInPages(): Unit = {
    val s = new Scene
    import s._
    val repo = instance[CommentRepositoryOnDB]
    val changelog = Seq(
      Changelog(Changelog.fieldAssignee, Some("Ann & <Bob>"), Some("Former"), None, None, None, None),
      Changelog("attachment", Some("a.png"), None, Some(AttachmentInfo(AttachmentId(3), "a.png")), None, None, None),
      Changelog("commit", None, None, None, None, Some(NotificationInfo("t")),
        Some(CommitInfo(1, "P", "git", "abc", Some("repo"), None))),
      Changelog("summary", Some("Renamed"), Some("Bystander"), None, None, None, None))
    // Only comment 1 carries the changelog; comment n is created and updated n minutes after now,
    // so c3 is the latest.
    def comment(n: Int) = Comment(CommentId(0), i.id, p.id, Some(s"c$n"), if (n == 1) changelog else Nil, Some(u), now.plusMinutes(n),
      None, now.plusMinutes(n))
    val Seq(c1, c2, c3) = (1 to 3).map(n => await(repo.add(comment(n))))
    assertEquals(c1, await(repo.commentOfId(c1.id)))
    assertEquals(c1, await(repo.commentOfId(i.id, c1.id)))
    assertTrue(missing(repo.commentOfId(IssueId(-1), c1.id)))
    assertEquals(3, await(repo.countAllCommentsOfIssue(i.id)))
    // With count 2 the newest two come first: c3, then c2.
    assertEquals(List(c3, c2), await(repo.allCommentsOfIssue(i.id, PaginationQuery(count = 2))))
    assertEquals(Some(c3), await(repo.optLatestUpdatedComment(i.id)))
    await(repo.update(c2.copy(content = Some("edited"), updated = now.plusHours(1))))
    assertEquals(Some("edited"), await(repo.commentContentOfId(c2.id)))
    await(repo.remove(c3))
    // Sorted because the order of the ids is not asserted; c3 is gone after its removal.
    assertEquals(List(c1.id, c2.id), await(repo.allCommentIdsOfIssue(i.id)).sortBy(_.value))
    // the former assignee named in the changelog and the commenter take part in the issue, a
    // member named by another field's former value does not
    val former = user(p.spaceId, "Former")
    member(p, former)
    member(p, user(p.spaceId, "Bystander"))
    // u takes part as the commenter; Former as the former value of the assignee field; Bystander,
    // as the former value of summary, does not.
    assertEquals(Set(u.id, former.id), await(instance[UserRepositoryOnDB].allParticipantsOfIssue(i.id)).map(_.id).toSet)
  }

  @Test def attachmentsAndSharedFileLinks(): Unit = {
    val s = new Scene
    import s._
    val repo = instance[AttachmentRepositoryOnDB]
    // a is stored with content "abc" and size 3, b with no content and size 4, so the space total
    // is 7.
    val a = await(repo.add(Attachment(AttachmentId(0), i.id, "a.txt", 3, Some(u), now, None, now), Some("abc".getBytes)))
    val b = await(repo.add(Attachment(AttachmentId(0), i.id, "b.txt", 4, None, now, None, now), None))
    assertEquals(a, await(repo.attachmentOfId(a.id)))
    assertEquals(b, await(repo.attachmentOfIssueIdAndName(i.id, "b.txt")))
    assertTrue(missing(repo.attachmentOfId(IssueId(-1), a.id)))
    assertEquals("abc", new String(await(repo.contentOfId(a.id))))
    // An attachment stored without content has none to read.
    assertTrue(missing(repo.contentOfId(b.id)))
    assertEquals((2, 7L), (await(repo.countAttachmentOfIssue(i.id)), await(repo.attachmentTotalSizeOfSpace(p.spaceId))))
    await(repo.remove(a.id))
    assertEquals(List(b), await(repo.allAttachmentOfIssue(i.id)))
    // Ids of removed attachments are dropped from the answer.
    assertEquals(List(b.id), await(repo.attachmentIdsOfIds(List(a.id, b.id))))

    val links = instance[IssueSharedFileLinkRepositoryOnDB]
    await(links.add(IssueSharedFileLink(i.id, SharedFileId(5), Some(u.id), Some(now), None, now)))
    // The link row is checked through the DAO, by issue id and shared file id 5.
    assertTrue(IssueSharedFileLinkDao.exists(i.id.value, 5))
    await(links.remove(i.id, SharedFileId(5)))
    assertFalse(IssueSharedFileLinkDao.exists(i.id.value, 5))
  }

  @Test def maxIssueIdentityIsOnePerProject(): Unit = {
    val repo = instance[MaxIssueIdentityRepositoryOnDB]
    // An arbitrary project id: nothing is stored for it yet, so the first read is None.
    val p = ProjectId(unique())
    assertEquals(None, await(repo.optMaxIssueIdentityOfProject(p)))
    val identity = await(repo.add(MaxIssueIdentity(p, 1, None, now, None, now)))
    await(repo.update(identity.copy(maxKeyId = 2, updated = now.plusMinutes(1))))
    assertEquals(Some(identity.copy(maxKeyId = 2, updated = now.plusMinutes(1))), await(repo.optMaxIssueIdentityOfProject(p)))
  }

  @Test def summariesLoseTheirOldestRowOfTheProjectKeyAndStatus(): Unit = {
    val categories = instance[IssueCategorySummaryRepositoryOnDB]
    val milestones = instance[IssueMilestoneSummaryRepositoryOnDB]
    val Seq(p, other) = Seq(ProjectId(unique()), ProjectId(unique()))
    def category(project: ProjectId, status: Status) =
      await(categories.add(IssueCategorySummary(IssueCategorySummaryId(0), project, None, status, None, now, None, now))).id.value
    def milestone(project: ProjectId, status: Status) = await(milestones.add(IssueMilestoneSummary(IssueMilestoneSummaryId(0), project,
      Some(backlog.domain.model.project.VersionId(9)), status, None, now, None, now))).id.value
    // c0 is in another project and c1 is closed, while c2 and c3 are open rows of p with no
    // category; removeFirst deletes only c2, the earliest of the matching rows.
    val Seq(c0, c1, c2, c3) = Seq((other, Status.Open), (p, Status.Closed), (p, Status.Open), (p, Status.Open)).map((category _).tupled)
    await(categories.removeFirst(p, None, Status.Open))
    assertEquals(List(true, true, false, true), Seq(c0, c1, c2, c3).map(IssueComponentSummaryDao.find(_).isDefined))
    val Seq(m0, m1, m2, m3) = Seq((other, Status.Open), (p, Status.Closed), (p, Status.Open), (p, Status.Open)).map((milestone _).tupled)
    // The same rule holds for milestone summaries, matched on version 9 as well.
    await(milestones.removeFirst(p, Some(backlog.domain.model.project.VersionId(9)), Status.Open))
    assertEquals(List(true, true, false, true), Seq(m0, m1, m2, m3).map(IssueFixedVersionSummaryDao.find(_).isDefined))
  }

  @Test def recentlyViewedIssuesNewestFirst(): Unit = {
    val s = new Scene
    import s._
    val repo = instance[UserRecentIssueRepositoryOnDB]
    val others = (1 to 2).map(n => await(instance[IssueRepositoryOnDB].add(issue(p, s"o$n", u))))
    // Views of i, o1 and o2 are stamped now, one minute later and two minutes later.
    val views = (i +: others).zipWithIndex.map { case (x, n) =>
      await(repo.add(UserRecentIssue(u.id, p.id, x.id, None, now.plusMinutes(n), None, now.plusMinutes(n))))
    }
    assertEquals(Some(views.head), await(repo.optUserRecentIssue(u.id, p.id, i.id)))
    // Newest first: o2's view, then o1's.
    assertEquals(views.reverse.take(2), await(repo.recentlyViewedIssues(u.id, OffsetPagination(2))))
    // The Some(2) argument moves past the first two views, leaving only i's.
    assertEquals(List(views.head), await(repo.recentlyViewedIssues(u.id, OffsetPagination(2, Some(2)))))
    await(repo.remove(u.id, p.id, i.id))
    assertEquals(None, await(repo.optUserRecentIssue(u.id, p.id, i.id)))
    // u is still a member of p, so nothing is removed and the two remaining views stay.
    await(repo.removeNotProjectUser(List(p.id)))
    assertEquals(2, await(repo.recentlyViewedIssues(u.id, OffsetPagination(10))).size)
    await(repo.remove(u.id, p.id))
    assertEquals(Nil, await(repo.recentlyViewedIssues(u.id, OffsetPagination(10))))
  }

  @Test def aWorkItemAndItsSteps(): Unit = {
    val items = instance[WorkItemRepositoryOnDB]
    val steps = instance[StepRepositoryOnDB]
    val key = unique()
    // The work item carries key as its own field, and the lookup by WorkItemId(key) finds it
    // through that field.
    val item = await(items.add(WorkItem(WorkItemId(0), Some(key), Some("flow"), Some(now), None, now)))
    assertEquals(item, await(items.workItemOfWorkItemId(WorkItemId(key))))
    val first = await(steps.add(Step(StepId(0), None, None, Some(WorkItemId(key)), Some(1), Some("ann"), Some(now), None, now)))
    await(steps.update(first.copy(endDate = Some(now.plusMinutes(1)), updated = now.plusMinutes(1))))
    // The second step names the first step's id as its predecessor and becomes the current step.
    val second = await(steps.add(Step(StepId(0), None, Some(first.id.value), Some(WorkItemId(key)), Some(2), None, Some(now), None,
      now.plusMinutes(2))))
    assertEquals(second, await(steps.currentStep(WorkItemId(key))))
    assertEquals(List(first.id, second.id), await(steps.allStepsOfWorkItem(WorkItemId(key))).map(_.id))
    assertTrue(missing(items.workItemOfWorkItemId(WorkItemId(-key))))
  }

  @Test def starsOfAnIssueAndItsComments(): Unit = {
    val s = new Scene
    import s._
    val repo = instance[StarRepositoryOnDB]
    val project = await(instance[ProjectRepositoryOnDB].projectOfId(p.id))
    // A base URL unique to the run, so URL-based queries see only this test's stars.
    val base = s"https://s${unique()}.example.com"
    // Every star is presented by UserId(1); the award goes to u unless given.
    def star(url: String, award: UserId = u.id) = await(repo.add(Star(StarId(0), Some(award), Some(UserId(1)), Some(p.id), url, "t",
      None, None, now, None, now)))
    val issueUrl = backlog.domain.model.BacklogUrl.issueUrl(base, project, i)
    val onIssue = star(issueUrl)
    val onComment = star(s"$issueUrl#comment-5")
    val elsewhere = star(s"$base/wiki/1", UserId(unique()))
    // Only the star on the exact issue URL counts for the issue, not the one on its comment
    // anchor.
    assertEquals(List(onIssue), await(repo.allStarOfIssue(base, project, i)))
    assertEquals(onIssue, await(repo.starOfIdAndPresenterId(onIssue.id, UserId(1))))
    assertTrue(missing(repo.starOfIdAndPresenterId(onIssue.id, UserId(2))))
    // Today u received two stars; the wiki star went to another user.
    assertEquals(2, await(repo.countByAwardId(u.id, Some(now.toLocalDate), None)))
    // The star added later comes first.
    assertEquals(List(onComment, onIssue), await(repo.allStarsOfAward(List(p.id), u.id, PaginationQuery())))
    val notice = await(instance[StarNotifyRepositoryOnDB].add(StarNotify(StarNotifyId(0), Some(onIssue.id), None, now, None, now)))
    assertTrue(notice.id.value > 0)
    // The stars on the issue and on its comment both go; the wiki star stays.
    await(repo.removeByIssue(base, project, i))
    assertEquals(Nil, await(repo.allStarOfUrls(List(issueUrl, s"$issueUrl#comment-5"), List(p.id))))
    assertEquals(List(elsewhere), await(repo.allStarOfUrl(s"$base/wiki/1")))
    // a new project key replaces the old one where it follows a slash, not where its text stands elsewhere
    val key = project.projectKey
    // For project key K the URL ends "/view/K-1?q=K"; only the K after the slash becomes NK.
    val moved = star(s"$base/view/$key-1?q=$key")
    await(repo.updateProjectKey(p.id, key, s"N$key"))
    assertEquals(s"$base/view/N$key-1?q=$key", await(repo.starOfIdAndPresenterId(moved.id, UserId(1))).url)
  }

  @Test def watchesOfAUserAndTheirReadState(): Unit = {
    val s = new Scene
    import s._
    val repo = instance[UserWatchRepositoryOnDB]
    // updated a minute before now, so that they count as read once marked (the marks are stored to the second)
    val Seq(watched, other) = Seq("watched", "other").map(summary =>
      await(instance[IssueRepositoryOnDB].add(issue(p, summary, u).copy(updated = now.minusMinutes(1)))))
    val w = await(repo.add(UserWatch(WatchId(0), u.id, p.id, watched.id, None, None, Some("note"), None, now, None, now)))
    // w2 is created a minute after w, so it leads in descending creation order.
    val w2 = await(repo.add(UserWatch(WatchId(0), u.id, p.id, other.id, None, None, None, None, now.plusMinutes(1), None, now.plusMinutes(1))))
    assertEquals(w, await(repo.userWatchOfId(w.id)))
    assertEquals((true, false), (await(repo.isWatching(u.id, watched.id)), await(repo.isWatching(UserId(-1), watched.id))))
    def watching(read: Option[Boolean], sort: String = "created") =
      await(repo.allWatchingsOfUser(u.id, UserWatchQuery(Nil, read, sort, Order.Descending, None, 10))).map(_.id)
    assertEquals(List(w2.id, w.id), watching(None))
    // After marking only w as read, the read filter returns w alone.
    await(repo.markAsRead(w.id))
    assertEquals(List(w.id), watching(Some(true)))
    assertEquals(List(w.id), await(repo.watchingsOfUserByProjectIds(u.id, List(p.id),
      UserWatchQuery(List(watched.id), None, "updated", Order.Ascending, None, 10))).map(_.id))
    assertEquals(2, await(repo.countWatchingsOfUser(u.id, FlagQuery.Both, FlagQuery.Both)))
    // Marks all of u's watches as checked, so the checked count below becomes 2.
    await(repo.markAsChecked(u.id))
    assertEquals(2, await(repo.countWatchingsOfUser(u.id, FlagQuery.True, FlagQuery.Both)))
    await(repo.update(w.copy(note = Some("changed"))))
    assertEquals(Some("changed"), await(repo.userWatchOfId(w.id)).note)
    await(repo.remove(w.id))
    // After removal no watch of u on that issue is found.
    assertEquals(None, await(repo.optUserWatchOfUserAndIssue(u.id, watched.id)))
  }
}
