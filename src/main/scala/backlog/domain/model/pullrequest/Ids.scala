package backlog.domain.model.pullrequest

// The ids print as their bare value, like the other ids of the model.

case class PullRequestId(value: Int) {
  override def toString: String = value.toString
}

case class PullRequestCommentId(value: Int) {
  override def toString: String = value.toString
}

case class PullRequestAttachmentId(value: Int) {
  override def toString: String = value.toString
}
