/*
 * Loads and stores custom fields as attribute rows plus their attribute–issue-type link rows,
 * turning them into domain objects through AttributeRecord in both directions. Each method wraps
 * its blocking DAO calls in a Future run on the contexts.dbOperations execution context, so
 * callers never block. Reads fetch the attribute row first, then its issue-type links by attribute
 * id. Writes split an entity into both record kinds before storing them.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.customfield.definition.{CustomField, CustomFieldId, CustomFieldRepository}
import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.SpaceId
import backlog.port.adapter.persistence.mysql.{AttributeDao, AttributeIssueTypeDao}
import backlog.port.adapter.persistence.record.AttributeRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class CustomFieldRepositoryOnDB @Inject()(contexts: Contexts) extends CustomFieldRepository {

  override def customFieldOfId(customFieldId: CustomFieldId)
                              (implicit io: IOContext): Future[CustomField] = Future {
    // A missing row throws inside the Future body, so the caller sees a failed Future rather than
    // an exception at the call site.
    val attr = AttributeDao.find(customFieldId.value).getOrElse {
      throw new NoSuchElementException(s"No such CustomField. (customFieldId:$customFieldId)")
    }
    val issueTypes = AttributeIssueTypeDao.findByAttributeId(attr.id, io)
    AttributeRecord.toCustomField(attr, issueTypes)
  }(contexts.dbOperations)

  override def customFieldOfId(projectId: ProjectId, customFieldId: CustomFieldId)
                              (implicit io: IOContext): Future[CustomField] = Future {
    // The lookup is scoped by project too, so an id that exists under another project fails here
    // just as an unknown id does.
    val attr = AttributeDao.find(projectId.value, customFieldId.value).getOrElse {
      throw new NoSuchElementException(s"No such CustomField. (projectId:$projectId, customFieldId:$customFieldId)")
    }
    val issueTypes = AttributeIssueTypeDao.findByAttributeId(attr.id, io)
    AttributeRecord.toCustomField(attr, issueTypes)
  }(contexts.dbOperations)

  override def allCustomFieldOfIds(ids: Seq[CustomFieldId])
                                  (implicit io: IOContext): Future[List[CustomField]] = Future {
    val attrs = AttributeDao.findByIds(ids.map(_.value): _*)
    // Fetching the links for every attribute in one query and grouping them by attributeId avoids
    // a query per attribute.
    val issueTypes = AttributeIssueTypeDao.findByAttributeIds(attrs.map(_.id), io).groupBy(_.attributeId)
    // Attributes with no link rows get Nil. Only attributes the DAO returned are mapped, so the
    // result can be shorter than ids.
    attrs.map { record => AttributeRecord.toCustomField(record, issueTypes.getOrElse(record.id, Nil)) }
  }(contexts.dbOperations)

  override def allCustomFieldOfProject(projectId: ProjectId)
                                      (implicit io: IOContext): Future[List[CustomField]] = Future {
    val attrs = AttributeDao.findByProjectId(projectId.value)
    val issueTypes = AttributeIssueTypeDao.findByAttributeIds(attrs.map(_.id), io).groupBy(_.attributeId)
    attrs.map { record => AttributeRecord.toCustomField(record, issueTypes.getOrElse(record.id, Nil)) }
  }(contexts.dbOperations)

  override def allCustomFieldOfProject(projectId: ProjectId, issueTypeId: IssueTypeId)
                                      (implicit io: IOContext):
  // Reuses the project-wide load and filters in memory on the same context. If a project has three
  // fields and only one applies to the issue type, one is returned.
  Future[List[CustomField]] = allCustomFieldOfProject(projectId).map { attributes =>
    attributes.filter(_.isApplicableIssueType(issueTypeId))
  }(contexts.dbOperations)

  override def countAttributeOfSpace(spaceId: SpaceId)
                                    (implicit io: IOContext): Future[Int] = Future {
    AttributeDao.countBySpaceId(spaceId.value)
  }(contexts.dbOperations)

  override def add(entity: CustomField)
                  (implicit io: IOContext): Future[CustomField] = Future {
    val (attr, issueTypes) = AttributeRecord.toRecord(entity)
    // Links are written after the attribute because they need the id the database assigns to the
    // new row.
    val added = AttributeDao.create(
      attr.useIssueType, attr.projectId, attr.attributeTypeId, attr.required, attr.label, attr.description,
      attr.propertyJson, attr.displayOrder, attr.createdUserId, attr.created, attr.updatedUserId, attr.updated)

    issueTypes.map { issueType =>
      AttributeIssueTypeDao.create(
        added.id, issueType.issueTypeId, issueType.createdUserId, issueType.created, issueType.updatedUserId, issueType.updated, io)
    }
    // The returned field is built from the new attribute row and the issue-type records taken from
    // the entity.
    AttributeRecord.toCustomField(added, issueTypes)
  } (contexts.dbOperations)

  override def update(entity: CustomField)
                     (implicit io: IOContext): Future[CustomField] = Future {
    val (attr, issueTypes) = AttributeRecord.toRecord(entity)
    AttributeDao.save(attr)

    // The old links are deleted before the new ones are inserted, so the stored set ends up equal
    // to the entity's set. Links the entity no longer lists are removed.
    AttributeIssueTypeDao.destroyByAttributeId(attr.id, io)
    issueTypes.map { issueType =>
      AttributeIssueTypeDao.create(
        attr.id, issueType.issueTypeId, issueType.createdUserId, issueType.created, issueType.updatedUserId, issueType.updated, io)
    }

    // The input entity is returned as it was passed in; nothing is read back from the database.
    entity
  } (contexts.dbOperations)

  override def remove(id: CustomFieldId)
                     (implicit io: IOContext): Future[Unit] = Future {
    AttributeDao.destroy(id.value)
  } (contexts.dbOperations)

  override def updateIssueTypeId(attributeIds: Seq[CustomFieldId], oldIssueTypeId: IssueTypeId, newIssueTypeId: IssueTypeId)
                                (implicit io: IOContext): Future[Unit] = Future {
    AttributeIssueTypeDao.updateIssueTypeId(attributeIds.map(_.value), oldIssueTypeId.value, newIssueTypeId.value, io)
  } (contexts.dbOperations)
}
