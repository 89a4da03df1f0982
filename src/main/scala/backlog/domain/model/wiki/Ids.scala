package backlog.domain.model.wiki

// The ids print as their bare value: the wiki search index stores `wikiId.toString`.

case class WikiId(value: Int) {
  override def toString: String = value.toString
}

case class WikiHistoryId(value: Int) {
  override def toString: String = value.toString
}

case class WikiAttachmentId(value: Int) {
  override def toString: String = value.toString
}

case class TagId(value: Int) {
  override def toString: String = value.toString
}
