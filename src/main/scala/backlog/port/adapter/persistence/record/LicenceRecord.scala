/*
 * Maps rows of the licence table to an immutable row type and converts that row to and from the
 * domain Licence. A query aliases the table through the SQLSyntaxSupport companion, and each
 * result row is read into a LicenceRecord by column alias. The record holds only plain Ints,
 * Longs, Booleans, Strings and ZonedDateTimes. toLicence wraps the identifier columns in SpaceId,
 * LicenceTypeId, Payment and UserId, and toRecord unwraps them again when a Licence has to be
 * written back. The companion keeps no mutable state, so its methods can be called in any order.
 */
package backlog
package port.adapter.persistence.record

import domain.model.licence._
import domain.model.space._
import domain.model.time.Now
import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Companion that gives scalikejdbc the table name and column list behind syntax providers, result
 * names and field lookups for LicenceRecord, and also holds the row reader and both converters.
 */
object LicenceRecord extends SQLSyntaxSupport[LicenceRecord] with Serializable {
  /**
   * The table name rendered by every syntax provider built from this companion, so an aliased
   * select reads from licence under the chosen alias.
   */
  override val tableName = "licence"
  /**
   * Lists the columns explicitly, so scalikejdbc does not have to read them from database
   * metadata. Each camelCase field passed to l.field in apply is resolved against this list in its
   * snake-case form, so attachmentLimitPerFile finds ATTACHMENT_LIMIT_PER_FILE. A field whose
   * snake-case name is left out here cannot be resolved, and adding a column to the case class
   * also needs an entry here.
   */
  override val columns = Seq(
    "SPACE_ID", "LICENCE_TYPE_ID", "PROJECT_LIMIT", "USER_LIMIT", "COMPONENT_LIMIT", "VERSION_LIMIT", "ISSUE_LIMIT",
    "COMMENT_LIMIT", "ATTACHMENT_LIMIT", "ATTACHMENT_LIMIT_PER_FILE", "ATTACHMENT_NUM_LIMIT", "REMOTE_ADDRESS",
    "REMOTE_ADDRESS_LIMIT", "WIKI_ATTACHMENT", "WIKI_ATTACHMENT_LIMIT_PER_FILE", "WIKI_ATTACHMENT_NUM_LIMIT",
    "FILE_SHARING", "SUBVERSION", "SUBVERSION_EXTERNAL", "GIT", "PULL_REQUEST_ATTACHMENT_LIMIT_PER_FILE",
    "PULL_REQUEST_ATTACHMENT_NUM_LIMIT", "STORAGE_LIMIT", "GANTT", "BURNDOWN", "PARENT_CHILD_ISSUE", "POST_ISSUE_BY_MAIL",
    "NULAB_ACCOUNT", "NEW_UI", "ATTRIBUTE", "ATTRIBUTE_LIMIT", "STARTED_ON", "LIMIT_DATE", "ACTIVE", "PAYMENT",
    "SUBSCRIBED_ON", "TRIAL_EXPIRY_DATE", "INITIAL_COSTS", "PRICE", "LICENCE_KEY", "NULAB_APPS_INTEGRATION",
    "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Convenience overload taking the syntax provider used in the query: it takes the provider's
   * resultName and delegates, so a mapping such as rs => LicenceRecord(l)(rs) reads the same
   * aliased columns the select produced.
   */
  def apply(w: SyntaxProvider[LicenceRecord])(rs: WrappedResultSet): LicenceRecord = apply(w.resultName)(rs)
  /**
   * Builds the record by reading every field through its aliased result name, so the same reader
   * works whatever alias the query gave the table. The Opt readers turn SQL NULL into None for the
   * nullable columns: startedOn, limitDate, active, payment, trialExpiryDate, licenceKey,
   * createdUserId and updatedUserId. subscribedOn, created and updated are read as required
   * timestamps, and storageLimit is the only column read as a Long. Every field is passed
   * explicitly, so the case-class defaults never apply here.
   */
  def apply(l: ResultName[LicenceRecord])(rs: WrappedResultSet): LicenceRecord = LicenceRecord(
    spaceId = rs.int(l.field("spaceId")),
    licenceTypeId = rs.int(l.field("licenceTypeId")),
    projectLimit = rs.int(l.field("projectLimit")),
    userLimit = rs.int(l.field("userLimit")),
    componentLimit = rs.int(l.field("componentLimit")),
    versionLimit = rs.int(l.field("versionLimit")),
    issueLimit = rs.int(l.field("issueLimit")),
    commentLimit = rs.int(l.field("commentLimit")),
    attachmentLimit = rs.int(l.field("attachmentLimit")),
    attachmentLimitPerFile = rs.int(l.field("attachmentLimitPerFile")),
    attachmentNumLimit = rs.int(l.field("attachmentNumLimit")),
    remoteAddress = rs.boolean(l.field("remoteAddress")),
    remoteAddressLimit = rs.int(l.field("remoteAddressLimit")),
    wikiAttachment = rs.boolean(l.field("wikiAttachment")),
    wikiAttachmentLimitPerFile = rs.int(l.field("wikiAttachmentLimitPerFile")),
    wikiAttachmentNumLimit = rs.int(l.field("wikiAttachmentNumLimit")),
    fileSharing = rs.boolean(l.field("fileSharing")),
    subversion = rs.boolean(l.field("subversion")),
    subversionExternal = rs.boolean(l.field("subversionExternal")),
    git = rs.boolean(l.field("git")),
    pullRequestAttachmentLimitPerFile = rs.int(l.field("pullRequestAttachmentLimitPerFile")),
    pullRequestAttachmentNumLimit = rs.int(l.field("pullRequestAttachmentNumLimit")),
    storageLimit = rs.long(l.field("storageLimit")),
    gantt = rs.boolean(l.field("gantt")),
    burndown = rs.boolean(l.field("burndown")),
    parentChildIssue = rs.boolean(l.field("parentChildIssue")),
    postIssueByMail = rs.boolean(l.field("postIssueByMail")),
    nulabAccount = rs.boolean(l.field("nulabAccount")),
    newUI = rs.boolean(l.field("newUI")),
    attribute = rs.boolean(l.field("attribute")),
    attributeLimit = rs.int(l.field("attributeLimit")),
    startedOn = rs.zonedDateTimeOpt(l.field("startedOn")),
    limitDate = rs.zonedDateTimeOpt(l.field("limitDate")),
    active = rs.booleanOpt(l.field("active")),
    payment = rs.intOpt(l.field("payment")),
    subscribedOn = rs.zonedDateTime(l.field("subscribedOn")),
    trialExpiryDate = rs.zonedDateTimeOpt(l.field("trialExpiryDate")),
    initialCosts = rs.int(l.field("initialCosts")),
    price = rs.int(l.field("price")),
    licenceKey = rs.stringOpt(l.field("licenceKey")),
    nulabAppsIntegration = rs.boolean(l.field("nulabAppsIntegration")),
    createdUserId = rs.intOpt(l.field("createdUserId")),
    created = rs.zonedDateTime(l.field("created")),
    updatedUserId = rs.intOpt(l.field("updatedUserId")),
    updated = rs.zonedDateTime(l.field("updated")))

  /**
   * Converts a row to the domain object field by field. Most values are copied unchanged. spaceId
   * and licenceTypeId are wrapped in SpaceId and LicenceTypeId. payment, createdUserId and
   * updatedUserId are wrapped inside their Option, so Some(3) becomes Some(Payment(3)) while None
   * stays None and never builds a wrapper.
   */
  def toLicence(record: LicenceRecord): Licence = new Licence(
    spaceId = SpaceId(record.spaceId),
    licenceTypeId = LicenceTypeId(record.licenceTypeId),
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
    newUI = record.newUI,
    attribute = record.attribute,
    attributeLimit = record.attributeLimit,
    startedOn = record.startedOn,
    limitDate = record.limitDate,
    active = record.active,
    payment = record.payment map (Payment(_)),
    subscribedOn = record.subscribedOn,
    trialExpiryDate = record.trialExpiryDate,
    initialCosts = record.initialCosts,
    price = record.price,
    licenceKey = record.licenceKey,
    nulabAppsIntegration = record.nulabAppsIntegration,
    createdUserId = record.createdUserId map (UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId map (UserId(_)),
    updated = record.updated)

  /**
   * Inverse of toLicence for writing: it copies each domain field back and unwraps the wrapped
   * identifiers. For example, spaceId.value gives the Int, and the optional payment and user ids
   * are unwrapped through map, so an absent value stays None and becomes a NULL column rather than
   * a default number.
   */
  def toRecord(licence: Licence): LicenceRecord = new LicenceRecord(
    spaceId = licence.spaceId.value,
    licenceTypeId = licence.licenceTypeId.value,
    projectLimit = licence.projectLimit,
    userLimit = licence.userLimit,
    componentLimit = licence.componentLimit,
    versionLimit = licence.versionLimit,
    issueLimit = licence.issueLimit,
    commentLimit = licence.commentLimit,
    attachmentLimit = licence.attachmentLimit,
    attachmentLimitPerFile = licence.attachmentLimitPerFile,
    attachmentNumLimit = licence.attachmentNumLimit,
    remoteAddress = licence.remoteAddress,
    remoteAddressLimit = licence.remoteAddressLimit,
    wikiAttachment = licence.wikiAttachment,
    wikiAttachmentLimitPerFile = licence.wikiAttachmentLimitPerFile,
    wikiAttachmentNumLimit = licence.wikiAttachmentNumLimit,
    fileSharing = licence.fileSharing,
    subversion = licence.subversion,
    subversionExternal = licence.subversionExternal,
    git = licence.git,
    pullRequestAttachmentLimitPerFile = licence.pullRequestAttachmentLimitPerFile,
    pullRequestAttachmentNumLimit = licence.pullRequestAttachmentNumLimit,
    storageLimit = licence.storageLimit,
    gantt = licence.gantt,
    burndown = licence.burndown,
    parentChildIssue = licence.parentChildIssue,
    postIssueByMail = licence.postIssueByMail,
    nulabAccount = licence.nulabAccount,
    newUI = licence.newUI,
    attribute = licence.attribute,
    attributeLimit = licence.attributeLimit,
    startedOn = licence.startedOn,
    limitDate = licence.limitDate,
    active = licence.active,
    payment = licence.payment map (_.id),
    subscribedOn = licence.subscribedOn,
    trialExpiryDate = licence.trialExpiryDate,
    initialCosts = licence.initialCosts,
    price = licence.price,
    licenceKey = licence.licenceKey,
    nulabAppsIntegration = licence.nulabAppsIntegration,
    createdUserId = licence.createdUserId map (_.value),
    created = licence.created,
    updatedUserId = licence.updatedUserId map (_.value),
    updated = licence.updated)
}

/**
 * Flat row shape of the licence table, with one field for each entry in columns. Nullable columns
 * are Options defaulting to None, and storageLimit is a Long where the other limits are Int.
 * created and updated default to Now.zonedDateTime, and Scala evaluates that default anew on each
 * construction that omits them. These defaults only matter when code builds a record directly,
 * since both apply and toRecord pass every field.
 */
case class LicenceRecord(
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
  startedOn: Option[ZonedDateTime] = None,
  limitDate: Option[ZonedDateTime] = None,
  active: Option[Boolean] = None,
  payment: Option[Int] = None,
  subscribedOn: ZonedDateTime,
  trialExpiryDate: Option[ZonedDateTime] = None,
  initialCosts: Int,
  price: Int,
  licenceKey: Option[String] = None,
  nulabAppsIntegration: Boolean,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime = Now.zonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime = Now.zonedDateTime)
