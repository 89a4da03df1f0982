package backlog.domain.model.config

/**
 * The markup a space or project writes its texts in; key is the stored code.
 */
sealed abstract class TextFormattingRule(val key: String)

object TextFormattingRule {

  case object Backlog extends TextFormattingRule("backlog")

  case object Markdown extends TextFormattingRule("markdown")

  val all: Seq[TextFormattingRule] = Seq(Backlog, Markdown)

  /**
   * The rule of a stored key; an unknown key throws IllegalArgumentException.
   */
  def apply(key: String): TextFormattingRule =
    all.find(_.key == key).getOrElse(throw new IllegalArgumentException(s"Unknown text formatting rule. (key:$key)"))

}
