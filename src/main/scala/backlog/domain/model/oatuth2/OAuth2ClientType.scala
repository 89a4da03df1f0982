package backlog.domain.model.oatuth2

/** OAuth 2.0 client type (RFC 6749 2.1); stored as its numeric id. */
sealed abstract class OAuth2ClientType(val id: Int)

object OAuth2ClientType {
  /** Can keep its client secret confidential (e.g. a server-side application). */
  case object Confidential extends OAuth2ClientType(1)
  /** Cannot keep a secret (e.g. a native or browser application). */
  case object Public extends OAuth2ClientType(2)

  def apply(id: Int): OAuth2ClientType = id match {
    case Confidential.id => Confidential
    case Public.id       => Public
    case _               => throw new IllegalArgumentException(s"Unknown OAuth2 client type: $id")
  }
}
