/*
 * Rebuilds a user snapshot from stored JSON, mapping the numeric id, role type and language code
 * into domain types.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity.UserSnapshot
import backlog.domain.model.space.{ Language, UserId, Role }

object UserSnapshotJson {

  def read(json: JsValue): UserSnapshot = {
    val id     = (json \ "id").as[Int]
    val userId = (json \ "userId").as[String]
    val name   = (json \ "name").as[String]
    val role   = (json \ "roleType").as[Int]
    val lang   = (json \ "lang").asOpt[String]
    // The numeric id becomes the UserId, and the string "userId" is kept as is. The language is
    // empty when lang is missing or when Language.extract returns None for it.
    new UserSnapshot(UserId(id), userId, name, Role(role), lang.flatMap(Language.extract))
  }

}
