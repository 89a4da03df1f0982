/*
 * Typed ids: a client is identified by a string, and a client description by an integer.
 */
package backlog.domain.model.oatuth2

case class OAuth2ClientId(value: String)

case class OAuth2ClientDescriptionId(value: Int)
