/*
 * Int id of a temporary upload; toString is the case-class default, e.g. TemporaryAttachmentId(5).
 */
package backlog.domain.model.temp

case class TemporaryAttachmentId(value: Int)
