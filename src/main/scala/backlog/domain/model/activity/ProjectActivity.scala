/*
 * Models project activities as a sealed family of case classes, where each subclass fixes one
 * ActivityType and types its content, alongside the creator, the updater and the timestamps. The
 * companion's grouping folds a list of activities into a Vector and merges member-edit activities
 * that share a group key into the first of them. groupKey and memberEdit read both member-edit
 * content kinds, and merge builds the combined ProjectActivityGroupedEditMemberContent.
 * ProjectActivityProjectUserAdded and ProjectActivityProjectUserDeleted are the only subclasses
 * whose content field is the general ProjectActivityContent, and that is what lets merge swap in
 * grouped content.
 */
package backlog.domain.model.activity

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** Something that happened in a project; each subclass fixes its activity type and content type. */
sealed abstract class ProjectActivity {
  def id: ProjectActivityId
  def projectId: ProjectId
  def activityType: ActivityType
  def content: ProjectActivityContent
  def createdUserId: Option[UserId]
  def created: ZonedDateTime
  def updatedUserId: Option[UserId]
  def updated: ZonedDateTime
}

/**
 * Its helpers are private, so grouping is the only way in from outside.
 */
object ProjectActivity {

  /**
   * Merges the member-edit activities of one batch into one activity, kept at the position of the
   * first of them. Activities of a batch have the same activity type and refer to the same set of
   * activities in their groupProjectActivities; the merged one keeps the first activity's id, dates
   * and comment, holds the users of all of them (in list order, without duplicates) and has
   * ProjectActivityGroupedEditMemberContent. Activities without group references, and a batch with
   * only one activity in the list, are returned unchanged. The order is otherwise kept.
   */
  def grouping(activities: List[ProjectActivity]): List[ProjectActivity] =
    // A Vector accumulator makes appending and index updates cheap, and it is turned into a List
    // at the end.
    activities
      .foldLeft(Vector.empty[ProjectActivity]) { (result, activity) =>
        // Activities that are not member edits, or that have no fragments, get None and keep their
        // own place in the result.
        groupKey(activity) match {
          case None => result :+ activity
          // `key` binds the whole Some, so the search below compares Option values; a None never
          // reaches this case.
          case key =>
            // indexWhere recomputes the key of every activity kept so far, so the fold is
            // quadratic. Example: A(ProjectUserAdded, fragments 7,8), B(issue),
            // C(ProjectUserAdded, fragments 8,7) gives C the same key as A, because sets ignore
            // order, so C merges into A at index 0 and the result is [A', B]. The merged A' keeps
            // A's fragments, so its key is unchanged and later batch members still find it.
            result.indexWhere(groupKey(_) == key) match {
              // This is the first activity of its batch; later members of the batch merge into it.
              case -1 => result :+ activity
              // The merged activity replaces the earlier one in place, so the batch appears at the
              // position of its first member and later members leave no entry.
              case i  => result.updated(i, merge(result(i), activity))
            }
        }
      }
      .toList

  /**
   * The key pairs the activity type with the set of fragment ids, so additions and deletions over
   * the same fragments stay apart, and fragment order or repeats do not matter.
   */
  private def groupKey(activity: ProjectActivity): Option[(ActivityType, Set[ProjectActivityId])] =
    memberEdit(activity.content).collect {
      // An empty fragment list gives None, so such an activity is never grouped, not even with
      // another one that also has no fragments.
      case (_, fragments, _) if fragments.nonEmpty => (activity.activityType, fragments.map(_.id).toSet)
    }

  /**
   * Reading both content kinds lets an already grouped activity be merged again when a third
   * member of its batch arrives.
   */
  private def memberEdit(
      content: ProjectActivityContent): Option[(Seq[ProjectMemberSnapshot], Seq[ProjectActivityFragment], Option[String])] =
    content match {
      case c: ProjectActivityEditMemberContent        => Some((c.users, c.groupProjectActivities, c.comment))
      case c: ProjectActivityGroupedEditMemberContent => Some((c.users, c.groupProjectActivities, c.comment))
      case _                                          => None
    }

  /**
   * grouping calls this only for two activities with equal keys, so both are member edits of the
   * same type; the fallbacks return `first` unchanged.
   */
  private def merge(first: ProjectActivity, other: ProjectActivity): ProjectActivity =
    (memberEdit(first.content), memberEdit(other.content)) match {
      // The other activity's fragments and comment are dropped, because its fragments equal the
      // first's as a set and the first comment is kept.
      case (Some((users, fragments, comment)), Some((otherUsers, _, _))) =>
        // distinct keeps the first occurrence of each equal element, so users [u1, u2] merged with
        // [u2, u3] give [u1, u2, u3], in list order.
        val grouped = ProjectActivityGroupedEditMemberContent((users ++ otherUsers).distinct, fragments, comment)
        // Only these two subclasses can hold grouped content; any other subclass comes back as it
        // was, without the merged users.
        first match {
          case a: ProjectActivityProjectUserAdded   => a.copy(content = grouped)
          case a: ProjectActivityProjectUserDeleted => a.copy(content = grouped)
          case a                                    => a
        }
      // This case is reached only when a content is not a member edit, which equal keys rule out.
      case _ => first
    }
}

/**
 * The content type is fixed for each subclass, so matching on the subclass gives typed access to
 * content without a cast.
 */
case class ProjectActivityIssueCreated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityIssueCreatedContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  /**
   * activityType is a def and not a constructor field, so neither the constructor nor copy can
   * pair a subclass with a different type.
   */
  def activityType: ActivityType = ActivityType.IssueCreated
}

/**
 * Updated, commented and add-notify activities all carry ProjectActivityIssueContent, so only the
 * subclass or activityType tells them apart, never the content.
 */
case class ProjectActivityIssueUpdated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityIssueContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.IssueUpdated
}

case class ProjectActivityIssueCommented(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityIssueContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.IssueCommented
}

case class ProjectActivityIssueAddNotify(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityIssueContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.IssueAddNotify
}

case class ProjectActivityIssueDeleted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityIssueDeletedContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.IssueDeleted
}

/**
 * A single activity stands for a batch update of several issues and carries the multi-update
 * content, not per-issue content.
 */
case class ProjectActivityIssueMultiUpdated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityIssueMultiUpdateContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.IssueMultiUpdated
}

/**
 * Created, updated and deleted wiki activities share ProjectActivityWikiContent and differ only by
 * subclass.
 */
case class ProjectActivityWikiCreated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityWikiContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.WikiCreated
}

case class ProjectActivityWikiUpdated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityWikiContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.WikiUpdated
}

case class ProjectActivityWikiDeleted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityWikiContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.WikiDeleted
}

/**
 * Added, updated and deleted file activities share ProjectActivityFileContent and differ only by
 * subclass.
 */
case class ProjectActivityFileAdded(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityFileContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.FileAdded
}

case class ProjectActivityFileUpdated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityFileContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.FileUpdated
}

case class ProjectActivityFileDeleted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityFileContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.FileDeleted
}

case class ProjectActivitySVNCommitted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivitySVNContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.SVNCommitted
}

case class ProjectActivityGitPushed(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityGitPushedContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.GitPushed
}

case class ProjectActivityGitRepositoryCreated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityGitRepositoryCreatedContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.GitRepositoryCreated
}

/** content is a ProjectActivityEditMemberContent, or a ProjectActivityGroupedEditMemberContent after grouping. */
case class ProjectActivityProjectUserAdded(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  /**
   * Code 15 goes into groupKey through this def, which keeps additions from ever merging with
   * deletions (code 16).
   */
  def activityType: ActivityType = ActivityType.ProjectUserAdded
}

/** content is a ProjectActivityEditMemberContent, or a ProjectActivityGroupedEditMemberContent after grouping. */
case class ProjectActivityProjectUserDeleted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.ProjectUserDeleted
}

/**
 * Created, updated and commented pull request activities share ProjectActivityPullRequestContent.
 */
case class ProjectActivityPullRequestCreated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityPullRequestContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.PullRequestCreated
}

case class ProjectActivityPullRequestUpdated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityPullRequestContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.PullRequestUpdated
}

case class ProjectActivityPullRequestCommented(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityPullRequestContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.PullRequestCommented
}

case class ProjectActivityVersionCreated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityVersionContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.VersionCreated
}

/**
 * Version updates have their own content type, while creation and deletion share
 * ProjectActivityVersionContent.
 */
case class ProjectActivityVersionUpdated(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityVersionUpdatedContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.VersionUpdated
}

case class ProjectActivityVersionDeleted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityVersionContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.VersionDeleted
}

/**
 * Group additions and deletions share ProjectActivityProjectGroupContent and are never merged by
 * grouping, which reads only member-edit contents.
 */
case class ProjectActivityProjectGroupAdded(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityProjectGroupContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.ProjectGroupAdded
}

case class ProjectActivityProjectGroupDeleted(
    id: ProjectActivityId,
    projectId: ProjectId,
    content: ProjectActivityProjectGroupContent,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) extends ProjectActivity {
  def activityType: ActivityType = ActivityType.ProjectGroupDeleted
}
