package backlog.domain.model.issue

// The ids print as their bare number: the full-text index and the changelog XML store them through toString.

case class IssueId(value: Int) {
  override def toString: String = value.toString
}

case class CommentId(value: Int) {
  override def toString: String = value.toString
}

case class AttachmentId(value: Int) {
  override def toString: String = value.toString
}

case class IssueCategorySummaryId(value: Int) {
  override def toString: String = value.toString
}

case class IssueMilestoneSummaryId(value: Int) {
  override def toString: String = value.toString
}
