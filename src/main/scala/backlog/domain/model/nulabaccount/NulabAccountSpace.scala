package backlog.domain.model.nulabaccount

/** An apps space of the account service, with its member accounts and groups. */
case class NulabAccountSpace(name: String, members: List[NulabAccountSpaceAccount], groups: List[NulabAccountSpaceGroup])
