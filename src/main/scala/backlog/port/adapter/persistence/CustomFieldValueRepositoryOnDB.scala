/*
 * Stores and loads an issue's custom field values in the database, running each query as a Future
 * on the database execution context from Contexts. Saving writes one parent issue attribute row,
 * then value rows keyed by its id. Loading fetches value records and maps them back with the field
 * definitions.
 */
package backlog.port.adapter.persistence

import javax.inject._

import backlog.domain.model.customfield.definition.CustomField
import backlog.domain.model.customfield.value._
import backlog.domain.model.issue.IssueId
import backlog.port.adapter.persistence.mysql._
import backlog.port.adapter.persistence.record.IssueAttributeValueRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class CustomFieldValueRepositoryOnDB @Inject()(contexts: Contexts) extends CustomFieldValueRepository {

  override def allValuesOfIssue(issueId: IssueId, customFields: Seq[CustomField])(
      implicit io: IOContext): Future[List[CustomFieldValue]] = Future {
    // The lookup covers only the ids of the given fields, and the same definitions are handed to
    // the converter to rebuild typed values.
    val values = IssueAttributeValueDao.findByIssueIdAndAttributeIds(issueId.value,
                                                                     customFields.map(_.id.value))
    IssueAttributeValueRecord.toCustomFieldValue(values, customFields)
  }(contexts.dbOperations)

  override def add(entity: CustomFieldValue, issueId: IssueId)(
      implicit io: IOContext): Future[CustomFieldValue] = Future {
    // The parent row must come first because every value row below references its id. The same
    // user id and timestamp fill both created and updated slots, and updated must be defined since
    // .get throws on None.
    val issueCustomField = IssueAttributeDao.create(
        issueId.value,
        entity.customFieldId.value,
        entity.updatedUserId.map(_.value),
        entity.updated.get,
        entity.updatedUserId.map(_.value),
        entity.updated.get
    )

    entity match {
      case e: ListCustomFieldValue =>
        // Each list item gets its own value row, with the item id in the identity slot and text,
        // date and number left empty. For example, two items plus other text give three value
        // rows.
        e.itemIds.foreach { identity =>
          IssueAttributeValueDao.create(issueCustomField.id,
                                        entity.customFieldId.value,
                                        None,
                                        None,
                                        None,
                                        Some(identity),
                                        entity.updatedUserId.map(_.value),
                                        entity.updated.get,
                                        entity.updatedUserId.map(_.value),
                                        entity.updated.get)
        }
        // Other text is written only when the field allows it and text is present, tagged with
        // otherTextIdentity.
        if (e.supportOtherText) {
          e.otherText.foreach { otherText =>
            IssueAttributeValueDao.create(
                issueCustomField.id,
                entity.customFieldId.value,
                Some(otherText),
                None,
                None,
                Some(CustomFieldValue.otherTextIdentity),
                entity.updatedUserId.map(_.value),
                entity.updated.get,
                entity.updatedUserId.map(_.value),
                entity.updated.get
            )
          }
        }
      case _ =>
        // Non-list values take one row holding whichever text, date or number the entity supplies.
        IssueAttributeValueDao.create(issueCustomField.id,
                                      entity.customFieldId.value,
                                      entity.textValue,
                                      entity.dateValue,
                                      entity.numericValue,
                                      None,
                                      entity.updatedUserId.map(_.value),
                                      entity.updated.get,
                                      entity.updatedUserId.map(_.value),
                                      entity.updated.get)
    }

    // The input entity is returned as given.
    entity
  }(contexts.dbOperations)
}
