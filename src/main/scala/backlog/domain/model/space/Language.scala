package backlog.domain.model.space

/**
 * Language of a space, a user or a piece of information. `value` is the code stored in LANG columns;
 * `tag` is its IETF language tag.
 */
sealed abstract class Language(val value: String, val tag: String)

object Language {
  case object Japanese extends Language("ja", "ja")
  case object English  extends Language("en", "en")

  val all: List[Language] = List(Japanese, English)

  /** The language stored under `value`, or None when the code is unknown. */
  def extract(value: String): Option[Language] = all.find(_.value == value)

  def apply(value: String): Language =
    extract(value).getOrElse(throw new IllegalArgumentException(s"Unknown language: $value"))
}
