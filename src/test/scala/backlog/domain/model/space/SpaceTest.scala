/*
 * Checks Space.resolveTextFormattingRule: a space's own rule is used whatever the configured
 * default, and a space without a rule gets the default.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.config.{ BacklogConfiguration, TextFormattingRule }
import backlog.domain.model.config.TextFormattingRule.{ Backlog, Markdown }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SpaceTest {

  private val now = ZonedDateTime.now()

  private def configuration(default: TextFormattingRule) =
    BacklogConfiguration.load().copy(defaultTextFormattingRule = default)

  private def space(rule: Option[TextFormattingRule]) = Space(SpaceId(1), "demo", "Demo", None, img = false, None,
    Language.Japanese, "Asia/Tokyo", None, None, rule, useNulabAccount = false, None, None, now, None, now)

  @Test
  def theSpaceRuleWinsOverTheConfiguredDefault(): Unit = {
    // Each case pairs opposite rules, so the result shows which side was used.
    assertEquals(Backlog, space(Some(Backlog)).resolveTextFormattingRule(configuration(Markdown)))
    assertEquals(Markdown, space(Some(Markdown)).resolveTextFormattingRule(configuration(Backlog)))
  }

  @Test
  def aSpaceWithoutRuleUsesTheConfiguredDefault(): Unit = {
    // Both defaults are tried, so a method that always returned one fixed rule could not pass.
    assertEquals(Markdown, space(None).resolveTextFormattingRule(configuration(Markdown)))
    assertEquals(Backlog, space(None).resolveTextFormattingRule(configuration(Backlog)))
  }
}
