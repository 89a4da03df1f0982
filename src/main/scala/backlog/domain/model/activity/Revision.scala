package backlog.domain.model.activity

/** A pushed commit as shown in a push activity. */
case class Revision(rev: String, comment: String)
