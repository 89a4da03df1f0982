/*
 * Gives the mail component URLs for user icons that are served from S3. The public two-argument
 * getUserIconUrl waits on an asynchronous lookup: a remote icon's URL is returned as is, while a
 * local icon must first be present on S3. Presence is checked with a HEAD request. If the icon is
 * missing, all three sizes are uploaded under cdnRoot, a per-space hashed directory and a fresh
 * random file name, and the icon record is then added or updated. The cache service, keyed by URL
 * string, is shared by the existence check and the upload path, so a cached URL skips the HEAD
 * request.
 */
package backlog.port.adapter.mail

import java.net.{HttpURLConnection, URL}
import java.nio.file.Paths
import javax.imageio.ImageIO
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space._
import backlog.port.adapter.cache.CacheService
import backlog.port.adapter.s3.S3ClientWrapper
import backlog.support._
import com.nulabinc.backlogmail.arguments.servicewrapper.IconManagement
import com.nulabinc.backlogmail.domain.model.space.{User => BacklogUser}
import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.codec.digest.DigestUtils

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

class IconManagementOnS3 @Inject()(contexts: Contexts,
                                   ioContextProvider: IOContextProvider,
                                   configuration: BacklogConfiguration,
                                   cacheService: CacheService,
                                   userIconService: UserIconService,
                                   userIconRepository: UserIconRepository,
                                   s3Client: S3ClientWrapper)
    extends IconManagement
    with LazyLogging {

  import contexts.mailOperations

  val MAX_AGE = 31536000
  val endPoint = configuration.s3.endpoint
  val bucketName = configuration.s3.publicBucketName
  val cdnRoot = configuration.s3.cdnRoot
  val cdnIconUrl = configuration.s3.cdnIconUrl

  override def useS3(): Boolean           = true
  /**
   * Only the two-argument overload is supported; this one always throws.
   */
  override def getUserIconUrl(user: BacklogUser, large: Boolean, dir: String): URL =
    throw new UnsupportedOperationException
  override def getUserIconUrl(user: BacklogUser, large: Boolean): URL = {
    val iconSize =
      if (large) UserIconSize.Large
      else UserIconSize.Thumbnail
    // Blocks the caller for up to 60 seconds; a timeout or a failed future is rethrown from
    // Await.result.
    Await.result(getUserIconUrl(user, iconSize), Duration(60, "sec"))
  }

  private def pathOfUserIconStoreName(filename: String): String = {
    // Hashes the current time with a random number, so each call gives a new name even for the
    // same file; "photo.png" becomes 32 hex characters plus ".png", and a name without an
    // extension gets the bare hash.
    val hash = DigestUtils.md5Hex(System.currentTimeMillis().toString + Math.random().toString)
    val ext  =
      FileSupport.getExtension(filename) match {
        case s if s.isEmpty => ""
        case s => s".$s"
      }
    s"${hash}${ext}"
  }

  private def pathOfUserIconStoredDir(spaceId: SpaceId): String = {
    // Hashes the space id's binary digits (5 gives "101"), so one space always maps to the same
    // directory; the trailing slash lets a file name be appended directly.
    val spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId.value))
    s"${spaceHash}/user_icon/"
  }

  private def urlOfUserIcon(userIcon: UserIcon, iconSize: UserIconSize): URL = {
    // Without a CDN URL, this falls back to a path-style S3 URL: endpoint, then bucket, then key
    // (which starts with cdnRoot, as uploaded).
    if (cdnIconUrl.isEmpty)
      new URL(s"${endPoint}/${bucketName}/${cdnRoot}/${userIcon.directory}${userIcon.fileName}${iconSize.suffix}")
    else
      new URL(s"${cdnIconUrl}/${userIcon.directory}${userIcon.fileName}${iconSize.suffix}")
  }

  private def getUserIconUrl(user: BacklogUser, iconSize: UserIconSize): Future[URL] = {
    // A read-only context is enough here because this path only looks the icon up; the upload path
    // below takes a full context because it writes.
    val io = ioContextProvider.readOnly
    userIconService.iconOfPath(SpaceId(user.getSpaceId), user.getIcon, iconSize)(io) flatMap {
      case RemoteImageResource(url) => Future.successful(url)
      case LocalImageResource(_) =>
        ensureS3ContainsIconFile(user) map { userIcon =>
          urlOfUserIcon(userIcon, iconSize)
        }
    }
  }

  // Uploads the local icon to S3 unless the stored one is already there, then records it.
  private def ensureS3ContainsIconFile(user: BacklogUser): Future[UserIcon] = {
    val io = ioContextProvider.get()
    userIconRepository.optUserIconOfUser(UserId(user.getId))(io) flatMap {
      // An existing record is reused only if its Large variant is reachable; otherwise the icon is
      // uploaded again under a new name and the record is updated.
      case Some(userIcon) if existsOnS3(urlOfUserIcon(userIcon, UserIconSize.Large)) =>
        Future.successful(userIcon)
      case optUserIcon =>
        val spaceId = SpaceId(user.getSpaceId)
        val dir = pathOfUserIconStoredDir(spaceId)
        userIconService
          .iconOfPath(spaceId,
            user.getIcon,
            UserIconSize.Large)(io)
          .map {
            case LocalImageResource(file) =>
              file
            case RemoteImageResource(_) =>
              // Thrown inside map, this fails the returned future rather than the caller's thread.
              throw new IllegalStateException(
                s"NulabAccountのアイコンが使用されるユーザでは呼び出されない処理です。(user.id:${user.getId})"
              )
          }
          .map { file =>
            val storedFileName = pathOfUserIconStoreName(Paths.get(file.getPath).getFileName.toString)
            (file, storedFileName)
          }
          .flatMap {
            case (file, storedFileName) =>
              // All sizes are uploaded before the record is saved, so a stored record only names
              // keys whose uploads succeeded.
              uploadAllSizeUserIcon(user, s"${cdnRoot}/${dir}${storedFileName}") flatMap { _ =>
                val img = ImageIO.read(file)
                val future = optUserIcon match {
                  case Some(userIcon) =>
                    val modifiedUserIcon = userIcon.updateFileData(dir,
                      storedFileName,
                      Some(img.getWidth),
                      Some(img.getHeight))
                    userIconRepository.update(modifiedUserIcon)(io)
                  case None =>
                    val userIcon = UserIcon.create(
                      UserId(user.getId),
                      dir,
                      storedFileName,
                      Some(img.getWidth),
                      Some(img.getHeight)
                    )
                    userIconRepository.add(userIcon)(io)
                }
                future map { userIcon =>
                  val url = urlOfUserIcon(userIcon, UserIconSize.Large)
                  // Caching the new URL lets the next existsOnS3 call for it return true without a
                  // HEAD request.
                  cacheService.set(url.toString, true)
                  userIcon
                }
              }
          }
    }
  }

  private def uploadAllSizeUserIcon(user: BacklogUser, s3KeyPrefix: String): Future[Unit] = {
    val f1 = uploadUserIcon(user, s3KeyPrefix, UserIconSize.Original)
    val f2 = uploadUserIcon(user, s3KeyPrefix, UserIconSize.Large)
    val f3 = uploadUserIcon(user, s3KeyPrefix, UserIconSize.Thumbnail)
    // The three uploads run concurrently; the combined future fails if any one of them fails.
    Future.sequence(List(f1, f2, f3)).map(_ => ())
  }

  private def uploadUserIcon(user: BacklogUser,
                             s3KeyPrefix: String,
                             iconSize: UserIconSize): Future[Unit] = {
    val io = ioContextProvider.readOnly
    userIconService.iconOfPath(SpaceId(user.getSpaceId), user.getIcon, iconSize)(io).map {
      case LocalImageResource(url) =>
        // Each size gets its own key, the shared prefix plus that size's suffix, matching how
        // urlOfUserIcon builds its URLs.
        val key = s"${s3KeyPrefix}${iconSize.suffix}"
        try {
          s3Client.upload(key, url)
        } catch {
          // The error is wrapped with the user, key, source and size so that a failed upload can
          // be traced.
          case ex: Exception =>
            throw new IllegalStateException(
              s"ユーザーアイコンファイルをS3にアップロードする処理に失敗しました。(user.id:${user.getId}, key:${key}, url:${url.toString}, iconSize:${iconSize})",
              ex
            )
        }
      // Remote resources have nothing to upload and complete as a no-op.
      case _ =>
    }
  }

  // HEAD request against the icon URL; positive results are cached.
  private def existsOnS3(iconUrl: URL): Boolean = {
    if (cacheService.get(iconUrl.toString).isDefined) true
    else {
      val conn = iconUrl.openConnection().asInstanceOf[HttpURLConnection]
      try {
        conn.setRequestMethod("HEAD")
        conn.setInstanceFollowRedirects(true)
        conn.connect()
        // Only a 200 counts as present. Other responses are not cached, so they are checked again
        // on every call; disconnect runs in every case.
        if (conn.getResponseCode == HttpURLConnection.HTTP_OK) {
          cacheService.set(iconUrl.toString, true)
          true
        } else {
          false
        }
      } finally {
        conn.disconnect()
      }
    }
  }

}
