/*
 * A typed Long wrapper that keeps activity ids apart from other id types.
 */
package backlog.domain.model.activity

case class ProjectActivityId(value: Long)
