package backlog.domain.model.nulabaccount

/** Outcome of unlinking an account from a space's client. */
sealed trait DisconnectResult

case object DisconnectSuccess extends DisconnectResult

case class DisconnectFailed(cause: Exception) extends DisconnectResult
