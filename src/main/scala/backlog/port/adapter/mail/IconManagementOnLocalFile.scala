/*
 * Gives mail code a URL for a user's icon and reports that S3 is not used. The user icon service
 * resolves the icon's path at the requested size. A local resource is returned directly, while a
 * remote account icon is downloaded once as a PNG under the given directory and reused on later
 * calls. Lookups run on the mail operations context, and the result is awaited for up to sixty
 * seconds, so callers get a plain URL.
 */
package backlog.port.adapter.mail

import com.nulabinc.backlogmail.arguments.servicewrapper.IconManagement
import com.nulabinc.backlogmail.domain.model.space.User
import java.net.URL
import javax.inject.Inject
import java.io.{File, FileOutputStream}
import java.nio.file.{Files, StandardCopyOption}

import backlog.support._
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.nulabaccount.NulabAccountRepository
import backlog.domain.model.space.{SpaceId, UserIconService, UserIconSize, UserId}

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

class IconManagementOnLocalFile @Inject()(contexts: Contexts,
                                          configuration: BacklogConfiguration,
                                          ioContextProvider: IOContextProvider,
                                          userIconService: UserIconService,
                                          nulabAccountRepository: NulabAccountRepository) extends IconManagement with Using {

  /**
   * Resolved at construction: the .get throws if the resource is missing. It is returned whenever
   * an account icon cannot be found or saved.
   */
  val NULL_USER_ICON_URL = configuration.resource("public/images/null-20.gif").get

  override def useS3(): Boolean = false

  /**
   * Only the overload that takes a directory is supported; this one always throws.
   */
  override def getUserIconUrl(user: User, large: Boolean): URL = throw new UnsupportedOperationException()

  override def getUserIconUrl(user: User, large: Boolean, dir: String): URL = {
    implicit val io = ioContextProvider.readOnly

    val iconSize =
      if (large) UserIconSize.Large
      else UserIconSize.Thumbnail

    val url = userIconService.iconOfPath(SpaceId(user.getSpaceId), user.getIcon, iconSize).flatMap {
      case RemoteImageResource(nulabAccountIconUrl) =>
        getNulabAccountIconPath(user.getId, large, dir, nulabAccountIconUrl)
      case LocalImageResource(url) =>
        Future.successful(url)
    }(contexts.mailOperations)

    // Blocks the caller. A lookup slower than sixty seconds throws a TimeoutException, and a
    // failure from iconOfPath is rethrown here.
    Await.result(url, Duration(60, "sec"))
  }

  private def getNulabAccountIconPath(userId: Integer, large: Boolean, dir: String, nulabAccountIconUrl: URL): Future[URL] = {
    implicit val io = ioContextProvider.readOnly

    nulabAccountRepository.accountOfUserId(UserId(userId)).map { nulabAccount =>
      // For example, dir "/tmp/icons" and user 42 give /tmp/icons/nulabAccount/100/42.png when
      // large and /tmp/icons/nulabAccount/42.png otherwise.
      val accountDir = if (large) {
        s"${dir}/nulabAccount/100/"
      } else {
        s"${dir}/nulabAccount/"
      }
      val icon = new File(s"${accountDir}${userId}.png")
      // An existing file is reused without comparing it to the remote icon, so a changed account
      // icon is not fetched again while the cached file remains.
      if (!icon.exists()) {
        saveNulabAccountIcon(nulabAccountIconUrl, icon)
      } else {
        icon.toURI.toURL
      }
    }(contexts.mailOperations).recover {
      case _ => NULL_USER_ICON_URL
    }(contexts.mailOperations)
  }

  private def saveNulabAccountIcon(url: URL, icon: File): URL = {
    new File(icon.getParent).mkdirs()
    // Written beside the icon, then moved onto it: a download that breaks off leaves no partial
    // icon that later calls would find and reuse.
    val part = File.createTempFile(icon.getName, ".part", icon.getParentFile)
    using(url.openStream) { in =>
      using(new FileOutputStream(part)) { out =>
        // Copies one byte at a time until read returns -1 at end of stream.
        Stream.continually(in.read)
          .takeWhile(-1 !=)
          .foreach(out.write)
        out.flush()
      }
    }
    // Readers see either no icon or the complete file. If the filesystem cannot move atomically,
    // Files.move throws, and the caller falls back to the placeholder.
    Files.move(part.toPath, icon.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    icon.toURI.toURL
  }
}
