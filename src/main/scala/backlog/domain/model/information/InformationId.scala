/*
 * Wraps the numeric id of an Information announcement.
 */
package backlog.domain.model.information

case class InformationId(value: Int)
