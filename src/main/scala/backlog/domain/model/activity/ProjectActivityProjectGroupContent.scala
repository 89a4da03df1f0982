/*
 * Activity content that lists groups; it is a List, unlike the Seq fields elsewhere.
 */
package backlog.domain.model.activity

case class ProjectActivityProjectGroupContent(groups: List[GroupSnapshot]) extends ProjectActivityContent
