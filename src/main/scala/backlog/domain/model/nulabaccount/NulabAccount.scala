package backlog.domain.model.nulabaccount

import java.time.ZonedDateTime

import backlog.domain.model.space.{ SpaceId, UserId }

/** The link between a user of a space and an account of the account service. */
case class NulabAccount(id: NulabAccountId,
                        spaceId: SpaceId,
                        userId: UserId,
                        synchronize: Boolean,
                        nulabId: String,
                        invitationNulabId: Option[String],
                        uniqueId: Option[String],
                        mailAddress: Option[String],
                        name: Option[String],
                        role: Option[NulabAccountRole],
                        acceptedInvitation: Boolean,
                        createdUserId: Option[UserId],
                        created: ZonedDateTime,
                        updatedUserId: Option[UserId],
                        updated: ZonedDateTime)
