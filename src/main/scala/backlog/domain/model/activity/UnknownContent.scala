package backlog.domain.model.activity

/** Content kept as its raw JSON text. */
case class UnknownContent(json: String) extends ProjectActivityContent
