/*
 * One changed pull-request field. newValue comes before oldValue positionally, so name the
 * arguments when constructing it.
 */
package backlog.domain.model.activity

case class PullRequestChange(field: String, newValue: String, oldValue: String)
