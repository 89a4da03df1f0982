/*
 * Maps rows of the licence_changelog table to and from the LicenceChangelog domain model with
 * ScalikeJDBC. A query built from the companion's syntax provider yields a WrappedResultSet, and
 * apply reads every column into a flat LicenceChangelogRecord. toLicenceChangelog then lifts the
 * raw integers into domain wrappers, and toRecord does the reverse so a domain value can be
 * written back as a row. The case-class fields, the column list and both converters all follow the
 * same 44-field order, so adding or renaming a column means touching each of them together.
 */
package backlog
package port.adapter.persistence.record

import java.time.ZonedDateTime

import domain.model.licence.{LicenceChangelog, LicenceChangelogId, Payment}
import domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Flat, database-shaped mirror of one changelog row, holding only JDBC-friendly types (Int, Long,
 * Boolean, ZonedDateTime and Options of them). Each camelCase field is matched to an upper
 * snake_case entry in columns, so changedOn pairs with CHANGED_ON. Nullable columns are the Option
 * fields, which default to None so a record can be built without them; the other fields have no
 * defaults and must always be given.
 */
case class LicenceChangelogRecord(id: Int,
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
                                  git: Boolean ,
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
                                  updated: ZonedDateTime)

/**
 * Companion that acts as ScalikeJDBC's SQLSyntaxSupport for the record, supplying the table name,
 * the fixed column list and the row readers. It also holds the two converters to and from the
 * domain type.
 */
object LicenceChangelogRecord extends SQLSyntaxSupport[LicenceChangelogRecord] {

  /**
   * Table name that the syntax provider uses to qualify the columns and aliases it generates in
   * SQL.
   */
  override val tableName = "licence_changelog"

  /**
   * Declaring the columns explicitly stops ScalikeJDBC from looking up column names in database
   * metadata at run time. A field reached through the syntax or result name must have an entry
   * here, matched through the snake_case conversion, or the lookup fails when the query is built.
   * The order here follows the case-class fields.
   */
  override val columns = Seq("ID", "CHANGED_ON", "SPACE_ID", "LICENCE_TYPE_ID", "PROJECT_LIMIT", "USER_LIMIT", "COMPONENT_LIMIT",
    "VERSION_LIMIT", "ISSUE_LIMIT", "COMMENT_LIMIT", "ATTACHMENT_LIMIT", "ATTACHMENT_LIMIT_PER_FILE", "ATTACHMENT_NUM_LIMIT",
    "REMOTE_ADDRESS", "REMOTE_ADDRESS_LIMIT", "WIKI_ATTACHMENT", "WIKI_ATTACHMENT_LIMIT_PER_FILE", "WIKI_ATTACHMENT_NUM_LIMIT",
    "FILE_SHARING", "SUBVERSION", "SUBVERSION_EXTERNAL", "GIT", "PULL_REQUEST_ATTACHMENT_LIMIT_PER_FILE", "PULL_REQUEST_ATTACHMENT_NUM_LIMIT",
    "STORAGE_LIMIT", "GANTT", "BURNDOWN", "PARENT_CHILD_ISSUE", "POST_ISSUE_BY_MAIL", "NULAB_ACCOUNT",
    "ATTRIBUTE", "ATTRIBUTE_LIMIT", "STARTED_ON", "LIMIT_DATE", "ACTIVE", "PAYMENT", "SUBSCRIBED_ON", "TRIAL_EXPIRY_DATE",
    "INITIAL_COSTS", "PRICE", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Convenience overload for callers holding the syntax provider, for example the value of
   * LicenceChangelogRecord.syntax("lc"). It takes the provider's resultName, the alias-qualified
   * column labels used in the SELECT list, and delegates to the ResultName overload below, so both
   * forms read a row the same way.
   */
  def apply(lc: SyntaxProvider[LicenceChangelogRecord])(rs: WrappedResultSet): LicenceChangelogRecord =
    apply(lc.resultName)(rs)

  /**
   * Builds one record from the current row of rs. Each lc.x resolves to the aliased label that the
   * matching SELECT produced, and the expected parameter type picks the ScalikeJDBC TypeBinder.
   * The jsr310 import supplies the binder for ZonedDateTime. Option-typed fields such as
   * limitDate, active, payment and the user ids come back as None when the column is SQL NULL. The
   * result set's cursor must already be on a row, which a ScalikeJDBC map callback guarantees.
   */
  def apply(lc: ResultName[LicenceChangelogRecord])(rs: WrappedResultSet): LicenceChangelogRecord = new LicenceChangelogRecord(
    id = rs.get(lc.id),
    changedOn = rs.get(lc.changedOn),
    spaceId = rs.get(lc.spaceId),
    licenceTypeId = rs.get(lc.licenceTypeId),
    projectLimit = rs.get(lc.projectLimit),
    userLimit = rs.get(lc.userLimit),
    componentLimit = rs.get(lc.componentLimit),
    versionLimit = rs.get(lc.versionLimit),
    issueLimit = rs.get(lc.issueLimit),
    commentLimit = rs.get(lc.commentLimit),
    attachmentLimit = rs.get(lc.attachmentLimit),
    attachmentLimitPerFile = rs.get(lc.attachmentLimitPerFile),
    attachmentNumLimit = rs.get(lc.attachmentNumLimit),
    remoteAddress = rs.get(lc.remoteAddress),
    remoteAddressLimit = rs.get(lc.remoteAddressLimit),
    wikiAttachment = rs.get(lc.wikiAttachment),
    wikiAttachmentLimitPerFile = rs.get(lc.wikiAttachmentLimitPerFile),
    wikiAttachmentNumLimit = rs.get(lc.wikiAttachmentNumLimit),
    fileSharing = rs.get(lc.fileSharing),
    subversion = rs.get(lc.subversion),
    subversionExternal = rs.get(lc.subversionExternal),
    git = rs.get(lc.git),
    pullRequestAttachmentLimitPerFile = rs.get(lc.pullRequestAttachmentLimitPerFile),
    pullRequestAttachmentNumLimit = rs.get(lc.pullRequestAttachmentNumLimit),
    storageLimit = rs.get(lc.storageLimit),
    gantt = rs.get(lc.gantt),
    burndown = rs.get(lc.burndown),
    parentChildIssue = rs.get(lc.parentChildIssue),
    postIssueByMail = rs.get(lc.postIssueByMail),
    nulabAccount = rs.get(lc.nulabAccount),
    attribute = rs.get(lc.attribute),
    attributeLimit = rs.get(lc.attributeLimit),
    startedOn = rs.get(lc.startedOn),
    limitDate = rs.get(lc.limitDate),
    active = rs.get(lc.active),
    payment = rs.get(lc.payment),
    subscribedOn = rs.get(lc.subscribedOn),
    trialExpiryDate = rs.get(lc.trialExpiryDate),
    initialCosts = rs.get(lc.initialCosts),
    price = rs.get(lc.price),
    createdUserId = rs.get(lc.createdUserId),
    created = rs.get(lc.created),
    updatedUserId = rs.get(lc.updatedUserId),
    updated = rs.get(lc.updated)
  )

  /**
   * Converts a stored row into the domain LicenceChangelog. Nearly every field is copied
   * unchanged. Only four fields change type: id is wrapped in LicenceChangelogId, and payment,
   * createdUserId and updatedUserId are mapped inside their Option, so an absent value stays None
   * and a present one is wrapped. For example, payment = Some(2) becomes Some(Payment(2)), and
   * createdUserId = None stays None. No limit, flag or date is validated here, so a row's values
   * reach the domain exactly as stored.
   */
  def toLicenceChangelog(record: LicenceChangelogRecord): LicenceChangelog = new LicenceChangelog(
    id                                = LicenceChangelogId(record.id),
    changedOn                         = record.changedOn,
    spaceId                           = record.spaceId,
    licenceTypeId                     = record.licenceTypeId,
    projectLimit                      = record.projectLimit,
    userLimit                         = record.userLimit,
    componentLimit                    = record.componentLimit,
    versionLimit                      = record.versionLimit,
    issueLimit                        = record.issueLimit,
    commentLimit                      = record.commentLimit,
    attachmentLimit                   = record.attachmentLimit,
    attachmentLimitPerFile            = record.attachmentLimitPerFile,
    attachmentNumLimit                = record.attachmentNumLimit,
    remoteAddress                     = record.remoteAddress,
    remoteAddressLimit                = record.remoteAddressLimit,
    wikiAttachment                    = record.wikiAttachment,
    wikiAttachmentLimitPerFile        = record.wikiAttachmentLimitPerFile,
    wikiAttachmentNumLimit            = record.wikiAttachmentNumLimit,
    fileSharing                       = record.fileSharing,
    subversion                        = record.subversion,
    subversionExternal                = record.subversionExternal,
    git                               = record.git,
    pullRequestAttachmentLimitPerFile = record.pullRequestAttachmentLimitPerFile,
    pullRequestAttachmentNumLimit     = record.pullRequestAttachmentNumLimit,
    storageLimit                      = record.storageLimit,
    gantt                             = record.gantt,
    burndown                          = record.burndown,
    parentChildIssue                  = record.parentChildIssue,
    postIssueByMail                   = record.postIssueByMail,
    nulabAccount                      = record.nulabAccount,
    attribute                         = record.attribute,
    attributeLimit                    = record.attributeLimit,
    startedOn                         = record.startedOn,
    limitDate                         = record.limitDate,
    active                            = record.active,
    payment                           = record.payment map (Payment(_)),
    subscribedOn                      = record.subscribedOn,
    trialExpiryDate                   = record.trialExpiryDate,
    initialCosts                      = record.initialCosts,
    price                             = record.price,
    createdUserId                     = record.createdUserId map (UserId(_)),
    created                           = record.created,
    updatedUserId                     = record.updatedUserId map (UserId(_)),
    updated                           = record.updated
  )

  /**
   * Inverse of toLicenceChangelog, used to turn a domain value back into a row-shaped record for
   * writing. The same four fields are unwrapped: id through .value, payment through the Payment's
   * id, and both user ids through their .value, again only when the Option is present. For
   * example, updatedUserId = Some(UserId(7)) becomes Some(7) and None stays None. Every other
   * field is passed through unchanged, so the record mirrors the domain object field for field.
   * When a field is added to the model, it must be added here as well as in toLicenceChangelog,
   * apply and columns, or it will not be persisted.
   */
  def toRecord(licenceChangelog: LicenceChangelog): LicenceChangelogRecord = new LicenceChangelogRecord(
    id                                = licenceChangelog.id.value,
    changedOn                         = licenceChangelog.changedOn,
    spaceId                           = licenceChangelog.spaceId,
    licenceTypeId                     = licenceChangelog.licenceTypeId,
    projectLimit                      = licenceChangelog.projectLimit,
    userLimit                         = licenceChangelog.userLimit,
    componentLimit                    = licenceChangelog.componentLimit,
    versionLimit                      = licenceChangelog.versionLimit,
    issueLimit                        = licenceChangelog.issueLimit,
    commentLimit                      = licenceChangelog.commentLimit,
    attachmentLimit                   = licenceChangelog.attachmentLimit,
    attachmentLimitPerFile            = licenceChangelog.attachmentLimitPerFile,
    attachmentNumLimit                = licenceChangelog.attachmentNumLimit,
    remoteAddress                     = licenceChangelog.remoteAddress,
    remoteAddressLimit                = licenceChangelog.remoteAddressLimit,
    wikiAttachment                    = licenceChangelog.wikiAttachment,
    wikiAttachmentLimitPerFile        = licenceChangelog.wikiAttachmentLimitPerFile,
    wikiAttachmentNumLimit            = licenceChangelog.wikiAttachmentNumLimit,
    fileSharing                       = licenceChangelog.fileSharing,
    subversion                        = licenceChangelog.subversion,
    subversionExternal                = licenceChangelog.subversionExternal,
    git                               = licenceChangelog.git,
    pullRequestAttachmentLimitPerFile = licenceChangelog.pullRequestAttachmentLimitPerFile,
    pullRequestAttachmentNumLimit     = licenceChangelog.pullRequestAttachmentNumLimit,
    storageLimit                      = licenceChangelog.storageLimit,
    gantt                             = licenceChangelog.gantt,
    burndown                          = licenceChangelog.burndown,
    parentChildIssue                  = licenceChangelog.parentChildIssue,
    postIssueByMail                   = licenceChangelog.postIssueByMail,
    nulabAccount                      = licenceChangelog.nulabAccount,
    attribute                         = licenceChangelog.attribute,
    attributeLimit                    = licenceChangelog.attributeLimit,
    startedOn                         = licenceChangelog.startedOn,
    limitDate                         = licenceChangelog.limitDate,
    active                            = licenceChangelog.active,
    payment                           = licenceChangelog.payment map (_.id),
    subscribedOn                      = licenceChangelog.subscribedOn,
    trialExpiryDate                   = licenceChangelog.trialExpiryDate,
    initialCosts                      = licenceChangelog.initialCosts,
    price                             = licenceChangelog.price,
    createdUserId                     = licenceChangelog.createdUserId map (_.value),
    created                           = licenceChangelog.created,
    updatedUserId                     = licenceChangelog.updatedUserId map (_.value),
    updated                           = licenceChangelog.updated
  )

}
