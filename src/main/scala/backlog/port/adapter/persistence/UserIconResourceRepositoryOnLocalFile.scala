/*
 * Serves and stores user icon images on the local disk under the configured image home. Each space
 * has an icons directory and an icons/100 directory for the large size. Reads resolve either an
 * uploaded icon, when the icon string matches the UserIcon.action pattern and a file is found by
 * user-id prefix, or a bundled public resource path. Storing checks the upload, clears the user's
 * old files, detects the format from the content, then writes 32- and 100-pixel copies. Library
 * failures are turned into StoringUserIconException. The Futures run on the implicit context
 * imported from contexts.
 */
package backlog.port.adapter.persistence

import java.io.{ File, FileOutputStream, FilenameFilter, IOException }
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.{ StoringUserIconException, FailStoringCauseType }
import backlog.domain.model.space._
import backlog.port.adapter.image.ImageMagickUtil
import backlog.support.FileSupport._
import backlog.support.{ LocalImageResource, Using, Contexts, ImageResource }
import jp.co.nulab.commons.image.{ ImageRuntimeException, ImageUtils }

import scala.concurrent.Future

/**
 * UserIconResourceRepository による、ローカルファイル上のユーザアイコンの管理。
 */
class UserIconResourceRepositoryOnLocalFile @Inject() (
    contexts: Contexts, configuration: BacklogConfiguration, imageMagickUtil: ImageMagickUtil)
    extends UserIconResourceRepository with Using {

  import contexts.localFileOperations

  /**
   * イメージファイルのホームディレクトリ。
   */
  private val imageHome = configuration.imageHome

  /**
   * URLパターンからアイコンファイルのパスを判定する用。
   */
  private val pattern = "UserIcon.action\\?iconId=([0-9]+).*".r

  override def iconOfUser(user: User, iconSize: UserIconSize): Future[ImageResource] = {
    // An empty user.icon throws here, before any Future exists, so the caller gets a thrown
    // exception rather than a failed Future.
    iconOfPath(user.spaceId, user.icon.getOrElse(throw new NoSuchElementException(s"User.icon is empty. (user:$user)")), iconSize)
  }

  override def iconOfPath(spaceId: SpaceId, icon: String, iconSize: UserIconSize): Future[ImageResource] = {
    icon match {
      // The regex extractor must match the whole string. For example,
      // "UserIcon.action?iconId=42&t=1" yields UserId(42). A digit run too long for Int makes
      // toInt throw synchronously.
      case pattern(id) => originalIcon(spaceId, UserId(id.toInt), iconSize)
      case _ =>
        // For the large size the first "icons/" becomes "icons/100/", so "images/icons/a.png"
        // resolves to "public/images/icons/100/a.png". Other sizes just prefix "public/".
        val newIcon = if (iconSize == UserIconSize.Large) {
          s"public/${icon.replaceFirst("icons/", "icons/100/")}"
        } else {
          s"public/$icon"
        }
        Future {
          // A missing resource yields a failed Future carrying NoSuchElementException.
          configuration.resource(newIcon).map(LocalImageResource).getOrElse(
            throw new NoSuchElementException(s"User.icon is empty. (spaceId:$spaceId, icon:$icon)")
          )
        }
    }
  }

  override def originalIcon(spaceId: SpaceId, userId: UserId, iconSize: UserIconSize): Future[ImageResource] = {
    // The found file is exposed as a file: URL.
    getOriginalIconFile(spaceId, userId, iconSize).map(file => LocalImageResource(file.toURI.toURL))
  }

  /**
   * ユーザの元画像ファイルを返す。
   * @param spaceId スペースID
   * @param userId ユーザID
   * @param iconSize アイコンのサイズ
   * @return 元画像ファイル
   */
  private def getOriginalIconFile(spaceId: SpaceId, userId: UserId, iconSize: UserIconSize): Future[File] = Future {
    val dir = getUserIconDirectory(spaceId, iconSize)
    // listFiles returns null for a missing or unreadable directory. Option turns that, like an
    // empty array, into the NoSuchElementException below. When several files match, the first in
    // listing order is taken.
    Option(dir.listFiles(new FilenameFilter {
      override def accept(d: File, name: String): Boolean = {
        name.toLowerCase.startsWith(s"$userId.")
      }
    })).withFilter(_.nonEmpty).map(_(0)).getOrElse {
      throw new NoSuchElementException(s"User.icon is empty. (spaceId:$spaceId, userId:$userId)")
    }
  }

  /**
   * ユーザアイコンの所在するディレクトリを返す。
   * @param spaceId スペースID
   * @param iconSize アイコンのサイズ
   * @return ユーザアイコンの所在するディレクトリ
   */
  private def getUserIconDirectory(spaceId: SpaceId, iconSize: UserIconSize): File = {
    if (iconSize == UserIconSize.Large) {
      largeIconDirectory(spaceId)
    } else {
      normalIconDirectory(spaceId)
    }
  }

  /**
   * 大きいサイズのユーザアイコンの所在するディレクトリを返す。
   * @param spaceId スペースID
   * @return 大きいサイズのユーザアイコンの所在するディレクトリ
   */
  private def largeIconDirectory(spaceId: SpaceId) = new File(s"$imageHome/$spaceId/icons/100")

  /**
   * 通常サイズのユーザアイコンの所在するディレクトリを返す。
   * @param spaceId スペースID
   * @return 通常サイズのユーザアイコンの所在するディレクトリ
   */
  private def normalIconDirectory(spaceId: SpaceId) = new File(s"$imageHome/$spaceId/icons")

  /**
   * 1 MiB, i.e. 1,048,576 bytes. It is only checked once the content is known to be a supported
   * image.
   */
  private val maxImageFileSize: Long = 1 * 1024 * 1024

  override def storeOriginalIconFile(originalFile: File, originalFileName: String,
                                     spaceId: SpaceId, userId: UserId): Future[ImageResources[LocalImageResource]] = {
    // Cheap checks come first: an empty file fails with ContentLength and a non-image name fails
    // with UnsupportedImage, both before the disk is touched.
    if (originalFile.length == 0) {
      Future.failed(new StoringUserIconException(FailStoringCauseType.ContentLength))
    } else if (!isImageFileName(originalFileName)) {
      Future.failed(new StoringUserIconException(FailStoringCauseType.UnsupportedImage))
    } else {
      // Old files are removed and directories created before the content is examined; a false
      // result fails with InvalidImage.
      ensureOriginalIconPath(spaceId, userId).flatMap {
        case true => Future.successful(())
        case false => Future.failed(new StoringUserIconException(FailStoringCauseType.InvalidImage))
      }.flatMap { _ =>
        Future {
          // 画像の内容から形式を判定する
          using(ImageUtils.createImageInputStream(originalFile)) { imageInputStream =>
            if (ImageUtils.isSupported(imageInputStream)) {
              if (originalFile.length > maxImageFileSize) {
                throw new StoringUserIconException(FailStoringCauseType.ContentLength)
              }
              val formatName = ImageUtils.getFormatName(imageInputStream)
              if (formatName == null) { // TODO ImageUtils を利用しない場合は、ImageMagickUtils を利用し object-info から読み取れるか。
                throw new StoringUserIconException(FailStoringCauseType.UnsupportedImage)
              }
              // BMP uploads are written out in GIF format; every other detected format name is
              // kept as is.
              if (formatName.toLowerCase.contains("bmp")) "gif" else formatName // XXX この辺りの画像形式対応を調査
            } else {
              throw new StoringUserIconException(FailStoringCauseType.InvalidImage)
            }
          }
        }.flatMap { formatName =>
          // For example, user value 7 with format "png" gives "7.png" in both directories.
          val fileName = s"${userId.value}.$formatName"
          val normalIconOutputFile = new File(normalIconDirectory(spaceId), fileName)
          val largeIconOutputFile = new File(largeIconDirectory(spaceId), fileName)
          // The resizes run in sequence, so the 100-pixel copy is written only after the 32-pixel
          // one succeeds.
          for {
            (normalIconFile, largeIconFile) <- for {
              _ <- resizeAndPutImageFile(originalFile, formatName, 32, normalIconOutputFile)
              _ <- resizeAndPutImageFile(originalFile, formatName, 100, largeIconOutputFile)
            } yield (normalIconOutputFile, largeIconOutputFile)
          } yield ImageResources(LocalImageResource(normalIconFile.toURI.toURL), LocalImageResource(largeIconFile.toURI.toURL))
        }
      } recover {
        // Only these three failures are mapped to UnsupportedImage, keeping the cause. Anything
        // else, including the StoringUserIconExceptions raised above, passes through unchanged.
        case e: ImageRuntimeException =>
          throw new StoringUserIconException(FailStoringCauseType.UnsupportedImage, e)
        case e: IOException if e.getMessage != null && e.getMessage.contains("Unsupported Image Type") =>
          throw new StoringUserIconException(FailStoringCauseType.UnsupportedImage, e)
        case e: RuntimeException if e.getMessage != null && e.getMessage.contains("Invalid image format") =>
          throw new StoringUserIconException(FailStoringCauseType.UnsupportedImage, e)
      }
    }
  }

  /**
   * ユーザーのアイコン画像保存先のディレクトリを作成し、その中のユーザーのファイル名を前方一致で削除する。
   * @param spaceId スペースID
   * @param userId ユーザーID
   * @return 作成もしくは削除に成功した場合はtrue、でなければfalse
   */
  private def ensureOriginalIconPath(spaceId: SpaceId, userId: UserId): Future[Boolean] = Future {
    // TODO 画像の差し替えは、DB側が rollback した場合にファイル側を戻すことができないため要考慮
    Seq(largeIconDirectory(spaceId), normalIconDirectory(spaceId)).map { directory =>
      // An existing directory yields true only if every file whose lowercased name starts with
      // "<id>." was deleted. A missing one yields the result of mkdirs. Both directories are
      // always processed, because map is strict.
      if (directory.exists()) {
        directory.listFiles(new FilenameFilter {
          override def accept(d: File, name: String): Boolean = {
            name.toLowerCase.startsWith(s"${userId.value}.")
          }
        }).map(_.delete()).forall(identity)
      } else {
        directory.mkdirs()
      }
    }.forall(identity)
  }

  /**
   * 指定されたユーザアイコンをリサイズして保存する。
   * @param originalFile 元画像ファイル
   * @param formatName フォーマット名
   * @param size サイズ
   * @param outputFile 出力先のアイコンファイル
   */
  private def resizeAndPutImageFile(originalFile: File, formatName: String, size: Int, outputFile: File): Future[Unit] = Future {
    // Each size opens its own input stream on the original, so the two resizes share no stream
    // state.
    try {
      using(ImageUtils.createImageInputStream(originalFile)) { imageInputStream =>
        using(new FileOutputStream(outputFile)) { outputStream =>
          // ImageMagick is used when available, otherwise ImageUtils, with the same size and flag
          // arguments.
          if (imageMagickUtil.isAvailable) {
            imageMagickUtil.resizeWithExtent(imageInputStream, outputStream, size, size, formatName, true, false, false)
          } else {
            ImageUtils.resize(imageInputStream, outputStream, size, size, formatName, true, false, false)
          }
        }
      }
    } catch {
      // Only an IOException whose message is exactly "closed" is swallowed, leaving the Future
      // successful; any other failure fails it.
      case e: IOException if e.getMessage == "closed" =>
      // ストリームが既に閉じられていた場合の IOException は無視する
    }
  }

}
