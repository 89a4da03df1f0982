/*
 * Builds a ProjectActivityIssueCreatedContent from the JSON payload of an issue-created activity.
 * The id, key_id, summary and description keys are required and read with as, which throws a
 * JsResultException when a key is missing or has the wrong type. Every other field is optional or
 * a list, so absent data becomes None or an empty list instead of failing. Nested objects and
 * array elements go to the matching snapshot readers, and the results are passed by name to the
 * content constructor.
 */
package backlog.port.adapter.persistence.json

import java.time.LocalDate

import backlog.domain.model.activity.ProjectActivityIssueCreatedContent
import play.api.libs.json._
import backlog.domain.model.issue.IssueId

object ProjectActivityIssueCreatedContentJson {

  def read(json: JsValue): ProjectActivityIssueCreatedContent = {
    // The integer under "id" is wrapped as the IssueId when the content is built below.
    val id = (json \ "id").as[Int]
    val keyId = (json \ "key_id").as[Int]
    val summary = (json \ "summary").as[String]
    val description = (json \ "description").as[String]
    // A value that is present but is not a JSON object yields None, just like a missing key.
    val issueType = (json \ "issueType").asOpt[JsObject].map(IssueTypeSnapshotJson.read)
    // flatMap is used because ResolutionJson.read returns an Option, so an object it rejects also
    // ends up as None.
    val resolution = (json \ "resolution").asOpt[JsObject].flatMap(ResolutionJson.read)
    val priority = (json \ "priority").asOpt[JsObject].map(PriorityJson.read)
    val status = (json \ "status").asOpt[JsObject].map(StatusJson.read)
    val assignee = (json \ "assignee").asOpt[JsObject].map(UserSnapshotJson.read)
    // A missing or non-array key defaults to Nil, so the result is an empty list rather than an
    // error.
    val category =
      (json \ "category").asOpt[JsArray].map(_.value).getOrElse(Nil).map(CategorySnapshotJson.read)
    val versions =
      (json \ "versions").asOpt[JsArray].map(_.value).getOrElse(Nil).map(VersionSnapshotJson.read)
    // Milestone entries use the same reader as versions.
    val milestone =
      (json \ "milestone").asOpt[JsArray].map(_.value).getOrElse(Nil).map(VersionSnapshotJson.read)
    // A date or number that fails to parse becomes None instead of throwing.
    val startDate = (json \ "startDate").asOpt[LocalDate]
    val dueDate = (json \ "dueDate").asOpt[LocalDate]
    val estimatedHours = (json \ "estimatedHours").asOpt[Float]
    val actualHours = (json \ "actualHours").asOpt[Float]
    val parentIssueId = (json \ "parentIssueId").asOpt[Int].map(IssueId(_))
    val customFields =
      (json \ "customFields").asOpt[JsArray].map(_.value).getOrElse(Nil).map(CustomFieldValueSnapshotJson.read)
    val attachments =
      (json \ "attachments").asOpt[JsArray].map(_.value).getOrElse(Nil).map(AttachmentSnapshotJson.read)

    ProjectActivityIssueCreatedContent(
      issueId = IssueId(id),
      keyId = keyId,
      summary = summary,
      description = description,
      issueType = issueType,
      resolution = resolution,
      priority = priority,
      status = status,
      assignee = assignee,
      category = category,
      versions = versions,
      milestone = milestone,
      startDate = startDate,
      dueDate = dueDate,
      estimatedHours = estimatedHours,
      actualHours = actualHours,
      parentIssueId = parentIssueId,
      customFields = customFields,
      attachments = attachments
    )
  }

}
