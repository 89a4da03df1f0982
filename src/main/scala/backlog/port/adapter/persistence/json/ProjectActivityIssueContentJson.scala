/*
 * Builds a ProjectActivityIssueContent domain object from a Play JSON value. The id, key_id,
 * summary and description keys are read with as, so a missing or mistyped one throws. Every other
 * key is read with asOpt, so a missing or wrongly typed value becomes None or an empty list.
 * Nested objects and array elements are handed to the matching *Json reader, one call per element.
 */
package backlog.port.adapter.persistence.json

import org.joda.time.LocalDate

import backlog.domain.model.activity.ProjectActivityIssueContent
import backlog.domain.model.issue.IssueId

import play.api.libs.json.JsArray
import play.api.libs.json.JsObject
import play.api.libs.json.JsValue

object ProjectActivityIssueContentJson {
  def read(json: JsValue): ProjectActivityIssueContent =
    // Keys mix snake_case (key_id, shared_files) with camelCase, so each literal must match the
    // stored documents exactly.
    new ProjectActivityIssueContent(
      id          = IssueId((json \ "id").as[Int]),
      keyId       = (json \ "key_id").as[Int],
      summary     = (json \ "summary").as[String],
      description = (json \ "description").as[String],
      issueType = (json \ "issueType").asOpt[JsObject].map { json =>
        IssueTypeSnapshotJson.read(json)
      },
      resolution = (json \ "resolution").asOpt[JsObject].flatMap { json => ResolutionJson.read(json) },
      priority = (json \ "priority").asOpt[JsObject].map { json =>
        // The resolution reader above already returns an Option and is flattened. This priority
        // result is wrapped in Some whenever the key holds an object.
        PriorityJson.read(json)
      },
      status = (json \ "status").asOpt[JsObject].map { json =>
        StatusJson.read(json)
      },
      assignee = (json \ "assignee").asOpt[JsObject].map { json =>
        UserSnapshotJson.read(json)
      },
      category = (json \ "category").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        // A missing or non-array category key gives an empty list. An array of two objects gives
        // two snapshots, in order.
        CategorySnapshotJson.read(json)
      },
      versions = (json \ "versions").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        VersionSnapshotJson.read(json)
      },
      milestone = (json \ "milestone").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        // Milestones reuse the version reader, so both lists hold the same snapshot type.
        VersionSnapshotJson.read(json)
      },
      startDate = (json \ "startDate").asOpt[LocalDate],
      dueDate   = (json \ "dueDate").asOpt[LocalDate],
      estimatedHours = (json \ "estimatedHours").asOpt[Float],
      actualHours    = (json \ "actualHours").asOpt[Float],
      parentIssueId = (json \ "parentIssueId").asOpt[Int].map { x =>
        // A parent id stored as a string such as "12" reads as None rather than failing.
        IssueId(x)
      },
      customFields = (json \ "customFields").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        CustomFieldValueSnapshotJson.read(json)
      },
      comment = (json \ "comment").asOpt[JsObject].map { json =>
        CommentSnapshotJson.read(json)
      },
      changes = (json \ "changes").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        ChangeJson.read(json)
      },
      attachments = (json \ "attachments").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        AttachmentSnapshotJson.read(json)
      },
      sharedFiles = (json \ "shared_files").asOpt[JsArray].map(_.value).getOrElse(Nil).map { json =>
        // Unlike the array fields above, diff is a plain optional string.
        SharedFileSnapshotJson.read(json)
      },
      diff = (json \ "diff").asOpt[String]
    )
}
