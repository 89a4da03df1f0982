package backlog.domain.model.git

// The ids print as their bare value: file paths are built from `repositoryId.toString`.

case class GitId(value: Int) {
  override def toString: String = value.toString
}

case class GitRepositoryId(value: Int) {
  override def toString: String = value.toString
}

case class RevisionId(value: Int) {
  override def toString: String = value.toString
}
