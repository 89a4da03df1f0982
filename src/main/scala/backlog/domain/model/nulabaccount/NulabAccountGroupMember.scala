/*
 * A member of a group on the account service, with a role and an optional invitation id, unique id
 * and name.
 */
package backlog.domain.model.nulabaccount

case class NulabAccountGroupMember(role: NulabAccountGroupRole,
                                   invitationNulabUserId: Option[String],
                                   nulabUserId: String,
                                   email: String,
                                   uniqueId: Option[String],
                                   name: Option[String])
