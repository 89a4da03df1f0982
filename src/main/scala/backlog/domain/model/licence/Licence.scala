/*
 * Holds one space's licence record. It combines numeric limits on projects, users, issues,
 * attachments, storage and so on with feature switches and billing terms such as payment, price,
 * subscription and trial expiry. Most limits are Int, while storageLimit is a Long. Fields kept as
 * Option, such as startedOn, limitDate, active and payment, may be absent. Its only behaviour
 * tells a package licence apart from the others.
 */
package backlog.domain.model.licence

import java.time.ZonedDateTime

import backlog.domain.model.space.{ SpaceId, UserId }

/**
 * What a space may use (limits and features) and the terms it holds them on. A package licence
 * (installed by the customer, identified by its licence key) is served under the configured context
 * path.
 */
case class Licence(spaceId: SpaceId,
                   licenceTypeId: LicenceTypeId,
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
                   payment: Option[Payment],
                   subscribedOn: ZonedDateTime,
                   trialExpiryDate: Option[ZonedDateTime],
                   initialCosts: Int,
                   price: Int,
                   licenceKey: Option[String],
                   nulabAppsIntegration: Boolean,
                   createdUserId: Option[UserId],
                   created: ZonedDateTime,
                   updatedUserId: Option[UserId],
                   updated: ZonedDateTime) {

  /**
   * Looks only at whether licenceKey is Some, never at the key's text; payment, price and every
   * other field play no part in the answer.
   */
  def isPackageLicence: Boolean = licenceKey.isDefined
}
