/*
 * Reads and writes licence rows keyed by a space id through scalikejdbc, and each method opens its
 * own database session from the implicit IOContext via withDBSession. find and exist query by
 * spaceId, and create inserts a full row and hands back a record built from its own arguments.
 * save overwrites the row whose spaceId matches the given record, and destroy removes rows for a
 * space id. None of the writing methods checks first whether a row exists, so a caller that needs
 * that can ask exist before calling create or save.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.LicenceRecord
import backlog.support.IOContext
import scalikejdbc._

import java.time.ZonedDateTime

object LicenceDao extends DaoOnJDBC {
  /**
   * Table alias used only by the two SELECT queries. The INSERT, UPDATE and DELETE statements
   * build their names from LicenceRecord.column instead, so their column names carry no alias
   * prefix.
   */
  val l = LicenceRecord.syntax("l")

  /**
   * Returns Some when one row has this spaceId and None when none does. scalikejdbc's single()
   * throws if more than one row matches, so this relies on spaceId being unique in the table.
   */
  def find(spaceId: Int)(implicit io: IOContext): Option[LicenceRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        // A select with no column list, taken from the table under alias l, makes scalikejdbc emit
        // l.* with aliased result names. LicenceRecord(l.resultName) reads those names back, so
        // the alias in the query and in the mapper must stay the same.
        select
          .from(LicenceRecord as l)
          .where
          .eq(l.field("spaceId"), spaceId)
      }.map(LicenceRecord(l.resultName))
        .single()
        .apply()
    }

  /**
   * Inserts one licence row from the arguments. Each Option argument that is None is bound as SQL
   * NULL. The returned record is assembled from the same arguments rather than read back from the
   * table, so any value the database sets or changes on insert does not appear in it.
   */
  def create(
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
      newUI: Boolean,
      attribute: Boolean,
      attributeLimit: Int,
      startedOn: Option[ZonedDateTime],
      limitDate: Option[ZonedDateTime],
      active: Option[Boolean],
      payment: Option[Int],
      subscribedOn: ZonedDateTime,
      trialExpiryDate: Option[ZonedDateTime],
      initialCosts: Int,
      price: Int,
      licenceKey: Option[String],
      nulabAppsIntegration: Boolean,
      createdUserId: Option[Int],
      created: ZonedDateTime,
      updatedUserId: Option[Int],
      updated: ZonedDateTime
  )(implicit io: IOContext): LicenceRecord = withDBSession(io) { implicit session =>
    // Column names without an alias prefix, which INSERT needs because its target table has no
    // alias.
    val column = LicenceRecord.column
    withSQL {
      // The columns list and the values list are matched by position only. For example, swapping
      // userLimit and projectLimit in one list but not the other still compiles, because both are
      // Int, but each limit then lands in the other's column.
      insert
        .into(LicenceRecord)
        .columns(
          column.field("spaceId"),
          column.field("licenceTypeId"),
          column.field("projectLimit"),
          column.field("userLimit"),
          column.field("componentLimit"),
          column.field("versionLimit"),
          column.field("issueLimit"),
          column.field("commentLimit"),
          column.field("attachmentLimit"),
          column.field("attachmentLimitPerFile"),
          column.field("attachmentNumLimit"),
          column.field("remoteAddress"),
          column.field("remoteAddressLimit"),
          column.field("wikiAttachment"),
          column.field("wikiAttachmentLimitPerFile"),
          column.field("wikiAttachmentNumLimit"),
          column.field("fileSharing"),
          column.field("subversion"),
          column.field("subversionExternal"),
          column.field("git"),
          column.field("pullRequestAttachmentLimitPerFile"),
          column.field("pullRequestAttachmentNumLimit"),
          column.field("storageLimit"),
          column.field("gantt"),
          column.field("burndown"),
          column.field("parentChildIssue"),
          column.field("postIssueByMail"),
          column.field("nulabAccount"),
          column.field("newUI"),
          column.field("attribute"),
          column.field("attributeLimit"),
          column.field("startedOn"),
          column.field("limitDate"),
          column.field("active"),
          column.field("payment"),
          column.field("subscribedOn"),
          column.field("trialExpiryDate"),
          column.field("initialCosts"),
          column.field("price"),
          column.field("licenceKey"),
          column.field("nulabAppsIntegration"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        )
        .values(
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
          newUI,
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
          licenceKey,
          nulabAppsIntegration,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update()
      .apply()

    // The constructor arguments are also positional. They follow the same order as the insert
    // lists, which must match LicenceRecord's own parameter order.
    LicenceRecord(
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
      newUI,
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
      licenceKey,
      nulabAppsIntegration,
      createdUserId,
      created,
      updatedUserId,
      updated
    )
  }

  /**
   * Rewrites the row whose spaceId equals record.spaceId. createdUserId and created are left out
   * of the SET list, so the creation audit values stay as they were inserted. Setting spaceId to
   * itself changes nothing, because the same value is the match key. The affected-row count is
   * discarded, so if no row matches, nothing is written and the input record is still returned.
   */
  def save(record: LicenceRecord)(implicit io: IOContext): LicenceRecord = withDBSession(io) { implicit session =>
    val column = LicenceRecord.column
    withSQL {
      // The target is given with alias l, but set and where use the unprefixed names from column.
      // With a single table, both forms name the same columns.
      update(LicenceRecord as l)
        .set(
          column.field("spaceId")                           -> record.spaceId,
          column.field("licenceTypeId")                     -> record.licenceTypeId,
          column.field("projectLimit")                      -> record.projectLimit,
          column.field("userLimit")                         -> record.userLimit,
          column.field("componentLimit")                    -> record.componentLimit,
          column.field("versionLimit")                      -> record.versionLimit,
          column.field("issueLimit")                        -> record.issueLimit,
          column.field("commentLimit")                      -> record.commentLimit,
          column.field("attachmentLimit")                   -> record.attachmentLimit,
          column.field("attachmentLimitPerFile")            -> record.attachmentLimitPerFile,
          column.field("attachmentNumLimit")                -> record.attachmentNumLimit,
          column.field("remoteAddress")                     -> record.remoteAddress,
          column.field("remoteAddressLimit")                -> record.remoteAddressLimit,
          column.field("wikiAttachment")                    -> record.wikiAttachment,
          column.field("wikiAttachmentLimitPerFile")        -> record.wikiAttachmentLimitPerFile,
          column.field("wikiAttachmentNumLimit")            -> record.wikiAttachmentNumLimit,
          column.field("fileSharing")                       -> record.fileSharing,
          column.field("subversion")                        -> record.subversion,
          column.field("subversionExternal")                -> record.subversionExternal,
          column.field("git")                               -> record.git,
          column.field("pullRequestAttachmentLimitPerFile") -> record.pullRequestAttachmentLimitPerFile,
          column.field("pullRequestAttachmentNumLimit")     -> record.pullRequestAttachmentNumLimit,
          column.field("storageLimit")                      -> record.storageLimit,
          column.field("gantt")                             -> record.gantt,
          column.field("burndown")                          -> record.burndown,
          column.field("parentChildIssue")                  -> record.parentChildIssue,
          column.field("postIssueByMail")                   -> record.postIssueByMail,
          column.field("nulabAccount")                      -> record.nulabAccount,
          column.field("newUI")                             -> record.newUI,
          column.field("attribute")                         -> record.attribute,
          column.field("attributeLimit")                    -> record.attributeLimit,
          column.field("startedOn")                         -> record.startedOn,
          column.field("limitDate")                         -> record.limitDate,
          column.field("active")                            -> record.active,
          column.field("payment")                           -> record.payment,
          column.field("subscribedOn")                      -> record.subscribedOn,
          column.field("trialExpiryDate")                   -> record.trialExpiryDate,
          column.field("initialCosts")                      -> record.initialCosts,
          column.field("price")                             -> record.price,
          column.field("licenceKey")                        -> record.licenceKey,
          column.field("nulabAppsIntegration")              -> record.nulabAppsIntegration,
          column.field("updatedUserId")                     -> record.updatedUserId,
          column.field("updated")                           -> record.updated
        )
        .where
        .eq(column.field("spaceId"), record.spaceId)
    }.update()
      .apply()

    // Returns the caller's record as it was passed in, not a fresh read, so the updated row is
    // only as current as the values the caller supplied.
    record
  }

  /**
   * Deletes every row with this spaceId. Zero matching rows is not treated as an error, and
   * nothing is returned to show how many rows were removed.
   */
  def destroy(spaceId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = LicenceRecord.column
    withSQL {
      delete
        .from(LicenceRecord)
        .where
        .eq(column.field("spaceId"), spaceId)
    }.update()
      .apply()
  }

  def exist(spaceId: Int)(implicit io: IOContext): Boolean =
    withDBSession(io) { implicit session =>
      withSQL {
        // An aggregate with no GROUP BY always yields exactly one row, so single() returns a value
        // and .get finds it. A count of 0 gives false and any positive count gives true. The
        // column name is written raw in the sqls string, without the l alias, which resolves here
        // because only one table is queried.
        select(sqls"count(spaceId)")
          .from(LicenceRecord as l)
          .where
          .eq(l.field("spaceId"), spaceId)
      }.map(_.int(1))
        .single()
        .apply()
        .get > 0
    }

}
