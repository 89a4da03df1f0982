/*
 * Holds one service type, looked up by its target text, with an optional default licence type and
 * a path prefix. It also holds how amounts are shown: currency code and unit, the currencyUnitHead
 * flag, a unit amount and a format.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.licence.LicenceTypeId

case class ServiceType(id: ServiceTypeId,
                       name: String,
                       target: String,
                       defaultLicenceTypeId: Option[LicenceTypeId],
                       prefixPath: String,
                       currencyCode: String,
                       currencyUnit: String,
                       currencyUnitHead: Boolean,
                       currencyUnitAmount: Int,
                       currencyFormat: String,
                       createdUserId: Option[UserId],
                       created: ZonedDateTime,
                       updatedUserId: Option[UserId],
                       updated: ZonedDateTime)
