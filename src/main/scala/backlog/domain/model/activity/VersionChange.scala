/*
 * One changed version field. newValue comes before oldValue positionally, so name the arguments.
 */
package backlog.domain.model.activity

case class VersionChange(field: String, newValue: String, oldValue: String)
