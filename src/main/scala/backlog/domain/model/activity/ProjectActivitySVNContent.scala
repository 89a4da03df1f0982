/*
 * Activity content for a Subversion commit: a revision number and a comment, linking nothing.
 */
package backlog.domain.model.activity

case class ProjectActivitySVNContent(rev: Int, comment: String) extends ProjectActivityContent
