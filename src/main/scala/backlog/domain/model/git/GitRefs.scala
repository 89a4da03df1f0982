package backlog.domain.model.git

/** The branch names of a git repository, as the git server lists them. */
case class GitRefs(branches: Seq[String])
