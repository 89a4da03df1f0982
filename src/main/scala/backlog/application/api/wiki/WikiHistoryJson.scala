/*
 * Bundles one wiki history entry with its creator, when known.
 */
package backlog.application.api.wiki

import backlog.domain.model.space.User
import backlog.domain.model.wiki.WikiHistory

case class WikiHistoryJson(wikiHistory: WikiHistory, createdUser: Option[User])
