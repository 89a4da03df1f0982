/*
 * Checks the MySQL-backed OAuth 2.0 repositories against a live test database. Each test gets its
 * repository from TestServers, writes through the repository or a DAO, and reads the rows back
 * through the lookups being tested. Keys come from unique(), so rows from other tests and runs do
 * not interfere. Absence is checked with missing(...), which is asserted true where no row should
 * match.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.oatuth2._
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.mysql.OAuth2AuthorizationCodeDao
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** OAuth 2.0 clients, their descriptions, authorization codes and access tokens. */
class OAuth2RepositoriesOnDBTest {

  /**
   * Truncated to whole seconds so that timestamps written and read back can be compared with
   * assertEquals, whatever fraction of a second the clock held.
   */
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)

  /**
   * A fresh client is enabled. It is found by id alone, by id with disabled = false, and by id
   * with the right secret. Asking for a disabled client or giving a wrong secret finds nothing.
   */
  @Test def clientsAreFoundByIdDisabledFlagAndSecret(): Unit = {
    val repo = TestServers.instance[OAuth2ClientRepositoryOnDB]
    val client = OAuth2Client(s"client${unique()}", OAuth2ClientType.Public, "secret", "authorization_code",
      "https://app.example.com/cb", "ja", "https://app.example.com/i.png", disabled = false, None, now, None, now)
    assertEquals(client, await(repo.add(client)))
    val id = OAuth2ClientId(client.clientId)
    assertEquals(client, await(repo.clientOfId(id)))
    assertEquals(client, await(repo.clientOfId(id, disabled = false)))
    assertEquals(client, await(repo.clientOfClientIdAndSecret(id, "secret")))
    assertTrue(missing(repo.clientOfId(id, disabled = true)))
    assertTrue(missing(repo.clientOfClientIdAndSecret(id, "wrong")))

    // After the update the client is disabled and confidential, so only the lookup with disabled =
    // true finds it, and it returns the changed type.
    await(repo.update(client.copy(disabled = true, clientType = OAuth2ClientType.Confidential)))
    assertEquals(client.copy(disabled = true, clientType = OAuth2ClientType.Confidential), await(repo.clientOfId(id, disabled = true)))
    // Appending one character gives no match, so the id must match exactly.
    assertTrue(missing(repo.clientOfId(OAuth2ClientId(client.clientId + "x"))))
  }

  /**
   * No client row is added, because a description is tied to the client only by the plain string
   * clientId.
   */
  @Test def descriptionsAreListedPerClientAndRemoved(): Unit = {
    val repo = TestServers.instance[OAuth2ClientDescriptionRepositoryOnDB]
    val clientId = s"client${unique()}"
    // Each element is the value that add returned, and the destructuring keeps the order of the
    // language list: ja first, then en.
    val Seq(ja, en) = Seq("ja", "en").map(lang => await(repo.add(OAuth2ClientDescription(OAuth2ClientDescriptionId(unique()),
      clientId, lang, s"name-$lang", "d", "https://app.example.com", now, now))))
    assertEquals(ja, await(repo.descriptionsOfId(ja.id)))
    // Compared as sets, because the order of descriptions within one client is not asserted.
    assertEquals(Set(ja, en), await(repo.allDescriptionsOfClientId(clientId)).toSet)
    await(repo.remove(ja))
    assertEquals(List(en), await(repo.allDescriptionsOfClientId(clientId)))
    assertTrue(missing(repo.descriptionsOfId(ja.id)))
  }

  /**
   * Codes are inserted through the DAO, and the repository is used only to read and remove them.
   * c1 and c2 belong to user, while c3 belongs to user + 1, so it must survive removal by user.
   */
  @Test def authorizationCodesAreFoundAndRemovedByCodeOrUser(): Unit = {
    val repo = TestServers.instance[OAuth2AuthorizationCodeRepositoryOnDB]
    val user = unique()
    val Seq(c1, c2, c3) = Seq(user, user, user + 1).map { u =>
      OAuth2AuthorizationCodeDao.create(s"code${unique()}", u, "client", Some("st"), None, None, now, None, now).code
    }
    // The DAO row comes back wrapped in domain ids: the Int user becomes UserId and the client
    // string becomes OAuth2ClientId.
    assertEquals(OAuth2AuthorizationCode(c1, UserId(user), OAuth2ClientId("client"), Some("st"), None, None, now, None, now),
      await(repo.authorizationCode(c1)))
    await(repo.remove(c1))
    assertTrue(missing(repo.authorizationCode(c1)))
    // c1 is already gone, so this removes c2 and leaves c3 of the other user.
    await(repo.removeByUserId(UserId(user)))
    assertTrue(missing(repo.authorizationCode(c2)))
    assertEquals(c3, await(repo.authorizationCode(c3)).code)
  }

  /**
   * t1 has user and client, t2 has another user and the same client, and t3 has user and
   * otherClient. This lets each removal be checked against what it must leave behind.
   */
  @Test def accessTokensAreFoundByTokenRefreshTokenAndUserAndRemovedPerClientOrUser(): Unit = {
    val repo = TestServers.instance[OAuth2AccessTokenRepositoryOnDB]
    val (user, client, otherClient) = (UserId(unique()), OAuth2ClientId(s"c${unique()}"), OAuth2ClientId(s"c${unique()}"))
    def token(u: UserId, c: OAuth2ClientId) =
      await(repo.add(OAuth2AccessToken(u, c, s"at${unique()}", s"rt${unique()}", None, now, None, now)))
    val t1 = token(user, client)
    val t2 = token(UserId(user.value + 1), client)
    val t3 = token(user, otherClient)
    assertEquals(t1, await(repo.accessToken(t1.accessToken)))
    assertEquals(t1, await(repo.accessTokenOfRefreshToken(t1.refreshToken)))
    assertEquals(t3, await(repo.accessTokenOfUserIdAndClientId(user, otherClient.value)))
    // An access token string does not match as a refresh token, so the two columns are looked up
    // separately.
    assertTrue(missing(repo.accessTokenOfRefreshToken(t1.accessToken)))

    // The access token stays unchanged and is the key for reading the token back. The refresh
    // token and the updated time change.
    await(repo.update(t1.copy(refreshToken = "renewed" + t1.refreshToken, updated = now.plusHours(1))))
    assertEquals(t1.copy(refreshToken = "renewed" + t1.refreshToken, updated = now.plusHours(1)), await(repo.accessToken(t1.accessToken)))

    // Removes t1 and t2, which share client, and leaves t3. The later removeByUserId then takes
    // t3.
    await(repo.removeOfClientId(client))
    assertTrue(missing(repo.accessToken(t1.accessToken)) && missing(repo.accessToken(t2.accessToken)))
    assertEquals(t3, await(repo.accessToken(t3.accessToken)))
    await(repo.removeByUserId(user))
    assertTrue(missing(repo.accessTokenOfUserIdAndClientId(user, otherClient.value)))
  }
}
