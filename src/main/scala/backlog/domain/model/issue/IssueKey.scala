package backlog.domain.model.issue

import scala.util.Try

/** The key of an issue: its project's key and its number in that project, written `PROJECT-12`. */
case class IssueKey(projectKey: String, keyId: Int) {
  override def toString: String = s"$projectKey-$keyId"
}

object IssueKey {
  // the project key is everything before the last '-', the number everything after it
  private val Pattern = """(.+)-([0-9]+)""".r

  /** Parses `PROJECT-12`; None when the text is not a key or the number does not fit an Int. */
  def extract(value: String): Option[IssueKey] = value match {
    case Pattern(projectKey, keyId) => Try(keyId.toInt).toOption.map(IssueKey(projectKey, _))
    case _                          => None
  }

  /** Parses `PROJECT-12`, throwing IllegalArgumentException when the text is not a key. */
  def apply(value: String): IssueKey =
    extract(value).getOrElse(throw new IllegalArgumentException(s"Not an issue key: $value"))
}
