package backlog.application.api.star

import backlog.domain.model.space.User
import backlog.domain.model.star.Star

/** A star with the user who gave it, if still known. */
case class StarJson(star: Star, presenter: Option[User])
