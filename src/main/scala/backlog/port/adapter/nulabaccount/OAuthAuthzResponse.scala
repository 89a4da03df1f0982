/*
 * Builds an OAuth authorization-code response from query parameters. The companion factory pairs
 * it with a CodeValidator and calls validate at once, so any validation failure reaches the caller
 * instead of a response. The constructor block copies the usable parameters into the inherited map
 * and installs the validator before that check runs.
 */
package backlog.port.adapter.nulabaccount

import net.smartam.leeloo.client.response.OAuthClientResponse
import net.smartam.leeloo.client.validator.{CodeValidator, OAuthClientValidator}

object OAuthAuthzResponse {

  def oauthCodeAuthzResponse(queryParameters: Map[String, Seq[String]]): OAuthAuthzResponse = {
    val oauthResponse = new OAuthAuthzResponse(queryParameters, new CodeValidator)
    oauthResponse.validate()
    oauthResponse
  }

}

class OAuthAuthzResponse(queryParameters: Map[String, Seq[String]],
                         oauthClientValidator: OAuthClientValidator) extends OAuthClientResponse {

  {
    // Only parameters whose values are all non-empty are taken over, using the first value
    queryParameters foreach { case (key, values) =>
      // For example, "code" -> Seq("abc", "") is skipped, while "code" -> Seq("abc", "def") stores
      // "abc".
      if (values.nonEmpty && values.forall(_.nonEmpty)) {
        parameters.put(key, values.head)
      }
    }
    // This must be set before validate is called, which the companion factory does right after
    // construction.
    this.validator = oauthClientValidator
  }

  override def getParam(param: String): String = parameters.get(param)

  override def setResponseCode(responseCode: Int): Unit = this.responseCode = responseCode

  override def setContentType(contentType: String): Unit = this.contentType = contentType

  override def setBody(body: String): Unit = this.body = body

  /**
   * This only delegates to the inherited check, which uses the validator installed in the
   * constructor.
   */
  override def validate(): Unit = super.validate()

}
