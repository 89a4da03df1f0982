/*
 * Holds the fixtures shared by the JSON writer tests: a space, users, a project with its parts, an
 * issue with an attachment, a shared file and a star, and an issue-update activity. `ctx` builds
 * the `UserContext` every writer needs, from the space, a viewer, the loaded configuration, a base
 * URL and the messages. `write` resolves a writer and a context implicitly and calls the
 * converter. `Lookup` shortens reading strings and ints from lookup results.
 */
package backlog.infrastructure.json

import java.time.{ LocalDate, LocalTime, ZoneId, ZonedDateTime }

import backlog.application.api.issue.IssueJson
import backlog.application.api.sharedfile.SharedFileJson
import backlog.application.api.star.StarJson
import backlog.domain.model.{ Messages, UserContext }
import backlog.domain.model.activity._
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.customfield.definition.{ CustomFieldId, InputTextField, TextCustomFieldProperty }
import backlog.domain.model.customfield.value.InputTextValue
import backlog.domain.model.issue._
import backlog.domain.model.nulabaccount.{ NulabAccount, NulabAccountId }
import backlog.domain.model.project._
import backlog.domain.model.sharedfile.{ SharedFile, SharedFileId, SharedFileType }
import backlog.domain.model.space._
import backlog.domain.model.star.{ Star, StarId }
import play.api.libs.json.{ JsLookupResult, JsValue }

/** Entities the writer tests share; `at` is 18:04:05 in Tokyo, written as `atText` in UTC. */
object JsonFixture {

  val at: ZonedDateTime = ZonedDateTime.of(2024, 3, 5, 18, 4, 5, 0, ZoneId.of("Asia/Tokyo"))
  val atText = "2024-03-05T09:04:05Z"

  /**
   * Lazy, so the configuration is only loaded when a context is first built.
   */
  lazy val configuration: BacklogConfiguration = BacklogConfiguration.load()

  /**
   * Space key `demo` in the Tokyo zone, with a report send time of 9:05.
   */
  val space = Space(SpaceId(1), "demo", "Demo", Some(UserId(1)), false, None, Language.Japanese, "Asia/Tokyo",
    None, Some(LocalTime.of(9, 5)), None, false, None, None, at, None, at)

  /**
   * Only these four message keys exist. A lookup for any other key, such as
   * `lbl.changelog.assigner`, shows up in the written JSON as the key itself.
   */
  val messages = Messages(Map("status.2" -> "処理中", "pullRequest.status.1" -> "Open", "pullRequest.status.3" -> "Merged",
    "lbl.changelog.status" -> "Status"))

  def user(id: Int, role: Role = Role.Developer, nulabId: Option[String] = None): User =
    User(UserId(id), SpaceId(1), s"user$id", s"user$id@example.test", None, s"User $id", role, None,
      Some(Language.English), None, None, 0,
      nulabId.map(n => NulabAccount(NulabAccountId(id), SpaceId(1), UserId(id), true, n, None, Some(s"u$id"), None,
        Some(s"N$id"), None, true, None, at, None, at)),
      None, at, None, at)

  def ctx(viewer: User = user(1, Role.Admin), projectLeader: Boolean = false): UserContext =
    UserContext(space, viewer, configuration, "https://demo.localhost", messages, projectLeader)

  /**
   * Project 10 with key `DEMO` and no display order, formatting rule or settings, so writers fall
   * back to their defaults.
   */
  val project = Project(ProjectId(10), SpaceId(1), "DEMO", 0, "Demo project", None, false, false, true, false, true,
    None, None, None, None, at, None, at)

  val issueType = IssueType(IssueTypeId(4), project.id, "Bug", Some(1), "#990000", None, at, None, at)
  val version = Version(VersionId(6), "1.0", project.id, Some("first"), Some(LocalDate.of(2024, 3, 1)), None, None,
    false, None, at, None, at)

  val textField = InputTextField(CustomFieldId(20), project.id, Nil, false, "Browser", "", Some(1),
    TextCustomFieldProperty(), None, at, None, at)

  /**
   * Issue `DEMO-3` with estimated hours 1.125 and actual hours 0.1 as floats, parent issue 29, and
   * one text custom field value `Firefox`.
   */
  val issue = Issue(IssueId(30), project.id, IssueKey("DEMO", 3), issueType,
    List(Category(CategoryId(5), "UI", project.id, None, None, at, None, at)), "Crash", "On start", Status.InProgress,
    None, Priority.Normal, List(version), Nil, Some(user(2)), Some(LocalDate.of(2024, 3, 1)), None, Some(1.125f),
    Some(0.1f), Some(IssueId(29)), List(InputTextValue(textField, Some("Firefox"), None, Some(at))), Some(user(2)), at,
    None, at)

  val attachment = Attachment(AttachmentId(40), issue.id, "log.txt", 12, Some(user(2)), at, None, at)

  /**
   * Star 50 on `DEMO-3`, presented by the given user, with comment `nice`.
   */
  def star(presenter: User) = StarJson(
    Star(StarId(50), Some(UserId(2)), Some(presenter.id), Some(project.id), "https://demo.localhost/view/DEMO-3",
      "DEMO-3 Crash", Some("nice"), None, at, None, at), Some(presenter))

  /**
   * A 2048-byte file at `/docs/spec.pdf`, created by user 2 with no updater.
   */
  val sharedFile = SharedFileJson(SharedFile(SharedFileId(60), project.id, "/docs/", "spec.pdf", Some(2048L),
    SharedFileType.File, None, at, None, at), Some(user(2)), None)

  val issueJson = IssueJson(issue, List(attachment), List(sharedFile), List(star(user(3))))

  /** An issue update as an activity keeps it: comment, two changes, one attachment, one shared file. */
  val issueContent = ProjectActivityIssueContent(issue.id, 3, "Crash", "On start",
    Some(IssueTypeSnapshot(issueType.id, project.id, "Bug", None, "#990000")), None, Some(Priority.High),
    Some(Status.InProgress), Some(UserSnapshot(UserId(2), "user2", "User 2", Role.Developer, None)), Nil,
    List(VersionSnapshot(version.id, project.id, "1.0", None, Some(LocalDate.of(2024, 3, 1)), None, Some(2), None)), Nil,
    Some(new org.joda.time.LocalDate(2024, 3, 1)), None, Some(2.5f), None, None, Nil,
    Some(CommentSnapshot(CommentId(70), "Fixed?")),
    List(Change("status", "2", "1", "standard"), Change("assigner", "User 2", "", "standard")),
    List(AttachmentSnapshot(attachment.id, "log.txt", 12)), List(SharedFileSnapshot(SharedFileId(60), "/docs/", "spec.pdf", 2048L)),
    None)

  /**
   * The writer and the context are found implicitly, so each test sets the viewer just by choosing
   * its implicit `ctx`.
   */
  def write[A](a: A)(implicit w: WritesWithContext[A], c: UserContext): JsValue = JsonConverter.toJsonWithContext(a)

  /**
   * `s` and `i` use `as`, which throws a JsResultException when the path is missing or holds
   * another JSON type.
   */
  implicit class Lookup(val js: JsLookupResult) extends AnyVal {
    def s: String = js.as[String]
    def i: Int = js.as[Int]
  }
}
