/*
 * Declares storage for custom-field definitions. Lookups work by id (optionally within a project),
 * by a list of ids, or by project and issue type. It also counts per space and supports writes.
 * Every call takes an implicit IOContext and returns a Future.
 */
package backlog.domain.model.customfield.definition

import scala.concurrent.Future

import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.SpaceId
import backlog.support.IOContext

trait CustomFieldRepository {
  def customFieldOfId(customFieldId: CustomFieldId)(implicit io: IOContext): Future[CustomField]
  /**
   * This overload also takes the ProjectId, which bounds the lookup to one project.
   */
  def customFieldOfId(projectId: ProjectId, customFieldId: CustomFieldId)(implicit io: IOContext): Future[CustomField]
  def allCustomFieldOfIds(ids: Seq[CustomFieldId])(implicit io: IOContext): Future[List[CustomField]]
  def allCustomFieldOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[CustomField]]
  /** The project's fields that apply to the issue type. */
  def allCustomFieldOfProject(projectId: ProjectId, issueTypeId: IssueTypeId)(implicit io: IOContext): Future[List[CustomField]]
  /**
   * Counts for a whole space rather than for one project.
   */
  def countAttributeOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int]
  def add(entity: CustomField)(implicit io: IOContext): Future[CustomField]
  def update(entity: CustomField)(implicit io: IOContext): Future[CustomField]
  def remove(id: CustomFieldId)(implicit io: IOContext): Future[Unit]
  /**
   * Moves the listed fields from oldIssueTypeId to newIssueTypeId, which changes what
   * isApplicableIssueType answers for them afterwards.
   */
  def updateIssueTypeId(attributeIds: Seq[CustomFieldId], oldIssueTypeId: IssueTypeId, newIssueTypeId: IssueTypeId)(implicit io: IOContext): Future[Unit]
}
