package backlog.domain.model.nulabaccount

/** Outcome of the sign-in callback from the account service. */
sealed trait NegotiationResult

/** The account that signed in. */
case class NegotiationSuccess(nulabUserId: String, uniqueId: String, name: String, emailAddress: String)
    extends NegotiationResult

/** The user cancelled the sign-in. */
case object LoginCancelled extends NegotiationResult

/** The token exchange failed. */
case class LoginFailed(cause: Exception) extends NegotiationResult
