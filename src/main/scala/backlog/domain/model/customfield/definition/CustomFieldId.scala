package backlog.domain.model.customfield.definition

/** Prints as its bare value: index field names are built from `id.toString`. */
case class CustomFieldId(value: Int) {
  override def toString: String = value.toString

  /** The value; a field always carries its id, so `default` is never used. */
  def getOrElse(default: => Int): Int = value
}
