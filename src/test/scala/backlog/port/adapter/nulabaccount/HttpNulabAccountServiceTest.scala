/*
 * Drives HttpNulabAccountService against the account server configured in the settings.
 * buildAuthenticationUrl yields a sign-in URL. callback follows that URL one hop, without
 * redirects, to read the query the server sends back. negotiateCallback trades that query for an
 * account, and disconnect and unregisterApplication then undo the link. Each test signs in to a
 * fresh space key, so codes and links from one test don't reach another.
 */
package backlog.port.adapter.nulabaccount

import java.net.{ HttpURLConnection, URI, URL, URLDecoder }

import backlog.TestServers
import backlog.TestServers.{ await, unique }
import backlog.domain.model.nulabaccount._
import backlog.port.adapter.ClientFixtures._
import net.smartam.leeloo.common.exception.OAuthProblemException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Sign-in, token exchange, account linking and the account API against the account server's
 * stand-in (stubs/account, started by .ci/run at the settings' nulabAccount URLs): it signs in
 * alice at once and knows the apps space "apps".
 */
class HttpNulabAccountServiceTest {

  private val service = TestServers.instance[HttpNulabAccountService]
  private val signInSpace = space.copy(spaceKey = s"s${unique()}")
  private val baseUrl = "https://demo.localhost"

  /**
   * Parses a raw query into decoded names mapped to all their values. For example, a=1&a=2&b=x
   * gives a -> Seq(1, 2) and b -> Seq(x). A URL with no query gives an empty map. Every pair must
   * contain '=' for kv(1) to exist.
   */
  private def query(url: String): Map[String, Seq[String]] =
    Option(new URI(url).getRawQuery).toSeq.flatMap(_.split('&')).map(_.split("=", 2)).map(kv =>
      URLDecoder.decode(kv(0), "UTF-8") -> URLDecoder.decode(kv(1), "UTF-8")).groupBy(_._1).mapValues(_.map(_._2))

  /** Where the account server sends the browser back after the sign-in at `url`. */
  private def callback(url: String): Map[String, Seq[String]] = {
    val c = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    // Redirects are not followed, so the 302 and its Location header can be read instead of the
    // callback page being loaded.
    c.setInstanceFollowRedirects(false)
    try {
      assertEquals(302, c.getResponseCode)
      query(c.getHeaderField("Location"))
    }
    finally c.disconnect()
  }

  @Test def signInIsExchangedForTheAccountWhichIsLinkedUntilDisconnected(): Unit = {
    val signIn = service.buildAuthenticationUrl(signInSpace, baseUrl, Some("/view/A-1"))
    assertEquals(TestServers.configuration.nulabAccount.oauthSigninUrl, signIn.takeWhile(_ != '?'))
    val asked = query(signIn).mapValues(_.head)
    assertEquals(s"space-1-${signInSpace.spaceKey}", asked("client_id"))
    // The return path travels in the callback's url parameter, percent-encoded, and comes back
    // decoded by query.
    assertEquals(s"$baseUrl/account/callback?url=%2Fview%2FA-1", asked("redirect_uri"))
    // state is checked only for its length of 10 here; below, it must come back unchanged in the
    // callback.
    assertEquals(("code", "nulab", 10), (asked("response_type"), asked("scope"), asked("state").length))

    val back = callback(signIn)
    assertEquals((Seq("/view/A-1"), Seq(asked("state"))), (back("url"), back("state")))
    assertEquals(NegotiationSuccess("N-alice", "alice", "Alice", "alice@example.test"),
      await(service.negotiateCallback(back, signInSpace, baseUrl)))
    assertEquals(DisconnectSuccess, await(service.disconnect(signInSpace, "N-alice")))
    // A second disconnect of the same account fails, because the link is already gone.
    assertTrue(await(service.disconnect(signInSpace, "N-alice")).isInstanceOf[DisconnectFailed])
  }

  @Test def refusedTokenCancelledAndCodelessCallbacksFailTheSignIn(): Unit = {
    val back = callback(service.buildAuthenticationUrl(signInSpace, baseUrl, None))
    assertTrue(await(service.negotiateCallback(back, signInSpace, baseUrl)).isInstanceOf[NegotiationSuccess])
    // Reusing the same callback replays a code that was already exchanged, and the token endpoint
    // refuses it with invalid_grant.
    await(service.negotiateCallback(back, signInSpace, baseUrl)) match {
      case LoginFailed(e: OAuthProblemException) => assertEquals("invalid_grant", e.getError)
      case other                                 => fail(s"a used code gave $other")
    }
    // A callback carrying error_code counts as cancelled, while one with a state but no code
    // fails.
    assertEquals(LoginCancelled, await(service.negotiateCallback(Map("error_code" -> Seq("0")), signInSpace, baseUrl)))
    assertTrue(await(service.negotiateCallback(Map("state" -> Seq("x")), signInSpace, baseUrl)).isInstanceOf[LoginFailed])
  }

  @Test def accountApiAnswersSpacesAndAccountsAndUnregistersTheClient(): Unit = {
    assertTrue(await(service.isOk()))
    val apps = await(service.getSpace("apps"))
    assertEquals(("Apps space", List("N-alice", "N-bob"), List(true, false)),
      (apps.name, apps.members.map(_.nulabUserId), apps.members.map(_.active)))
    assertEquals(List(NulabAccountSpaceGroup("dev", "Developers", true, true, false, List(NulabAccountGroupMember(
      NulabAccountGroupRole("owner"), None, "N-alice", "alice@example.test", Some("alice"), Some("Alice"))))), apps.groups)
    assertEquals(NulabAccountOriginalData("N-bob", "bob", "Bob", "bob@example.test"),
      await(service.nulabAccountOriginalDataByNulabId("N-bob")))
    assertTrue(scala.util.Try(await(service.getSpace("none"))).isFailure)

    val back = callback(service.buildAuthenticationUrl(signInSpace, baseUrl, None))
    assertTrue(await(service.negotiateCallback(back, signInSpace, baseUrl)).isInstanceOf[NegotiationSuccess])
    await(service.unregisterApplication(signInSpace))
    // The second unregister fails, which shows the first one removed the client.
    assertTrue(scala.util.Try(await(service.unregisterApplication(signInSpace))).isFailure)
  }
}
