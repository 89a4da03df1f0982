package backlog.domain.model.wiki

/** A tag on a wiki page; `displayOrder` is the tag's position among the page's tags, from 0. */
case class TagLink(wikiId: WikiId, tagId: TagId, displayOrder: Option[Int])

object TagLink {
  def create(wikiId: WikiId, tagId: TagId, displayOrder: Option[Int]): TagLink = TagLink(wikiId, tagId, displayOrder)
}
