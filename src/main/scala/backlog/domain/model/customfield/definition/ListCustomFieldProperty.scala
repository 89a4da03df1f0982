package backlog.domain.model.customfield.definition

/**
 * @param allowAddItem whether users may add items while entering a value
 * @param allowInput   whether free "other" text may be entered besides the items
 */
case class ListCustomFieldProperty(items: List[ListItem], allowAddItem: Boolean, allowInput: Boolean) {

  /** Highest item id handed out so far (0 without items); a new item takes the next one. */
  def seq: Int = if (items.isEmpty) 0 else items.map(_.id).max
}
