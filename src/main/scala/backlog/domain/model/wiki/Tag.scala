package backlog.domain.model.wiki

/** A wiki tag; names are unique in a project. */
case class Tag(id: TagId, name: String)
