/*
 * A project member as recorded in a member-edit activity; the name may be absent.
 */
package backlog.domain.model.activity

import backlog.domain.model.space.UserId

case class ProjectMemberSnapshot(id: UserId, name: Option[String], nulabAccount: Option[NulabAccountSnapshot])
