package backlog.domain.model

import java.text.MessageFormat
import java.util.Locale

import backlog.domain.model.project.{ Priority, Resolution, Status }
import backlog.domain.model.pullrequest.PullRequestStatus

/**
 * A user's localized texts: message patterns by key (java.text.MessageFormat syntax, e.g.
 * "{0} ({1} min ago)"), formatted in the user's locale. A key without a pattern gives the key
 * itself. Names of statuses, priorities and resolutions are looked up as "status.<id>",
 * "priority.<id>" and "resolution.<id>", falling back to the stored name; pull request statuses
 * as "pullRequest.status.<id>".
 */
case class Messages(patterns: Map[String, String], locale: Locale = Locale.ENGLISH) {

  def apply(key: String, args: Any*): String =
    patterns.get(key) match {
      case Some(pattern) => new MessageFormat(pattern, locale).format(args.map(_.asInstanceOf[AnyRef]).toArray)
      case None          => key
    }

  def statusName(status: Status): String = patterns.getOrElse(s"status.${status.id}", status.name)

  def priorityName(priority: Priority): String = patterns.getOrElse(s"priority.${priority.id}", priority.name)

  def resolutionName(resolution: Resolution): String =
    patterns.getOrElse(s"resolution.${resolution.id}", resolution.name)

  def pullRequestStatusName(status: PullRequestStatus): String = pullRequestStatusName(status.id)

  def pullRequestStatusName(statusId: Int): String = apply(s"pullRequest.status.$statusId")

}
