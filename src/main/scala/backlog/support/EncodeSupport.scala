package backlog.support

import java.net.URLEncoder

/**
 * Encoding helpers.
 */
object EncodeSupport {

  /**
   * Encodes a value for use in a URL query (UTF-8, form encoding: a space becomes "+").
   */
  def encodeUrl(value: String): String = URLEncoder.encode(value, "UTF-8")

}
