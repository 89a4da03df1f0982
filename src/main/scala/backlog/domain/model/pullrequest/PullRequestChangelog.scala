package backlog.domain.model.pullrequest

/** One field changed by a pull request comment; values are stored as text (a status as its id). */
case class PullRequestChangelog(field: String, originalValue: Option[String], newValue: Option[String])
