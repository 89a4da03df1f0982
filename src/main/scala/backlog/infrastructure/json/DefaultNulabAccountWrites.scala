/*
 * Writes an account as plain JSON with its id, name and unique id, needing no user context, unlike
 * the context-aware writers.
 */
package backlog.infrastructure.json

import play.api.libs.json.{ Json, Writes }
import backlog.domain.model.nulabaccount.NulabAccount

object DefaultNulabAccountWrites {

  implicit object NulabAccountWrites extends Writes[NulabAccount] {
    override def writes(o: NulabAccount) = Json.obj(
      "nulabId" -> o.nulabId,
      "name" -> o.name,
      "uniqueId" -> o.uniqueId
    )
  }

}
