package backlog.domain.model.nulabaccount

/** An account's profile as the account service holds it. */
case class NulabAccountOriginalData(nulabId: String, uniqueId: String, name: String, email: String)
