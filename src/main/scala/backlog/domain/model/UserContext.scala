package backlog.domain.model

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.{ Space, User }

/**
 * Who a response is made for: the space and user of the request, the settings, the base URL the
 * space is reached at, the user's texts, and whether the user leads some project.
 */
case class UserContext(space: Space,
                       user: User,
                       configuration: BacklogConfiguration,
                       baseUrl: String,
                       messages: Messages,
                       hasProjectLeaderRole: Boolean)
