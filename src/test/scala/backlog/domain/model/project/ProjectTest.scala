/*
 * Checks the order in which resolveTextFormattingRule picks a project's text formatting rule: the
 * project's own rule first, then its space's rule, then the configured default.
 */
package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.config.{BacklogConfiguration, TextFormattingRule}
import backlog.domain.model.config.TextFormattingRule.{Backlog, Markdown}
import backlog.domain.model.space.{Language, Space, SpaceId}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProjectTest {

  private val now = ZonedDateTime.now()

  /**
   * The loaded configuration with only the default rule replaced, so each case can choose the
   * fallback.
   */
  private def configuration(default: TextFormattingRule) =
    BacklogConfiguration.load().copy(defaultTextFormattingRule = default)

  private def space(rule: Option[TextFormattingRule]) = Space(SpaceId(1), "demo", "Demo", None, img = false, None,
    Language.English, "UTC", None, None, rule, useNulabAccount = false, None, None, now, None, now)

  private def project(rule: Option[TextFormattingRule]) = Project(ProjectId(7), SpaceId(1), "DEMO", 0, "Demo",
    None, archived = false, useGantt = false, useBurndown = false, useResolvedForChart = false,
    useParentChildIssue = false, None, None, rule, None, now, None, now)

  @Test
  def projectRuleWinsOverSpaceAndDefault(): Unit =
    // Both space and default are Backlog here, so a Markdown result can only come from the
    // project.
    assertEquals(Markdown, project(Some(Markdown)).resolveTextFormattingRule(space(Some(Backlog)), configuration(Backlog)))

  @Test
  def withoutOwnRuleTheSpaceRuleThenTheDefaultApplies(): Unit = {
    // Space Backlog against default Markdown: the space rule wins when the project has none.
    assertEquals(Backlog, project(None).resolveTextFormattingRule(space(Some(Backlog)), configuration(Markdown)))
    // With neither a project rule nor a space rule, the default Markdown is returned.
    assertEquals(Markdown, project(None).resolveTextFormattingRule(space(None), configuration(Markdown)))
  }
}
