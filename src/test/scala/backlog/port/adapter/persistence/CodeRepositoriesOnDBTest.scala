/*
 * Checks the database repositories for a project's Git and Subversion repositories, its Git and
 * Subversion settings, and Git revisions. git and svn add a repository with id 0 and return the
 * stored copy, which is what the assertions compare against. Rows are spread over one project and
 * an unrelated one. The assertions require finders to stay within their project, their space and
 * their repository type. Revision lookups are checked for newest-first order within a single
 * repository.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.git._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.domain.model.subversion._
import backlog.port.adapter.persistence.mysql.{ ProjectDao, RevisionDao }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

/** Git and Subversion repositories of projects, their settings and revisions. */
class CodeRepositoriesOnDBTest {

  private val gits = TestServers.instance[GitRepositoryRepositoryOnDB]
  private val svns = TestServers.instance[SubversionRepositoryRepositoryOnDB]
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  private val user = Some(UserId(1))
  private def git(project: ProjectId, name: String, order: Int) =
    await(gits.add(GitRepository(GitRepositoryId(0), project, name, Some("d"), None, order, user, now, user, now)))
  private def svn(project: ProjectId, name: String) =
    await(svns.add(SubversionRepository(SubversionRepositoryId(0), project, name, None, Some("http://127.0.0.1/hook"), 0, user, now, user, now)))

  @Test def gitRepositoriesAreFoundByIdOrNameWithinTheirProjectAndType(): Unit = {
    val space = SpaceId(unique())
    // A real project row in space is needed so that allRepositoriesOfSpace can link the
    // repositories to that space.
    val project = ProjectId(ProjectDao.create(space.value, s"G${unique()}", 0, "p", None, false, None, None, None, None,
      None, None, None, None, None, now, None, now).id)
    val other = ProjectId(unique())
    // Inserted as b(2), a(1), c(1), so the expected order differs from insertion order.
    val Seq(b, a, c) = Seq(("b", 2), ("a", 1), ("c", 1)).map { case (n, o) => git(project, n, o) }
    // No id is 0, so the string "0" must still be matched as a name.
    val numbered = git(project, "0", 3)
    // A Subversion repository that shares the name b must survive removeOfProject.
    val sameName = svn(project, "b")
    // The same name in another project, which no lookup on project may return.
    git(other, "b", 0)

    // Sorted by display order: a and c at 1, then b at 2, then "0" at 3. The other project's b is
    // absent.
    assertEquals(List(a, c, b, numbered), await(gits.allRepositoriesOfProject(project)))
    // A numeric string that equals a's id finds a by id.
    assertEquals(a, await(gits.repositoryOfIdOrName(project, a.id.value.toString)))
    assertEquals(b, await(gits.repositoryOfIdOrName(project, "b")))
    assertEquals(numbered, await(gits.repositoryOfIdOrName(project, "0")))
    assertTrue(missing(gits.repositoryOfId(other, a.id)))
    assertEquals(List(a, c, b, numbered), await(gits.allRepositoriesOfSpace(space)))

    // Counts only this project's four Git repositories; the Subversion one and the other project's
    // Git repository stay.
    assertEquals(4, await(gits.removeOfProject(project)))
    assertEquals((Nil, sameName), (await(gits.allRepositoriesOfProject(project)), await(svns.repositoryOfName(project, "b"))))
  }

  @Test def subversionRepositoryIsUpdatedAndRemoved(): Unit = {
    val project = ProjectId(unique())
    val repo = svn(project, "trunk")
    val renamed = repo.copy(name = "main", description = Some("moved"))
    await(svns.update(renamed))
    assertEquals(renamed, await(svns.repositoryOfName(project, "main")))
    assertTrue(missing(svns.repositoryOfName(project, "trunk")))
    await(svns.remove(renamed))
    assertTrue(Try(await(svns.repositoryOfName(project, "main"))).isFailure)
  }

  @Test def settingsAreKeptPerProject(): Unit = {
    val (project, other) = (ProjectId(unique()), ProjectId(unique()))
    val settings = TestServers.instance[GitSettingRepositoryOnDB]
    val git = await(settings.add(GitSetting(GitId(0), project, GitType.Enabled, false, user, now, user, now)))
    await(settings.update(git.copy(commitIssueUpdate = true)))
    assertEquals(Some(git.copy(commitIssueUpdate = true)), await(settings.optOfProject(project)))
    // allGitSettingOfProject takes several projects and returns settings only for those that have
    // one, here just project.
    assertEquals((None, List(git.id)), (await(settings.optOfProject(other)), await(settings.allGitSettingOfProject(Seq(project, other))).map(_.id)))

    val svnSettings = TestServers.instance[SubversionSettingRepositoryOnDB]
    val svn = await(svnSettings.add(SubversionSetting(SubversionId(0), project, SubversionType.External, Some("http://127.0.0.1/svn"),
      Some("u"), Some("pw"), true, user, now, user, now)))
    // The update changes both the type and the URL, and both must be stored.
    await(svnSettings.update(svn.copy(subversionType = SubversionType.Internal, url = None)))
    assertEquals(Some(svn.copy(subversionType = SubversionType.Internal, url = None)), await(svnSettings.optOfProject(project)))
    assertEquals(None, await(svnSettings.optOfProject(other)))
  }

  @Test def latestRevisionsComeNewestFirstPerRepository(): Unit = {
    val (repo, other) = (unique(), unique())
    def revision(r: Int, name: String, minutesAgo: Int) = {
      val at = now.minusMinutes(minutesAgo)
      RevisionDao.create(r, name, Some(s"commit $name"), Some("dev"), None, None, at, None, at, None, at).id
    }
    // r1 is the oldest at 3 minutes ago and r3 the newest at 1 minute ago.
    val Seq(r1, r2, r3) = Seq(("r1", 3), ("r2", 2), ("r3", 1)).map { case (n, m) => revision(repo, n, m) }
    // A newer revision in another repository must not count as the latest of repo.
    revision(other, "x", 0)
    assertEquals(Some(RevisionId(r3)), await(TestServers.instance[RevisionRepositoryOnDB].optLatestRevision(GitRepositoryId(repo))).map(_.id))
    // The limit of 2 keeps the two newest, r3 then r2.
    assertEquals(List(r3, r2), await(TestServers.instance[RevisionRepositoryOnDB].latestRevisions(GitRepositoryId(repo), 2)).map(_.id.value))
    // A repository with no revisions gives None rather than failing.
    assertEquals(None, await(TestServers.instance[RevisionRepositoryOnDB].optLatestRevision(GitRepositoryId(unique()))))
  }
}
