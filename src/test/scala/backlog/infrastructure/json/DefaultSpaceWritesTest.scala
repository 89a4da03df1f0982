/*
 * Checks the space writer and how much of a user each kind of viewer sees. The same guest-reporter
 * member is written through `seen` under different contexts: admin, the member itself, a project
 * leader and a plain developer. Hidden fields stay as null keys.
 */
package backlog.infrastructure.json

import backlog.domain.model.space.Role
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultSpaceWrites._
import JsonFixture._

class DefaultSpaceWritesTest {

  @Test
  def spaceIsWrittenWithUtcDatesAndTheResolvedRule(): Unit = {
    // The report send time 9:05 is written as `09:05:00`, and dates as UTC instants.
    assertEquals(Json.obj("spaceKey" -> "demo", "name" -> "Demo", "ownerId" -> 1, "lang" -> "ja",
      "timezone" -> "Asia/Tokyo", "reportSendTime" -> "09:05:00", "textFormattingRule" -> "markdown",
      "created" -> atText, "updated" -> atText), write(space)(SpaceWrites, ctx()))
  }

  /**
   * A guest reporter (roleType 5) with a nulab account, so every user field has a value.
   */
  private val member = user(5, Role.GuestReporter, nulabId = Some("nid5"))
  /**
   * The viewer in the context passed here decides which fields are shown.
   */
  private def seen(c: backlog.domain.model.UserContext) = write(member)(UserWrites, c)

  @Test
  def adminAndSelfSeeEveryUserField(): Unit = {
    // Full view: the nulab account shows nulabId, name `N5` and uniqueId `u5`, all derived from
    // the fixture's `user` helper.
    val all = Json.obj("id" -> 5, "userId" -> "user5", "name" -> "User 5", "roleType" -> 5, "lang" -> "en",
      "mailAddress" -> "user5@example.test",
      "nulabAccount" -> Json.obj("nulabId" -> "nid5", "name" -> "N5", "uniqueId" -> "u5"))
    assertEquals(all, seen(ctx()))
    assertEquals(all, seen(ctx(member)))
  }

  @Test
  def projectLeadersLoseUserIdAndOthersAlsoMailAddress(): Unit = {
    // A reporter who is project leader loses `userId` but still sees the mail address.
    val leader = seen(ctx(user(6, Role.Reporter), projectLeader = true))
    assertEquals((JsNull, "user5@example.test"), ((leader \ "userId").get, (leader \ "mailAddress").s))
    val other = seen(ctx(user(6, Role.Developer)))
    // A plain developer also loses the mail address, but keeps the name.
    assertEquals((JsNull, JsNull, "User 5"), ((other \ "userId").get, (other \ "mailAddress").get, (other \ "name").s))
    // Seven keys, the same count as the full view, so hidden fields are written as null, not
    // removed.
    assertEquals(7, other.as[JsObject].keys.size)
  }
}
