/*
 * Holds one space: its key, name, owner, language, timezone, optional base URL, service type and
 * report send time, and whether it uses a Nulab account. resolveTextFormattingRule gives the rule
 * for texts of the space.
 */
package backlog.domain.model.space

import java.time.{ LocalTime, ZonedDateTime }

import backlog.domain.model.config.{ BacklogConfiguration, TextFormattingRule }
import backlog.domain.model.nulabapps.NulabAppsSpace

case class Space(id: SpaceId,
                 spaceKey: String,
                 name: String,
                 ownerId: Option[UserId],
                 img: Boolean,
                 baseUrl: Option[String],
                 lang: Language,
                 timezone: String,
                 serviceTypeId: Option[Int],
                 reportSendTime: Option[LocalTime],
                 textFormattingRule: Option[TextFormattingRule],
                 useNulabAccount: Boolean,
                 nulabAppsSpace: Option[NulabAppsSpace],
                 createdUserId: Option[UserId],
                 created: ZonedDateTime,
                 updatedUserId: Option[UserId],
                 updated: ZonedDateTime) {

  /**
   * The rule texts of this space are written in: its own, or the configuration's default when it has
   * none.
   */
  def resolveTextFormattingRule(configuration: BacklogConfiguration): TextFormattingRule =
    // A space with textFormattingRule None takes the configuration's defaultTextFormattingRule,
    // and one with Some keeps its own rule whatever the default is.
    textFormattingRule.getOrElse(configuration.defaultTextFormattingRule)
}
