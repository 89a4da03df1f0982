/*
 * Turns rows of the licence_type table into an immutable record and then into the domain
 * LicenceType. A query builds its aliases from the companion's SQLSyntaxSupport and hands each
 * WrappedResultSet row to apply. apply reads every column through the alias's field names, and
 * toLicenceType then wraps the raw integer ids in domain id types. Nothing is shared between
 * calls; the only order is reading a row first and converting it afterwards.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.licence.{LicenceType, LicenceTypeId}
import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import scalikejdbc.ResultName
import scalikejdbc.SyntaxProvider
import scalikejdbc.WrappedResultSet
import scalikejdbc.jsr310._

/**
 * Holds one field for each entry in the companion's columns, in the same order. Nullable columns
 * are Options that default to None. The created and updated defaults call Now.zonedDateTime again
 * on each construction that leaves them out. storageLimit is a Long while the other limits are
 * Int.
 */
case class LicenceTypeRecord(
  id: Int,
  name: String,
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
  initialCosts: Option[Int] = None,
  price: Option[Int] = None,
  selectable: Boolean,
  serviceTypeId: Option[Int] = None,
  nulabAppsIntegration: Boolean,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime = Now.zonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime = Now.zonedDateTime
)

/**
 * Extending SQLSyntaxSupport supplies the syntax and resultName helpers used by apply. Overriding
 * columns makes this list, rather than the database schema, the source of the known column names.
 */
object LicenceTypeRecord extends scalikejdbc.SQLSyntaxSupport[LicenceTypeRecord] {

  /**
   * Every alias and qualified column built from this support is prefixed with this table.
   */
  override val tableName = "licence_type"

  /**
   * Each entry must match a case-class field under camelCase to snake_case conversion, for example
   * attachmentLimitPerFile to ATTACHMENT_LIMIT_PER_FILE. Adding a field therefore means adding it
   * here, in the row reader below and in toLicenceType.
   */
  override val columns = Seq(
    "ID",
    "NAME",
    "PROJECT_LIMIT",
    "USER_LIMIT",
    "COMPONENT_LIMIT",
    "VERSION_LIMIT",
    "ISSUE_LIMIT",
    "COMMENT_LIMIT",
    "ATTACHMENT_LIMIT",
    "ATTACHMENT_LIMIT_PER_FILE",
    "ATTACHMENT_NUM_LIMIT",
    "REMOTE_ADDRESS",
    "REMOTE_ADDRESS_LIMIT",
    "WIKI_ATTACHMENT",
    "WIKI_ATTACHMENT_LIMIT_PER_FILE",
    "WIKI_ATTACHMENT_NUM_LIMIT",
    "FILE_SHARING",
    "SUBVERSION",
    "SUBVERSION_EXTERNAL",
    "GIT",
    "PULL_REQUEST_ATTACHMENT_LIMIT_PER_FILE",
    "PULL_REQUEST_ATTACHMENT_NUM_LIMIT",
    "STORAGE_LIMIT",
    "GANTT",
    "BURNDOWN",
    "PARENT_CHILD_ISSUE",
    "POST_ISSUE_BY_MAIL",
    "NULAB_ACCOUNT",
    "ATTRIBUTE",
    "ATTRIBUTE_LIMIT",
    "INITIAL_COSTS",
    "PRICE",
    "SELECTABLE",
    "SERVICE_TYPE_ID",
    "NULAB_APPS_INTEGRATION",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Lets a caller pass the alias itself, such as the value of syntax("lt"), without taking its
   * resultName first.
   */
  def apply(w: SyntaxProvider[LicenceTypeRecord])(rs: WrappedResultSet): LicenceTypeRecord =
    // Delegates to the ResultName overload, so both entry points decode a row identically.
    apply(w.resultName)(rs)

  /**
   * Each lt.field(name) resolves to the aliased result column selected for that field, so the
   * query must select every listed column under this same alias. Nullable columns are read with
   * intOpt, which gives None for SQL NULL. The timestamps are read through the jsr310 import.
   */
  def apply(lt: ResultName[LicenceTypeRecord])(rs: WrappedResultSet): LicenceTypeRecord =
    // Named arguments keep each value tied to its field even though the parameter list is long and
    // many fields share the Int and Boolean types.
    LicenceTypeRecord(
      id = rs.int(lt.field("id")),
      name = rs.string(lt.field("name")),
      projectLimit = rs.int(lt.field("projectLimit")),
      userLimit = rs.int(lt.field("userLimit")),
      componentLimit = rs.int(lt.field("componentLimit")),
      versionLimit = rs.int(lt.field("versionLimit")),
      issueLimit = rs.int(lt.field("issueLimit")),
      commentLimit = rs.int(lt.field("commentLimit")),
      attachmentLimit = rs.int(lt.field("attachmentLimit")),
      attachmentLimitPerFile = rs.int(lt.field("attachmentLimitPerFile")),
      attachmentNumLimit = rs.int(lt.field("attachmentNumLimit")),
      remoteAddress = rs.boolean(lt.field("remoteAddress")),
      remoteAddressLimit = rs.int(lt.field("remoteAddressLimit")),
      wikiAttachment = rs.boolean(lt.field("wikiAttachment")),
      wikiAttachmentLimitPerFile = rs.int(lt.field("wikiAttachmentLimitPerFile")),
      wikiAttachmentNumLimit = rs.int(lt.field("wikiAttachmentNumLimit")),
      fileSharing = rs.boolean(lt.field("fileSharing")),
      subversion = rs.boolean(lt.field("subversion")),
      subversionExternal = rs.boolean(lt.field("subversionExternal")),
      git = rs.boolean(lt.field("git")),
      pullRequestAttachmentLimitPerFile = rs.int(lt.field("pullRequestAttachmentLimitPerFile")),
      pullRequestAttachmentNumLimit = rs.int(lt.field("pullRequestAttachmentNumLimit")),
      storageLimit = rs.long(lt.field("storageLimit")),
      gantt = rs.boolean(lt.field("gantt")),
      burndown = rs.boolean(lt.field("burndown")),
      parentChildIssue = rs.boolean(lt.field("parentChildIssue")),
      postIssueByMail = rs.boolean(lt.field("postIssueByMail")),
      nulabAccount = rs.boolean(lt.field("nulabAccount")),
      attribute = rs.boolean(lt.field("attribute")),
      attributeLimit = rs.int(lt.field("attributeLimit")),
      initialCosts = rs.intOpt(lt.field("initialCosts")),
      price = rs.intOpt(lt.field("price")),
      selectable = rs.boolean(lt.field("selectable")),
      serviceTypeId = rs.intOpt(lt.field("serviceTypeId")),
      nulabAppsIntegration = rs.boolean(lt.field("nulabAppsIntegration")),
      createdUserId = rs.intOpt(lt.field("createdUserId")),
      created = rs.zonedDateTime(lt.field("created")),
      updatedUserId = rs.intOpt(lt.field("updatedUserId")),
      updated = rs.zonedDateTime(lt.field("updated"))
    )

  /**
   * Copies the record field by field into the domain constructor. Note that the record's
   * initialCosts feeds the parameter named initialCost. The only transformations are the id
   * wrappers; every other value passes through unchanged.
   */
  def toLicenceType(record: LicenceTypeRecord): LicenceType =
    // record.id becomes LicenceTypeId(record.id). The optional user ids are mapped through UserId,
    // so None stays None and Some(5) becomes Some(UserId(5)).
    new LicenceType(
      id = LicenceTypeId(record.id),
      name = record.name,
      projectLimit = record.projectLimit,
      userLimit = record.userLimit,
      componentLimit = record.componentLimit,
      versionLimit = record.versionLimit,
      issueLimit = record.issueLimit,
      commentLimit = record.commentLimit,
      attachmentLimit = record.attachmentLimit,
      attachmentLimitPerFile = record.attachmentLimitPerFile,
      attachmentNumLimit = record.attachmentNumLimit,
      remoteAddress = record.remoteAddress,
      remoteAddressLimit = record.remoteAddressLimit,
      wikiAttachment = record.wikiAttachment,
      wikiAttachmentLimitPerFile = record.wikiAttachmentLimitPerFile,
      wikiAttachmentNumLimit = record.wikiAttachmentNumLimit,
      fileSharing = record.fileSharing,
      subversion = record.subversion,
      subversionExternal = record.subversionExternal,
      git = record.git,
      pullRequestAttachmentLimitPerFile = record.pullRequestAttachmentLimitPerFile,
      pullRequestAttachmentNumLimit = record.pullRequestAttachmentNumLimit,
      storageLimit = record.storageLimit,
      gantt = record.gantt,
      burndown = record.burndown,
      parentChildIssue = record.parentChildIssue,
      postIssueByMail = record.postIssueByMail,
      nulabAccount = record.nulabAccount,
      attribute = record.attribute,
      attributeLimit = record.attributeLimit,
      initialCost = record.initialCosts,
      price = record.price,
      selectable = record.selectable,
      serviceTypeId = record.serviceTypeId,
      nulabAppsIntegration = record.nulabAppsIntegration,
      createdUserId = record.createdUserId.map(UserId),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId),
      updated = record.updated
    )

}
