/*
 * Loads and stores licences for the domain layer by running blocking LicenceDao calls inside
 * Futures on the dbOperations execution context from Contexts. Reads turn a found row into a
 * Licence with LicenceRecord.toLicence and fail the future when there is no row. Writes either
 * pass the licence's fields to LicenceDao.create or convert the whole licence with
 * LicenceRecord.toRecord for LicenceDao.save.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.licence.{Licence, LicenceId, LicenceRepository}
import backlog.domain.model.space.SpaceId
import backlog.port.adapter.persistence.mysql.LicenceDao
import backlog.port.adapter.persistence.record.LicenceRecord
import backlog.support.{Contexts, IOContext}

import javax.inject.Inject
import scala.concurrent.Future

class LicenceRepositoryOnDB @Inject()(contexts: Contexts) extends LicenceRepository {

  /**
   * Runs the lookup on dbOperations; an empty result fails the returned Future with a
   * NoSuchElementException carrying the id, so callers get a failure rather than an Option.
   */
  override def find(id: LicenceId)(implicit io: IOContext): Future[Licence] = {
    Future {
      LicenceDao
        .find(id.value)
        .map(LicenceRecord.toLicence)
        .getOrElse(throw new NoSuchElementException(s"No such licence. (id:$id)"))
    }(contexts.dbOperations)
  }

  /**
   * Hands the space id's value to LicenceDao.find and maps the row as find does; a miss fails the
   * Future with a message naming the space id.
   */
  override def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Licence] = {
    Future {
      LicenceDao
        .find(spaceId.value)
        .map(LicenceRecord.toLicence)
        .getOrElse(throw new NoSuchElementException(s"No such licence. (spaceId:$spaceId)"))
    }(contexts.dbOperations)
  }

  /**
   * Arguments reach LicenceDao.create by position, so their order must match its parameter list.
   * Optional payment and user references are reduced to their raw ids. The result is rebuilt from
   * the record that create returns, not taken from the licence passed in.
   */
  override def add(licence: Licence)(implicit io: IOContext): Future[Licence] = {
    Future {
      LicenceRecord.toLicence(
        LicenceDao.create(
          licence.spaceId.value,
          licence.licenceTypeId.value,
          licence.projectLimit,
          licence.userLimit,
          licence.componentLimit,
          licence.versionLimit,
          licence.issueLimit,
          licence.commentLimit,
          licence.attachmentLimit,
          licence.attachmentLimitPerFile,
          licence.attachmentNumLimit,
          licence.remoteAddress,
          licence.remoteAddressLimit,
          licence.wikiAttachment,
          licence.wikiAttachmentLimitPerFile,
          licence.wikiAttachmentNumLimit,
          licence.fileSharing,
          licence.subversion,
          licence.subversionExternal,
          licence.git,
          licence.pullRequestAttachmentLimitPerFile,
          licence.pullRequestAttachmentNumLimit,
          licence.storageLimit,
          licence.gantt,
          licence.burndown,
          licence.parentChildIssue,
          licence.postIssueByMail,
          licence.nulabAccount,
          licence.newUI,
          licence.attribute,
          licence.attributeLimit,
          licence.startedOn,
          licence.limitDate,
          licence.active,
          licence.payment.map(_.id),
          licence.subscribedOn,
          licence.trialExpiryDate,
          licence.initialCosts,
          licence.price,
          licence.licenceKey,
          licence.nulabAppsIntegration,
          licence.createdUserId.map(_.value),
          licence.created,
          licence.updatedUserId.map(_.value),
          licence.updated
        )
      )
    }(contexts.dbOperations)
  }

  override def update(licence: Licence)(implicit io: IOContext): Future[Licence] = {
    Future {
      // The row is not read back after saving, so the result is the argument itself.
      LicenceDao.save(LicenceRecord.toRecord(licence))
      licence
    }(contexts.dbOperations)
  }
}
