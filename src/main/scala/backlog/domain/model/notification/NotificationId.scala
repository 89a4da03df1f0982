/*
 * Long id of a notification; NotifiedUser exposes it as id.
 */
package backlog.domain.model.notification

case class NotificationId(value: Long)
