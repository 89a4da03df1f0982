package backlog.port.adapter

import java.net.{ HttpURLConnection, URL }
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64

import backlog.TestServers
import backlog.domain.model.licence.Licence
import backlog.domain.model.project.{ Project, ProjectId }
import backlog.domain.model.space._
import backlog.port.adapter.persistence.IssueFixtures
import backlog.port.adapter.webdav.WebdavHostMap
import backlog.support.PackageSupport

/**
 * Values the clients of outside servers are called with (nothing is stored), and the WebDAV host's
 * project API called directly for what the clients never ask (`POST /api/git/create/KEY`).
 */
object ClientFixtures {

  val now: ZonedDateTime = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)

  val space = Space(SpaceId(1), "demo", "Demo", None, false, None, Language.English, "UTC", None, None, None, true, None,
    None, now, None, now)

  val user = User(UserId(2), space.id, "user2", "user2@example.test", None, "User 2", Role.Admin, None, None, None, None, 0,
    None, None, now, None, now)

  /** A project whose key no other test run has used. */
  def project(): Project = Project(ProjectId(3), space.id, s"P${TestServers.unique()}", 0, "Project", None, false, false,
    false, false, false, None, None, None, None, now, None, now)

  /** A licence of the space without a licence key (not packaged). */
  def licence(): Licence = IssueFixtures.licence(space.id)

  /** The HTTP status of `POST /api/{service}/{action}/{key}` on the space's WebDAV host. */
  def apiPost(service: String, action: String, key: String): Int = {
    val host = TestServers.instance[WebdavHostMap].get(space.spaceKey).get
    val c = new URL(s"http://${host.host}:${host.port}/api/$service/$action/$key").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod("POST")
    val credentials = s"${user.userId}:${PackageSupport.INTERNAL_MASTER_PASSWORD}"
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(credentials.getBytes("UTF-8")))
    try c.getResponseCode finally c.disconnect()
  }
}
