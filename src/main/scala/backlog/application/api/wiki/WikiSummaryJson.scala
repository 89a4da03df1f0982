package backlog.application.api.wiki

import backlog.domain.model.space.User
import backlog.domain.model.wiki.{ Tag, Wiki }

/** A wiki page without its content, for lists. */
case class WikiSummaryJson(wiki: Wiki, tags: List[Tag], createdUser: Option[User], updatedUser: Option[User])
