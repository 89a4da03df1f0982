/*
 * Wraps the integer id of an apps space record in its own type.
 */
package backlog.domain.model.nulabapps

case class NulabAppsSpaceId(value: Int)
