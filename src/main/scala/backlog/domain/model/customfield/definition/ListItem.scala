package backlog.domain.model.customfield.definition

/** A choice of a list field; items sort by display order, then id. */
case class ListItem(id: Int, label: String, displayOrder: Int) extends Ordered[ListItem] {
  override def compare(that: ListItem): Int =
    if (displayOrder != that.displayOrder) Integer.compare(displayOrder, that.displayOrder)
    else Integer.compare(id, that.id)
}
