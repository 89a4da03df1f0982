/*
 * Renders project-related domain objects as Play JSON objects for the user described by an
 * implicit UserContext. Each writer implements WritesWithContext, so callers must have a
 * UserContext in implicit scope when serializing. That context supplies the space and
 * configuration used to pick a project's text formatting rule, and the messages that give
 * localized names for resolutions, priorities and statuses. Absent display orders are written as
 * -1, and timestamps go through DateFormat.toIso8601Format.
 */
package backlog.infrastructure.json

import play.api.libs.json.{ Json, Writes }

import backlog.application.api.project.UserRecentProjectJson
import backlog.application.api.sharedfile.SharedFileJson
import backlog.domain.model.UserContext
import backlog.domain.model.project.{ Category, IssueType, Priority, Project, Resolution, Status, Version }
import DefaultSpaceWrites._
import JsonConverter._

object DefaultProjectWrites {

  implicit object ProjectWrites extends WritesWithContext[Project] {
    override def writes(o: Project)(implicit ctx: UserContext) = {
      // The rule is resolved against the current space and configuration, not read straight from
      // the project, and only its key reaches the JSON.
      val textFormattingRule = o.resolveTextFormattingRule(ctx.space, ctx.configuration).key
      // A project with no display order is emitted as -1, so clients always receive a number; for
      // example, None becomes -1 and Some(3) stays 3.
      val displayOrder       = o.displayOrder.getOrElse(-1)

      Json.obj(
        "id"                                -> o.id.value,
        "projectKey"                        -> o.projectKey,
        "name"                              -> o.name,
        "chartEnabled"                      -> o.useBurndown,
        "subtaskingEnabled"                 -> o.useParentChildIssue,
        "projectLeaderCanEditProjectLeader" -> o.projectLeaderCanEditProjectLeader,
        "useWikiTreeView"                   -> o.useWikiTreeView,
        "textFormattingRule"                -> textFormattingRule,
        "archived"                          -> o.archived,
        "displayOrder"                      -> displayOrder
      )
    }
  }

  /**
   * Only the id comes from the resolution itself; the name is looked up through ctx.messages, so
   * the same resolution may serialize differently per context.
   */
  implicit object ResolutionWrites extends WritesWithContext[Resolution] {
    override def writes(o: Resolution)(implicit ctx: UserContext) = Json.obj(
      "id"   -> o.id,
      "name" -> ctx.messages.resolutionName(o)
    )
  }

  implicit object PriorityWrites extends WritesWithContext[Priority] {
    override def writes(o: Priority)(implicit ctx: UserContext) = Json.obj(
      "id"   -> o.id,
      "name" -> ctx.messages.priorityName(o)
    )
  }

  implicit object StatusWrites extends WritesWithContext[Status] {
    override def writes(o: Status)(implicit ctx: UserContext) = Json.obj(
      "id"   -> o.id,
      "name" -> ctx.messages.statusName(o)
    )
  }

  implicit object CategoryWrites extends WritesWithContext[Category] {
    override def writes(o: Category)(implicit ctx: UserContext) = {
      // Same -1 fallback as projects, applied to categories without an explicit order.
      val displayOrder = o.displayOrder.getOrElse(-1)

      Json.obj(
        "id"           -> o.id.value,
        "name"         -> o.name,
        "displayOrder" -> displayOrder
      )
    }
  }

  implicit object IssueTypeWrites extends WritesWithContext[IssueType] {
    override def writes(o: IssueType)(implicit ctx: UserContext) = {
      val displayOrder = o.displayOrder.getOrElse(-1)

      Json.obj(
        "id"           -> o.id.value,
        "projectId"    -> o.projectId.value,
        "name"         -> o.name,
        "color"        -> o.color,
        "displayOrder" -> displayOrder
      )
    }
  }

  implicit object VersionWrites extends WritesWithContext[Version] {
    override def writes(o: Version)(implicit ctx: UserContext) = {
      val displayOrder = o.displayOrder.getOrElse(-1)

      Json.obj(
        "id"             -> o.id.value,
        "projectId"      -> o.projectId.value,
        "name"           -> o.name,
        "description"    -> o.description,
        "startDate"      -> o.startDate.map(DateFormat.toIso8601Format),
        "releaseDueDate" -> o.releaseDueDate.map(DateFormat.toIso8601Format),
        "archived"       -> o.archived,
        "displayOrder"   -> displayOrder
      )
    }
  }

  implicit object SharedFileWrites extends WritesWithContext[SharedFileJson] {
    override def writes(o: SharedFileJson)(implicit ctx: UserContext) = Json.obj(
      "id"          -> o.sharedFile.id.value,
      "type"        -> o.sharedFile.typeId.name,
      "dir"         -> o.sharedFile.dir,
      "name"        -> o.sharedFile.name,
      "size"        -> o.sharedFile.size,
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created"     -> DateFormat.toIso8601Format(o.sharedFile.created),
      "updatedUser" -> Json.toJsFieldJsValueWrapper(o.updatedUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "updated"     -> DateFormat.toIso8601Format(o.sharedFile.updated)
    )
  }

  implicit object UserRecentProjectWrites extends WritesWithContext[UserRecentProjectJson] {
    override def writes(o: UserRecentProjectJson)(implicit ctx: UserContext) = Json.obj(
      "project" -> o.project,
      "updated" -> DateFormat.toIso8601Format(o.userRecentProject.updated)
    )
  }
}
