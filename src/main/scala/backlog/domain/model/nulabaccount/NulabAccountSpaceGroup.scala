/*
 * Holds a group of an apps space as the account service describes it, with its join settings and
 * its members.
 */
package backlog.domain.model.nulabaccount

case class NulabAccountSpaceGroup(key: String,
                                  name: String,
                                  autoSelect: Boolean,
                                  membersJoinable: Boolean,
                                  guestsJoinable: Boolean,
                                  members: List[NulabAccountGroupMember])
