package backlog.domain.model.sharedfile

/** Prints as its bare value, like the other ids of the model. */
case class SharedFileId(value: Int) {
  override def toString: String = value.toString
}
