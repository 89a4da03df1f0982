/*
 * Checks that project activities written to the database read back unchanged, and checks how they
 * are listed and grouped. Each activity's content is stored as JSON, so roundTrip adds an activity
 * and compares the returned copy with the input and with a fresh read by id. The content is filled
 * with escaping-heavy text, empty and None fields, and large numbers to exercise the codec. The
 * last test builds a timeline with rising timestamps and checks ordering, filtering, cursor paging
 * and the merging of member edits.
 */
package backlog.port.adapter.persistence

import java.time.LocalDate

import backlog.TestServers.{ await, io, unique }
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition.{ CustomFieldId, CustomFieldType, ListItem }
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.group.GroupId
import backlog.domain.model.issue.{ AttachmentId, CommentId, IssueId }
import backlog.domain.model.project._
import backlog.domain.model.pullrequest.{ PullRequestCommentId, PullRequestId }
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{ Language, Role, UserId }
import backlog.domain.model.wiki.{ WikiAttachmentId, WikiId }
import backlog.port.adapter.persistence.IssueFixtures._
import backlog.support.{ Order, PaginationQuery }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Activities: the content stored as JSON reads back as it was written; listing and grouping. */
class ProjectActivityRepositoryOnDBTest {

  /**
   * Lazy, so the repository is created only when a test first uses it.
   */
  private lazy val repo = instance[ProjectActivityRepositoryOnDB]
  /**
   * Mixes HTML tags, double and single quotes, an ampersand, a backslash, an escaped entity and
   * non-ASCII text, so each string field must survive JSON escaping and unescaping.
   */
  private val text = """<b>"quoted" & 'single' \ back</b> &lt; 日本語"""
  private val by = Some(UserId(1))

  /**
   * Inputs carry ProjectActivityId(0). The store assigns the real id, which is why it is checked
   * to be positive and not compared with the input.
   */
  private def roundTrip(activity: ProjectActivity): Unit = {
    val added = await(repo.add(activity)) // read back from the JSON it stored
    assertTrue(added.id.value > 0)
    // Only type, content and creation time are compared with the input, because the id is always
    // new.
    assertEquals((activity.activityType, activity.content, activity.created), (added.activityType, added.content, added.created))
    assertEquals(added, await(repo.activityOfId(added.id)))
  }

  @Test def issueContentReadsBackAsWritten(): Unit = {
    val p = project().id
    // One snapshot per custom field type, with values both present and None and lists of one and
    // two items, so every variant is encoded with and without its optional parts.
    val fields = Seq(
      InputTextValueSnapshot(CustomFieldId(1), CustomFieldType.InputTextFieldType, "text", Some(text)),
      TextAreaValueSnapshot(CustomFieldId(2), CustomFieldType.TextAreaFieldType, "area", None),
      NumericValueSnapshot(CustomFieldId(3), CustomFieldType.NumericFieldType, "number", Some(1.25)),
      DateValueSnapshot(CustomFieldId(4), CustomFieldType.DateFieldType, "date", Some(LocalDate.of(2030, 1, 31))),
      SingleListValueSnapshot(CustomFieldId(5), CustomFieldType.SingleListFieldType, "single", Some(ListItem(1, "one", 1))),
      MultiListValueSnapshot(CustomFieldId(6), CustomFieldType.MultiListFieldType, "multi", Seq(ListItem(1, "one", 1), ListItem(2, "two", 2))),
      RadioValueSnapshot(CustomFieldId(7), CustomFieldType.RadioFieldType, "radio", None, Some("other")),
      CheckBoxValueSnapshot(CustomFieldId(8), CustomFieldType.CheckBoxFieldType, "check", Seq(ListItem(3, "three", 1)), None))
    val issueType = Some(IssueTypeSnapshot(IssueTypeId(1), p, "Bug", Some(2), "#ff0000"))
    val assignee = Some(UserSnapshot(UserId(2), "jo", "Jo", Role.Developer, Some(Language.English)))
    val category = Seq(CategorySnapshot(CategoryId(3), "cat", Some(1)))
    val versions = Seq(VersionSnapshot(VersionId(4), p, "1.0", Some(text), Some(LocalDate.of(2030, 1, 1)), None, Some(1), Some(false)))
    val attachments = Seq(AttachmentSnapshot(AttachmentId(5), "a.png", 10))

    // The created content fills almost every optional slot and passes the same versions list
    // twice, so each of the two version lists has its own key in the JSON.
    roundTrip(ProjectActivityIssueCreated(ProjectActivityId(0), p, ProjectActivityIssueCreatedContent(IssueId(10), 3, text, text,
      issueType, Some(Resolution.Fixed), Some(Priority.High), Some(Status.Open), assignee, category, versions, versions,
      Some(LocalDate.of(2030, 1, 2)), None, Some(1.5f), None, Some(IssueId(9)), fields, attachments), by, now, by, now))

    // An empty description and one org.joda.time.LocalDate among the java.time dates go through
    // the codec. A shared file size of 5000000000 exceeds the Int range, so it must stay a Long.
    val updated = ProjectActivityIssueContent(IssueId(10), 3, text, "", issueType, None, Some(Priority.Low), Some(Status.Closed),
      None, Nil, Nil, versions, Some(new org.joda.time.LocalDate(2030, 3, 4)), None, None, Some(0.5f), None, fields,
      Some(CommentSnapshot(CommentId(11), text)), Seq(Change("status", "4", "1", "standard")), attachments,
      Seq(SharedFileSnapshot(SharedFileId(12), "/dir/", "f.txt", 5000000000L)), Some(text))
    roundTrip(ProjectActivityIssueUpdated(ProjectActivityId(0), p, updated, by, now, None, now))
    // The comment event reuses the updated content with its changes emptied, so an empty change
    // list is round-tripped.
    roundTrip(ProjectActivityIssueCommented(ProjectActivityId(0), p, updated.copy(changes = Nil), by, now, by, now))
    roundTrip(ProjectActivityIssueDeleted(ProjectActivityId(0), p, ProjectActivityIssueDeletedContent(IssueId(10), 3), by, now, by, now))
    // The multi-update id 123456789012 is beyond the Int range. One link has a comment and one has
    // None.
    roundTrip(ProjectActivityIssueMultiUpdated(ProjectActivityId(0), p, ProjectActivityIssueMultiUpdateContent(123456789012L, text,
      Seq(MultiUpdateLink(IssueId(1), 1, text, Some(MultiUpdateLinkComment(CommentId(2), text))), MultiUpdateLink(IssueId(3), 2, "t", None)),
      Seq(MultiUpdateChange("status", "2", "standard"))), by, now, by, now))
  }

  @Test def otherContentReadsBackAsWritten(): Unit = {
    val p = project().id
    val wiki = ProjectActivityWikiContent(WikiId(1), text, text, Some(text), Some(3), Seq(WikiAttachmentSnapshot(WikiAttachmentId(2), "w", 4)),
      Seq(SharedFileSnapshot(SharedFileId(5), "/", "s", 6)))
    // The wiki creation drops version and diff, while the update keeps them, so both shapes of the
    // wiki content are stored.
    roundTrip(ProjectActivityWikiCreated(ProjectActivityId(0), p, wiki.copy(version = None, diff = None), by, now, by, now))
    roundTrip(ProjectActivityWikiUpdated(ProjectActivityId(0), p, wiki, by, now, by, now))
    roundTrip(ProjectActivityPullRequestCommented(ProjectActivityId(0), p, ProjectActivityPullRequestContent(PullRequestId(1), 2, text,
      text, Some(text), Some(PullRequestCommentSnapshot(PullRequestCommentId(3), text)), Seq(PullRequestChange("status", "2", "1")),
      Some(IssueSnapshot(IssueId(4), 5, text, text)), GitRepositorySnapshot(GitRepositoryId(6), "repo", None)), by, now, by, now))
    roundTrip(ProjectActivityVersionCreated(ProjectActivityId(0), p, ProjectActivityVersionContent(VersionId(1), text,
      Some(LocalDate.of(2030, 12, 31)), None, Some(text)), by, now, by, now))
    roundTrip(ProjectActivityVersionUpdated(ProjectActivityId(0), p, ProjectActivityVersionUpdatedContent(VersionId(1), text,
      Seq(VersionChange("name", text, "old"))), by, now, by, now))
    roundTrip(ProjectActivityProjectGroupAdded(ProjectActivityId(0), p, ProjectActivityProjectGroupContent(List(GroupSnapshot(GroupId(1), text))),
      by, now, by, now))
    // The member content nests an account snapshot and a list of activity fragments, each with an
    // activity type.
    roundTrip(ProjectActivityProjectUserAdded(ProjectActivityId(0), p, ProjectActivityEditMemberContent(
      Seq(ProjectMemberSnapshot(UserId(1), Some(text), Some(NulabAccountSnapshot("nid", Some("uid"), Some("nm"))))),
      Seq(ProjectActivityFragment(ProjectActivityId(7), ActivityType.ProjectUserAdded)), Some(text)), by, now, by, now))
  }

  @Test def activitiesAreListedAndMemberEditsOfABatchGrouped(): Unit = {
    val p = project().id
    // The creation time is now plus n minutes, so the order of n is the timeline: deleted(1) is
    // the oldest and deleted(5) the newest.
    def deleted(n: Int) = ProjectActivityIssueDeleted(ProjectActivityId(0), p, ProjectActivityIssueDeletedContent(IssueId(n), n), by,
      now.plusMinutes(n), by, now.plusMinutes(n))
    def memberAdded(n: Int, batch: Seq[ProjectActivityFragment]) = ProjectActivityProjectUserAdded(ProjectActivityId(0), p,
      ProjectActivityEditMemberContent(Seq(ProjectMemberSnapshot(UserId(n), Some(s"u$n"), None)), batch, Some("c")), by,
      now.plusMinutes(n), by, now.plusMinutes(n))
    val first = await(repo.add(deleted(1)))
    // A negative id cannot collide with an activity id, since those are positive. All three member
    // additions carry this same fragment list, and the grouped listing below expects them merged
    // into one entry.
    val batch = Seq(ProjectActivityFragment(ProjectActivityId(-unique()), ActivityType.ProjectUserAdded))
    // members(0), members(1) and members(2) are users 2, 3 and 4, added at minutes 2 to 4.
    val members = (2 to 4).map(n => await(repo.add(memberAdded(n, batch))))
    val last = await(repo.add(deleted(5)))

    // The default query lists newest first across all types: minute 5, then 4, 3, 2 and 1.
    assertEquals(List(last, members(2), members(1), members(0), first),
      await(repo.allActivitiesOfProject(p, ActivityType.all, PaginationQuery())))
    // Filtering to IssueDeleted and asking for ascending order keeps the two deletions, oldest
    // first.
    assertEquals(List(first, last),
      await(repo.allActivitiesOfProject(p, Seq(ActivityType.IssueDeleted), PaginationQuery(order = Order.Ascending))))
    // The offset acts as an id cursor: entries after members(2) in descending order, without it,
    // limited to two.
    assertEquals(List(members(1), members(0)),
      await(repo.allActivitiesOfProject(p, ActivityType.all, PaginationQuery(offset = Some(members(2).id.value), count = 2))))

    // three member edits of a batch make one activity; the page is filled up from the next ones
    val grouped = await(repo.allGroupedActivitiesOfProject(p, ActivityType.all, PaginationQuery(count = 4)))
    // The merged entry takes the id of the newest activity of the batch. Five rows make three
    // entries, fewer than the count of 4.
    assertEquals(List(last.id, members(2).id, first.id), grouped.map(_.id))
    // The merged users come newest first: users 4, 3 and 2.
    assertEquals(List(4, 3, 2), grouped(1).content.asInstanceOf[ProjectActivityGroupedEditMemberContent].users.map(_.id.value))

    // A freshly built activity with first's id replaces the stored one. Issue 99 in the linked
    // issues shows that the new content was written.
    await(repo.update(deleted(1).copy(id = first.id, content = ProjectActivityIssueDeletedContent(IssueId(99), 99))))
    assertEquals(IssueId(99), await(repo.activityOfId(first.id)).content.linkedIssueIds.head)
  }
}
