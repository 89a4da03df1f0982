/*
 * Checks ProjectActivity.grouping. Activities that share one fragment list, i.e. one member edit
 * stored as several rows, collapse into a single grouped activity at the position of the first of
 * them. Other activities keep their place and identity.
 */
package backlog.domain.model.activity

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProjectActivityGroupingTest {

  private val now = ZonedDateTime.parse("2020-01-01T00:00:00Z")
  /**
   * Fragments 5 and 6 form the shared batch; giving the same batch to two added activities marks
   * them as one edit.
   */
  private val batch = List(5L, 6L).map(id => ProjectActivityFragment(ProjectActivityId(id), ActivityType.ProjectUserAdded))

  private def added(id: Long, userId: Int, group: Seq[ProjectActivityFragment]) =
    ProjectActivityProjectUserAdded(ProjectActivityId(id), ProjectId(1),
      ProjectActivityEditMemberContent(Seq(ProjectMemberSnapshot(UserId(userId), Some(s"u$userId"), None)), group, Some("hi")),
      Some(UserId(9)), now, None, now)

  private val svn = ProjectActivitySVNCommitted(ProjectActivityId(7), ProjectId(1), ProjectActivitySVNContent(3, "c"),
    Some(UserId(9)), now, None, now)

  @Test
  def activitiesOfOneMemberEditBecomeOneAtTheFirstPosition(): Unit = {
    val alone = added(4, 30, Nil)
    val result = ProjectActivity.grouping(List(added(6, 20, batch), svn, added(5, 10, batch), alone))

    // Activity 6 comes first of the batch in the input, so it stands for the group and 5
    // disappears; svn (7) and the lone 4 follow in their order.
    assertEquals(List(6L, 7L, 4L), result.map(_.id.value))
    // The grouped content lists the members in input order, 20 before 10, and keeps the batch and
    // the message.
    assertEquals(
      ProjectActivityGroupedEditMemberContent(
        Seq(ProjectMemberSnapshot(UserId(20), Some("u20"), None), ProjectMemberSnapshot(UserId(10), Some("u10"), None)),
        batch, Some("hi")),
      result.head.content)
    assertEquals(ActivityType.ProjectUserAdded, result.head.activityType)
    assertSame(svn, result(1))
    assertSame(alone, result(2))
  }
}
