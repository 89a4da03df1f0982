/*
 * Records an account by its `nulabId`, with an optional unique id and name.
 */
package backlog.domain.model.activity

case class NulabAccountSnapshot(nulabId: String, uniqueId: Option[String], name: Option[String])
