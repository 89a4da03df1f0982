package backlog.domain.model.nulabaccount

/** Role of an account in an apps space, as the account service names it (`value`). */
case class NulabAccountRole(value: String)

/** Role of an account in a group of an apps space, as the account service names it (`value`). */
case class NulabAccountGroupRole(value: String)
