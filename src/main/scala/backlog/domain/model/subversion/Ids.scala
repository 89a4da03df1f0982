package backlog.domain.model.subversion

// The ids print as their bare value, like the other ids of the model.

case class SubversionId(value: Int) {
  override def toString: String = value.toString
}

case class SubversionRepositoryId(value: Int) {
  override def toString: String = value.toString
}
