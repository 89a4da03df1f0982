/*
 * Integer ids for workflow steps and work items; each prints as its bare number.
 */
package backlog.domain.model.issue.workflow

case class StepId(value: Int) {
  override def toString: String = value.toString
}

case class WorkItemId(value: Int) {
  override def toString: String = value.toString
}
