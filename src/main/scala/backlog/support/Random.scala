package backlog.support

import java.security.SecureRandom

/**
 * Random values for tokens and states, from a SecureRandom.
 */
object Random {

  private val chars = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')

  private val random = new SecureRandom()

  /**
   * A string of `length` random ASCII letters and digits.
   */
  def makeString(length: Int): String =
    Seq.fill(length)(chars(random.nextInt(chars.length))).mkString

}
