/*
 * Int id of a stored link between a space user and an external account.
 */
package backlog.domain.model.nulabaccount

case class NulabAccountId(value: Int)
