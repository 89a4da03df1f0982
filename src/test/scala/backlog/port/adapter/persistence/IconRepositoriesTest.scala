/*
 * Checks the icon and logo repositories; most tests run twice, with the boolean choosing local
 * files or S3 through store. User icons are stored from an original and read back at 32 and 100
 * pixel squares. Space logos and project icons are put straight into the store and read back
 * through their repositories. The image tool's resize flags and the upload of three icon sizes to
 * the public bucket are checked too.
 */
package backlog.port.adapter.persistence

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, File, FileInputStream }
import java.net.URL
import java.nio.file.{ Files, StandardOpenOption }
import java.time.ZonedDateTime

import backlog.TestServers._
import backlog.domain.model.error.{ FailStoringCauseType, StoringUserIconException }
import backlog.domain.model.project.{ Project, ProjectIconRepository, ProjectId }
import backlog.domain.model.space._
import backlog.port.adapter.FileStores._
import backlog.port.adapter.image.ImageMagickUtil
import backlog.support.LocalImageResource
import com.amazonaws.services.s3.model.AmazonS3Exception
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** User icons, space logos and project icons on local files (false) and on S3 (true). */
class IconRepositoriesTest {

  private val now = ZonedDateTime.now()
  /**
   * The S3 key prefix of a space is the MD5 hex of its id written in binary digits; for example,
   * space 5 hashes the text "101".
   */
  private def spaceHash(spaceId: Int) = DigestUtils.md5Hex(Integer.toBinaryString(spaceId))
  /**
   * Local images live under configuration.imageHome, one directory per space id.
   */
  private def localFile(path: String) = new File(configuration.imageHome, path)

  @ParameterizedTest
  @ValueSource(booleans = Array(false, true))
  def storesAUserIconAtEachSizeAndReplacesIt(s3: Boolean): Unit = {
    val repository = store[UserIconResourceRepository](s3)
    // Keeps the user id small, so that userId * 10 + 1 later gives an id whose decimal text begins
    // with this one's, for example 42 and 421.
    val (spaceId, userId) = (SpaceId(unique()), UserId(unique() % 100000 + 1))
    val stored = await(repository.storeOriginalIconFile(image("png", 60, 40), "me.png", spaceId, userId))
    // A 60x40 original comes back as a 32x32 normal icon and a 100x100 large one, so both sizes
    // are squares whatever the aspect of the original.
    assertEquals((32, 32), sizeOf(stored.normal.url))
    assertEquals((100, 100), sizeOf(stored.large.url))
    val path = s"UserIcon.action?iconId=$userId"
    // The same sizes are reached through the UserIcon.action path that names the user by iconId.
    assertEquals((32, 32), sizeOf(await(repository.iconOfPath(spaceId, path, UserIconSize.Thumbnail)).url))
    assertEquals((100, 100), sizeOf(await(repository.iconOfPath(spaceId, path, UserIconSize.Large)).url))

    // a JPEG stored later is the icon from then on (on local files the PNG is removed), and
    // stays it when user <userId>1 stores one
    newerOnS3(s3)
    await(repository.storeOriginalIconFile(image("jpeg", 30, 50), "me.JPG", spaceId, userId))
    newerOnS3(s3)
    // User 421's PNG must not be taken as user 42's icon, so the lookup by file name must not
    // match on a prefix.
    await(repository.storeOriginalIconFile(image("png", 10, 10), "me.png", spaceId, UserId(userId.value * 10 + 1)))
    val large = await(repository.originalIcon(spaceId, userId, UserIconSize.Large)).url
    // For user 42 the path must end in "/42.jpeg", the later upload, and not in the other user's
    // file.
    assertTrue(large.getPath.endsWith(s"/$userId.jpeg"), large.toString)
    assertEquals((100, 100), sizeOf(large))
    assertEquals(s3, new File(stored.large.url.toURI).exists)
  }

  @ParameterizedTest
  @ValueSource(booleans = Array(false, true))
  def refusesWhatIsNotASupportedImageAndFailsOnAMissingIcon(s3: Boolean): Unit = {
    val repository = store[UserIconResourceRepository](s3)
    val (spaceId, userId) = (SpaceId(unique()), UserId(unique()))
    def cause(file: File, name: String) =
      // The failed future's exception is cast to StoringUserIconException, and only its cause type
      // is compared.
      failure(await(repository.storeOriginalIconFile(file, name, spaceId, userId))).asInstanceOf[StoringUserIconException].causeType
    // Overwrites a fresh PNG's file with the given bytes, giving a .png name with arbitrary
    // content.
    def file(bytes: Array[Byte]) = Files.write(image("png", 10, 10).toPath, bytes).toFile
    val big = image("png", 10, 10)
    // One MiB of zero bytes appended to a valid PNG makes the file large enough to be refused for
    // its length.
    Files.write(big.toPath, new Array[Byte](1024 * 1024), StandardOpenOption.APPEND)

    // A valid image under a .txt name is refused as UnsupportedImage, so the name's extension is
    // checked as well as the content.
    assertEquals(FailStoringCauseType.UnsupportedImage, cause(image("png", 10, 10), "me.txt"))
    assertEquals(FailStoringCauseType.InvalidImage, cause(file("not an image".getBytes("UTF-8")), "me.png"))
    // An empty file is refused for its length, not as an invalid image.
    assertEquals(FailStoringCauseType.ContentLength, cause(file(Array.emptyByteArray), "me.png"))
    assertEquals(FailStoringCauseType.ContentLength, cause(big, "me.png"))
    assertTrue(missing(repository.originalIcon(spaceId, userId, UserIconSize.Large)))
    if (s3) {
      // With a bucket name that does not exist, the S3 client's AmazonS3Exception is what the
      // future fails with.
      val noBucket = injectorWith("backlog.s3.privateBucketName = no-such-bucket").getInstance(classOf[UserIconResourceRepositoryOnS3])
      assertTrue(failure(await(noBucket.storeOriginalIconFile(image("png", 10, 10), "me.png", spaceId, userId))).isInstanceOf[AmazonS3Exception])
    }
  }

  /** The resize flags of the image tool that resizes the icons: shrinkOnly and enlargeOnly. */
  @Test
  def resizesOnlyTheWayItsFlagsAllow(): Unit = {
    def resized(size: Int, shrinkOnly: Boolean, enlargeOnly: Boolean) = {
      val out = new ByteArrayOutputStream
      val in = new FileInputStream(image("png", 200, 120))
      // Width and height are both size, and the 200x120 source is read from a fresh PNG file that
      // is closed even if resize throws.
      try instance[ImageMagickUtil].resize(in, out, size, size, "png", true, shrinkOnly, enlargeOnly) finally in.close()
      sizeOf(new ByteArrayInputStream(out.toByteArray))
    }
    // shrinkOnly leaves 200x120 alone in a 400 box but fits it to 100x60 in a 100 box; enlargeOnly
    // grows it to 400x240 in a 400 box and leaves it alone in a 100 box. The aspect ratio is kept
    // each time.
    assertEquals((200, 120), resized(400, shrinkOnly = true, enlargeOnly = false))
    assertEquals((100, 60), resized(100, shrinkOnly = true, enlargeOnly = false))
    assertEquals((400, 240), resized(400, shrinkOnly = false, enlargeOnly = true))
    assertEquals((200, 120), resized(100, shrinkOnly = false, enlargeOnly = true))
  }

  /** Bound to the trait in every configuration. */
  @Test
  def uploadsTheThreeSizesOfAUserIconToTheServedBucket(): Unit = {
    val repository = instance[UserIconRemoteRepositoryOnS3]
    val spaceId = SpaceId(unique())
    def resource(width: Int, height: Int) = LocalImageResource(image("png", width, height).toURI.toURL)
    // The three resources are passed in the order original, large and thumbnail, matching the
    // sizes checked below.
    val name = await(repository.store(spaceId, resource(60, 40), resource(100, 100), resource(32, 32)))
    assertTrue(name.endsWith(".png"), name)
    val s3 = configuration.s3
    // The public URL is built from the endpoint, public bucket, CDN root, the space's icon
    // directory and the returned name; each size appends its UserIconSize value's string form.
    val url = s"${s3.endpoint}/${s3.publicBucketName}/${s3.cdnRoot}/${repository.pathOfUserIconStoredDir(spaceId)}$name"
    for ((iconSize, size) <- Seq(UserIconSize.Original -> (60, 40), UserIconSize.Large -> (100, 100), UserIconSize.Thumbnail -> (32, 32)))
      assertEquals(size, sizeOf(new URL(url + iconSize)))
  }

  @ParameterizedTest
  @ValueSource(booleans = Array(false, true))
  def readsTheSpaceLogoOrElseTheBundledOne(s3: Boolean): Unit = {
    val id = unique()
    val logo = image("png", 48, 24)
    // On S3 the logo goes under the space hash at image/space_img.png; locally it goes under the
    // space id directory.
    if (s3) putOnS3(s"${spaceHash(id)}/image/space_img.png", logo)
    else FileUtils.copyFile(logo, localFile(s"$id/space_img.png"))
    // The img flag is true here, so the repository reads the stored logo.
    val space = Space(SpaceId(id), s"S$id", "space", None, true, None, Language.English, "UTC", None, None, None,
      false, None, None, now, None, now)

    val (name, in, modified) = await(store[SpaceLogoRepository](s3).logoOfSpace(space))
    assertEquals(("space_img.png", (48, 24)), (name, sizeOf(in)))
    // The third value is the modification time, which must be set for a stored logo.
    assertTrue(modified > 0)
    // With img false the bundled logo_mark.png, 48x48, is returned instead of the stored one.
    val (bundled, bundledIn, _) = await(store[SpaceLogoRepository](s3).logoOfSpace(space.copy(img = false)))
    assertEquals(("logo_mark.png", (48, 48)), (bundled, sizeOf(bundledIn)))
  }

  @ParameterizedTest
  @ValueSource(booleans = Array(false, true))
  def readsTheProjectIconAndFailsWithoutOne(s3: Boolean): Unit = {
    // As with user icons, project 42's JPEG is stored next to project 421's PNG, so a prefix match
    // on the name would pick the wrong file.
    val (spaceId, projectId) = (unique(), unique() % 100000 + 1)
    // the icon of the project, then one of project <projectId>1
    for ((name, icon) <- Seq(s"$projectId.jpeg" -> image("jpeg", 30, 50), s"${projectId}1.png" -> image("png", 10, 10))) {
      newerOnS3(s3)
      if (s3) putOnS3(s"${spaceHash(spaceId)}/image/project_icons/$name", icon)
      else FileUtils.copyFile(icon, localFile(s"$spaceId/${configuration.projectIconDir}/$name"))
    }
    val project = Project(ProjectId(projectId), SpaceId(spaceId), s"P$projectId", 0, "project", None, false, false,
      false, false, false, None, Some("uploaded.jpg"), None, None, now, None, now)
    val repository = store[ProjectIconRepository](s3)

    val (name, in, _) = await(repository.iconOfProject(project))
    assertEquals((s"$projectId.jpeg", (30, 50)), (name, sizeOf(in)))
    // Both a project without the icon field and another project id with the field fail as missing.
    for (other <- Seq(project.copy(icon = None), project.copy(id = ProjectId(unique()))))
      assertTrue(missing(repository.iconOfProject(other)))
  }
}
