/*
 * Reads and writes licence change log rows for a space through scalikejdbc's query builder. Each
 * method runs its statement inside a session that withDBSession takes from the IOContext passed
 * in. The two finders return only the newest row by changedOn. create inserts a row and builds the
 * record from its own arguments plus the generated key, and destroy removes a row by id.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.LicenceChangelogRecord
import backlog.support.IOContext
import scalikejdbc._

object LicenceChangelogDao extends DaoOnJDBC {
  /**
   * Aliases the table as "lc" for the select queries; its resultName lets
   * LicenceChangelogRecord.apply read the aliased columns back from each result row.
   */
  val lc = LicenceChangelogRecord.syntax("lc")
  /**
   * Unaliased column names, used by the insert and delete statements, which take no table alias.
   */
  val column = LicenceChangelogRecord.column

  /**
   * Returns None when the space has no change log rows, because single() yields an Option and
   * limit(1) leaves at most one row.
   */
  def findLast(spaceId: Int)(implicit io: IOContext): Option[LicenceChangelogRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(LicenceChangelogRecord as lc)
          .where
          .eq(lc.field("spaceId"), spaceId)
          .orderBy(lc.field("changedOn").desc)
          .limit(1)
      }.map(LicenceChangelogRecord(lc.resultName)).single().apply()
    }

  /**
   * Works like findLast, but only rows whose licenceTypeId is in the given list are considered, so
   * the result is the latest change to one of those licence types.
   */
  def findLastByLicenceTypeIds(spaceId: Int, licenceTypeIds: Seq[Int])(
    implicit io: IOContext): Option[LicenceChangelogRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(LicenceChangelogRecord as lc)
          .where
          .eq(lc.field("spaceId"), spaceId)
          .and
          .in(lc.field("licenceTypeId"), licenceTypeIds)
          .orderBy(lc.field("changedOn").desc)
          .limit(1)
      }.map(LicenceChangelogRecord(lc.resultName)).single().apply()
    }

  /**
   * Every column except id is written, and id comes from the database. The Option parameters that
   * default to None are written as SQL NULL when left out.
   */
  def create(
    changedOn: ZonedDateTime,
    spaceId: Int,
    licenceTypeId: Int,
    projectLimit: Int,
    userLimit: Int,
    componentLimit: Int,
    versionLimit: Int,
    issueLimit: Int,
    commentLimit: Int,
    attachmentLimit: Int,
    attachmentLimitPerFile: Int,
    attachmentNumLimit: Int,
    remoteAddress: Boolean,
    remoteAddressLimit: Int,
    wikiAttachment: Boolean,
    wikiAttachmentLimitPerFile: Int,
    wikiAttachmentNumLimit: Int,
    fileSharing: Boolean,
    subversion: Boolean,
    subversionExternal: Boolean,
    git: Boolean,
    pullRequestAttachmentLimitPerFile: Int,
    pullRequestAttachmentNumLimit: Int,
    storageLimit: Long,
    gantt: Boolean,
    burndown: Boolean,
    parentChildIssue: Boolean,
    postIssueByMail: Boolean,
    nulabAccount: Boolean,
    attribute: Boolean,
    attributeLimit: Int,
    startedOn: ZonedDateTime,
    limitDate: Option[ZonedDateTime] = None,
    active: Option[Boolean] = None,
    payment: Option[Int] = None,
    subscribedOn: ZonedDateTime,
    trialExpiryDate: Option[ZonedDateTime] = None,
    initialCosts: Int,
    price: Int,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime)(implicit io: IOContext): LicenceChangelogRecord = withDBSession(io) { implicit session =>
    val generatedKey = withSQL {
      // The values below are matched to these columns by position, so adding, removing or moving
      // one column means making the same change in the values list.
      insert.into(LicenceChangelogRecord).columns(
        column.changedOn,
        column.spaceId,
        column.licenceTypeId,
        column.projectLimit,
        column.userLimit,
        column.componentLimit,
        column.versionLimit,
        column.issueLimit,
        column.commentLimit,
        column.attachmentLimit,
        column.attachmentLimitPerFile,
        column.attachmentNumLimit,
        column.remoteAddress,
        column.remoteAddressLimit,
        column.wikiAttachment,
        column.wikiAttachmentLimitPerFile,
        column.wikiAttachmentNumLimit,
        column.fileSharing,
        column.subversion,
        column.subversionExternal,
        column.git,
        column.pullRequestAttachmentLimitPerFile,
        column.pullRequestAttachmentNumLimit,
        column.storageLimit,
        column.gantt,
        column.burndown,
        column.parentChildIssue,
        column.postIssueByMail,
        column.nulabAccount,
        column.attribute,
        column.attributeLimit,
        column.startedOn,
        column.limitDate,
        column.active,
        column.payment,
        column.subscribedOn,
        column.trialExpiryDate,
        column.initialCosts,
        column.price,
        column.createdUserId,
        column.created,
        column.updatedUserId,
        column.updated
      ).values(
          changedOn,
          spaceId,
          licenceTypeId,
          projectLimit,
          userLimit,
          componentLimit,
          versionLimit,
          issueLimit,
          commentLimit,
          attachmentLimit,
          attachmentLimitPerFile,
          attachmentNumLimit,
          remoteAddress,
          remoteAddressLimit,
          wikiAttachment,
          wikiAttachmentLimitPerFile,
          wikiAttachmentNumLimit,
          fileSharing,
          subversion,
          subversionExternal,
          git,
          pullRequestAttachmentLimitPerFile,
          pullRequestAttachmentNumLimit,
          storageLimit,
          gantt,
          burndown,
          parentChildIssue,
          postIssueByMail,
          nulabAccount,
          attribute,
          attributeLimit,
          startedOn,
          limitDate,
          active,
          payment,
          subscribedOn,
          trialExpiryDate,
          initialCosts,
          price,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()

    // The returned record is built from the arguments, not read back from the table, so any value
    // the database fills in or changes on insert apart from id is not reflected here.
    LicenceChangelogRecord(
      id = generatedKey.toInt,
      changedOn = changedOn,
      spaceId = spaceId,
      licenceTypeId = licenceTypeId,
      projectLimit = projectLimit,
      userLimit = userLimit,
      componentLimit = componentLimit,
      versionLimit = versionLimit,
      issueLimit = issueLimit,
      commentLimit = commentLimit,
      attachmentLimit = attachmentLimit,
      attachmentLimitPerFile = attachmentLimitPerFile,
      attachmentNumLimit = attachmentNumLimit,
      remoteAddress = remoteAddress,
      remoteAddressLimit = remoteAddressLimit,
      wikiAttachment = wikiAttachment,
      wikiAttachmentLimitPerFile = wikiAttachmentLimitPerFile,
      wikiAttachmentNumLimit = wikiAttachmentNumLimit,
      fileSharing = fileSharing,
      subversion = subversion,
      subversionExternal = subversionExternal,
      git = git,
      pullRequestAttachmentLimitPerFile = pullRequestAttachmentLimitPerFile,
      pullRequestAttachmentNumLimit = pullRequestAttachmentNumLimit,
      storageLimit = storageLimit,
      gantt = gantt,
      burndown = burndown,
      parentChildIssue = parentChildIssue,
      postIssueByMail = postIssueByMail,
      nulabAccount = nulabAccount,
      attribute = attribute,
      attributeLimit = attributeLimit,
      startedOn = startedOn,
      limitDate = limitDate,
      active = active,
      payment = payment,
      subscribedOn = subscribedOn,
      trialExpiryDate = trialExpiryDate,
      initialCosts = initialCosts,
      price = price,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Only entity.id is used to pick the row, and its other fields are ignored. The count of
   * affected rows from update() is dropped, so a missing id deletes nothing and does not report
   * it.
   */
  def destroy(entity: LicenceChangelogRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete.from(LicenceChangelogRecord).where.eq(column.id, entity.id)
    }.update().apply()
  }

}
