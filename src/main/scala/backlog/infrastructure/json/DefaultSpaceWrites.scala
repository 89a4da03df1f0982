/*
 * Turns space-level domain objects into Play JSON objects. Most writers take the caller's
 * UserContext, so the output can depend on who is asking and how the space is configured. The
 * objects are implicit, so Json.obj picks up RoleWrites and LanguageWrites when a field holds
 * those types.
 */
package backlog.infrastructure.json

import java.time.format.DateTimeFormatter

import play.api.libs.json._
import backlog.domain.model.UserContext
import backlog.domain.model.space._
import backlog.infrastructure.json.JsonConverter._

object DefaultSpaceWrites {

  implicit object SpaceWrites extends WritesWithContext[Space] {

    /**
     * The pattern gives 24-hour time with seconds, so 9:05 pm becomes "21:05:00".
     */
    val reportSendTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    override def writes(o: Space)(implicit ctx: UserContext): JsObject = {
      // The formatting rule is resolved against the caller's configuration, and only its key is
      // written out.
      val textFormattingRule = o.resolveTextFormattingRule(ctx.configuration).key
      Json.obj(
        "spaceKey" -> o.spaceKey,
        "name" -> o.name,
        "ownerId" -> o.ownerId.map(_.value),
        "lang" -> o.lang,
        "timezone" -> o.timezone,
        "reportSendTime" -> o.reportSendTime.map(_.format(reportSendTimeFormatter)),
        "textFormattingRule" -> textFormattingRule,
        "created" -> DateFormat.toIso8601Format(o.created),
        "updated" -> DateFormat.toIso8601Format(o.updated)
      )
    }

  }

  /**
   * Each role maps to a fixed number, from Admin as 1 to GuestViewer as 6. A Role not matched here
   * throws a MatchError at runtime.
   */
  implicit object RoleWrites extends Writes[Role] {
    override def writes(o: Role): JsValue = o match {
      case Role.Admin => JsNumber(1)
      case Role.Developer => JsNumber(2)
      case Role.Reporter => JsNumber(3)
      case Role.Viewer => JsNumber(4)
      case Role.GuestReporter => JsNumber(5)
      case Role.GuestViewer => JsNumber(6)
    }
  }

  implicit object LanguageWrites extends Writes[Language] {
    override def writes(o: Language): JsValue = JsString(o.value)
  }

  implicit object UserWrites extends WritesWithContext[User] {
    override def writes(o: User)(implicit ctx: UserContext): JsValue = {
      // There are three visibility tiers. An admin, or a user viewing their own record, gets
      // everything. A project leader loses userId, and everyone else also loses mailAddress.
      // Hidden keys stay present as JsNull, so every caller sees the same shape. In every tier,
      // nulabAccount uses NulabAccountWrites through OptionWrites, so an empty account is written
      // as null.
      if (ctx.user.role == Role.Admin || o.id == ctx.user.id) {
        // 自分自身のユーザー情報、あるいは管理者の場合はすべての情報を参照できる
        Json.obj(
          "id" -> o.id.value,
          "userId" -> o.userId,
          "name" -> o.name,
          "roleType" -> o.role,
          "lang" -> o.lang,
          "mailAddress" -> o.mailAddress,
          "nulabAccount" -> Json.toJsFieldJsValueWrapper(o.nulabAccount)(Writes.OptionWrites(DefaultNulabAccountWrites.NulabAccountWrites))
        )
      } else if (ctx.hasProjectLeaderRole) {
        // プロジェクトリーダーの場合はユーザーIDのみ参照不可
        Json.obj(
          "id" -> o.id.value,
          "userId" -> JsNull,
          "name" -> o.name,
          "roleType" -> o.role,
          "lang" -> o.lang,
          "mailAddress" -> o.mailAddress,
          "nulabAccount" -> Json.toJsFieldJsValueWrapper(o.nulabAccount)(Writes.OptionWrites(DefaultNulabAccountWrites.NulabAccountWrites))
        )
      } else {
        // 他はユーザーIDとメールアドレスを参照できない
        Json.obj(
          "id" -> o.id.value,
          "userId" -> JsNull,
          "name" -> o.name,
          "roleType" -> o.role,
          "lang" -> o.lang,
          "mailAddress" -> JsNull,
          "nulabAccount" -> Json.toJsFieldJsValueWrapper(o.nulabAccount)(Writes.OptionWrites(DefaultNulabAccountWrites.NulabAccountWrites))
        )
      }
    }
  }

  /**
   * The profile's userId is written as "id", and its urlList is written under the "web" key.
   */
  implicit object UserProfileWrites extends WritesWithContext[UserProfile] {
    override def writes(o: UserProfile)(implicit ctx: UserContext): JsValue = Json.obj(
      "id" -> o.userId.value,
      "sex" -> o.sex,
      "location" -> o.location,
      "biography" -> o.biography,
      "web" -> o.urlList
    )
  }

  implicit object SpaceNotificationWrites extends WritesWithContext[SpaceNotification] {
    override def writes(o: SpaceNotification)(implicit ctx: UserContext): JsValue = Json.obj(
      "content" -> o.content,
      "updated" -> DateFormat.toIso8601Format(o.updated)
    )
  }

  /**
   * This is sent when there is no notification. It has the same keys as SpaceNotificationWrites,
   * with empty content and a null updated time.
   */
  val EmptySpaceInformationJson = Json.obj(
    "content" -> "",
    "updated" -> JsNull
  )

  /**
   * Each storage category of one project is written under its own key, next to the project's
   * numeric id.
   */
  implicit object ProjectDiskUsageWrites extends WritesWithContext[ProjectDiskUsage] {
    override def writes(o: ProjectDiskUsage)(implicit ctx: UserContext): JsObject = Json.obj(
      "projectId" -> o.projectId.value,
      "issue" -> o.issue,
      "wiki" -> o.wiki,
      "file" -> o.file,
      "subversion" -> o.subversion,
      "git" -> o.git,
      "pullRequest" -> o.pullRequest
    )
  }

  /**
   * These are space-wide totals with the same category keys as a project, plus the overall
   * capacity and the per-project details.
   */
  implicit object SpaceDiskUsageWrites extends WritesWithContext[SpaceDiskUsage] {
    override def writes(o: SpaceDiskUsage)(implicit ctx: UserContext): JsObject = Json.obj(
      "capacity" -> o.capacity,
      "issue" -> o.issue,
      "wiki" -> o.wiki,
      "file" -> o.file,
      "subversion" -> o.subversion,
      "git" -> o.git,
      "pullRequest" -> o.pullRequest,
      "details" -> o.details
    )
  }

}
