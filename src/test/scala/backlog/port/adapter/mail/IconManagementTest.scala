/*
 * Runs one test twice, once over the local file store and once over S3. It stores an original
 * 60×40 PNG icon for a fresh user, then asks IconManagement for that user's icon URL at both
 * sizes. sizeOf must report 100×100 for the large URL and 32×32 for the small one. A second
 * request must give the same URL, and a user with no stored icon must fail with
 * NoSuchElementException.
 */
package backlog.port.adapter.mail

import backlog.TestServers._
import backlog.domain.model.space.{ SpaceId, UserIconResourceRepository, UserId }
import backlog.port.adapter.FileStores._
import com.nulabinc.backlogmail.arguments.servicewrapper.IconManagement
import com.nulabinc.backlogmail.domain.model.space.User
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** The icon URLs that mails show, from local files (false) or S3 (true). */
class IconManagementTest {

  @ParameterizedTest
  @ValueSource(booleans = Array(false, true))
  def givesTheUrlOfAUsersIconAtBothSizes(s3: Boolean): Unit = {
    val iconManagement = store[IconManagement](s3)
    // withoutIcon never gets a stored file, so it drives the failure case.
    val (spaceId, userId, withoutIcon) = (unique(), unique(), unique())
    await(store[UserIconResourceRepository](s3).storeOriginalIconFile(image("png", 60, 40), "me.png", SpaceId(spaceId), UserId(userId)))
    def user(id: Int) = {
      val u = new User
      u.setId(id)
      u.setSpaceId(spaceId)
      u.setIcon(s"UserIcon.action?iconId=$id")
      u
    }
    def url(u: User, large: Boolean) =
      // Only the local variant takes an output directory; S3 uses the two-argument overload.
      if (s3) iconManagement.getUserIconUrl(u, large) else iconManagement.getUserIconUrl(u, large, "target/mail")

    assertEquals(s3, iconManagement.useS3())
    val large = url(user(userId), true)
    assertEquals((100, 100), sizeOf(large))
    assertEquals((32, 32), sizeOf(url(user(userId), false)))
    assertEquals(large.toString, url(user(userId), true).toString)
    assertTrue(failure(url(user(withoutIcon), true)).isInstanceOf[NoSuchElementException])
  }
}
