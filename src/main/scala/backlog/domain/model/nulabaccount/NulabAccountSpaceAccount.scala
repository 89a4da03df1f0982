package backlog.domain.model.nulabaccount

/** A member of an apps space; inactive while the invitation is pending. */
case class NulabAccountSpaceAccount(role: NulabAccountRole,
                                    nulabUserId: String,
                                    invitationNulabUserId: String,
                                    uniqueId: Option[String],
                                    email: String,
                                    name: Option[String],
                                    active: Boolean)
