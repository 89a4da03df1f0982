package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique }
import backlog.domain.model.FullTextSearchService
import backlog.domain.model.customfield.CustomFieldQuery
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.issue._
import backlog.domain.model.licence.{ Licence, LicenceTypeId }
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.domain.model.wiki.{ Wiki, WikiId }
import backlog.module.ConfiguredModule
import com.google.inject.util.Modules
import com.google.inject.{ AbstractModule, Guice, Injector }
import scalikejdbc._

import scala.reflect.ClassTag

/**
 * What the issue, notification and activity tests share: the repositories of the program's injector
 * (and one whose full-text search is a stand-in answering the keywords set in `hits`), and rows of
 * their own in the shared database.
 */
object IssueFixtures {

  TestServers.configuration // opens the connection pools

  val now: ZonedDateTime = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)

  /** Issue ids that the full-text stand-in finds for a keyword. */
  @volatile var hits: Map[String, List[IssueId]] = Map.empty
  /** The order of its custom field sort index (none while empty). */
  @volatile var sortOrder: List[IssueId] = Nil

  object FullText extends FullTextSearchService {
    def customFieldSortIndexName(customFieldId: CustomFieldId): String = s"cf_${customFieldId.value}"
    def hasFieldIndex(spaceId: SpaceId, field: String): Boolean = sortOrder.nonEmpty
    def findIssueIds(spaceId: SpaceId, keyword: String, useAttribute: Boolean): List[IssueId] = hits.getOrElse(keyword, Nil)
    def findIssueIdsAttributeQuery(spaceId: SpaceId, searchQueries: Seq[CustomFieldQuery], reduceIds: Array[IssueId],
      sortFieldName: Option[String]): List[IssueId] = reduceIds.toList
    def findIssueIdsAttributeQuerySort(spaceId: SpaceId, reduceIds: Array[IssueId], sortFieldName: String): List[IssueId] = sortOrder
    def addPageIndex(spaceId: SpaceId, project: Project, wiki: Wiki): Int = throw new UnsupportedOperationException
    def deletePageIndex(wikiId: WikiId): Int = throw new UnsupportedOperationException
    def optimizePageIndex(): Int = throw new UnsupportedOperationException
  }

  /** The program's injector with its full-text search replaced by FullText. */
  lazy val withFullTextStandIn: Injector = Guice.createInjector(Modules.`override`(new ConfiguredModule(TestServers.configuration))
    .`with`(new AbstractModule {
      override def configure(): Unit = bind(classOf[FullTextSearchService]).toInstance(FullText)
    }))

  def instance[A](implicit tag: ClassTag[A]): A = TestServers.instance[A]

  private def insert(statement: SQL[Nothing, NoExtractor]): Int =
    DB.autoCommit { implicit s => statement.updateAndReturnGeneratedKey.apply().toInt }

  /** A project of its own space, with one issue type. */
  case class P(space: Space, id: ProjectId, key: String, issueType: IssueType) {
    def spaceId: SpaceId = space.id
  }

  def project(space: Option[Space] = None): P = {
    val s = space.getOrElse(Space(SpaceId(unique()), s"S${unique()}", "space", None, img = false, None, Language.Japanese,
      "Asia/Tokyo", None, None, None, useNulabAccount = false, None, None, now, None, now))
    val key = s"P${unique()}"
    val id = ProjectId(insert(sql"""INSERT INTO project (space_id, project_key, disabled, name, archived, created, updated)
      VALUES (${s.id.value}, $key, 0, $key, false, $now, $now)"""))
    val typeId = insert(sql"""INSERT INTO issue_type (project_id, name, display_order, color, created, updated)
      VALUES (${id.value}, 'Task', 1, '#7ea800', $now, $now)""")
    P(s, id, key, IssueType(IssueTypeId(typeId), id, "Task", Some(1), "#7ea800", None, now, None, now))
  }

  def user(spaceId: SpaceId, name: String = "user"): User = {
    val login = s"u${unique()}"
    await(instance[UserRepositoryOnDB].add(User(UserId(0), spaceId, login, s"$login@example.com", None, name, Role.Developer,
      None, None, None, None, 0, None, None, now, None, now)))
  }

  def member(p: P, u: User): Unit = DB.autoCommit { implicit s =>
    sql"INSERT INTO project_user (project_id, user_id, created, updated) VALUES (${p.id.value}, ${u.id.value}, $now, $now)".update.apply()
  }

  def category(p: P, name: String, order: Int): Category =
    await(instance[CategoryRepositoryOnDB].add(Category(CategoryId(0), name, p.id, Some(order), None, now, None, now)))

  def version(p: P, name: String, order: Int): Version =
    await(instance[VersionRepositoryOnDB].add(Version(VersionId(0), name, p.id, None, None, None, Some(order), archived = false,
      None, now, None, now)))

  /** A licence of the space, custom fields (attribute) on or off. */
  def licence(spaceId: SpaceId, attribute: Boolean = false): Licence = Licence(spaceId, LicenceTypeId(1), 1, 1, 1, 1, 1, 1, 1, 1, 1,
    remoteAddress = false, 1, wikiAttachment = false, 1, 1, fileSharing = true, subversion = false, subversionExternal = false,
    git = false, 1, 1, 1L, gantt = false, burndown = false, parentChildIssue = true, postIssueByMail = false, nulabAccount = false,
    newUI = false, attribute, 1, None, None, None, None, now, None, 0, 0, None, nulabAppsIntegration = false, None, now, None, now)

  private val keyIds = new java.util.concurrent.atomic.AtomicInteger()

  /** An issue to add: open, normal priority, created and updated by `by` at `now`. */
  def issue(p: P, summary: String, by: User): Issue = Issue(IssueId(0), p.id, IssueKey(p.key, keyIds.incrementAndGet()), p.issueType,
    Nil, summary, "", Status.Open, None, Priority.Normal, Nil, Nil, None, None, None, None, None, None, Nil, Some(by), now,
    Some(by), now)
}
