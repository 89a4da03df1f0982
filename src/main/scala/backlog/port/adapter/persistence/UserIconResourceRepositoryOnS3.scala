/*
 * Serves and stores user icons, keeping them in S3 under a per-space hashed directory and as local
 * files under the image home. Reads enter through iconOfPath: an icon string of the
 * UserIcon.action form is looked up in S3 by listing that user's keys and downloading the newest,
 * and any other string is resolved as a bundled public resource. Storing validates the upload,
 * picks a format, resizes it to 32 and 100 pixel squares and uploads each as a private object.
 * Each S3 call creates its own client and shuts it down afterwards.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.{ FailStoringCauseType, StoringUserIconException }
import backlog.domain.model.space._
import backlog.port.adapter.image.ImageMagickUtil
import backlog.support.{ Contexts, FileSupport, ImageResource, LocalImageResource, Using }
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model._
import com.amazonaws.services.s3.transfer.TransferManager
import com.amazonaws.util.IOUtils
import jp.co.nulab.commons.image.ImageUtils
import org.apache.commons.codec.digest.DigestUtils

import java.io.{ IOException, File, FileOutputStream }
import java.nio.file.{ Files, StandardCopyOption }
import javax.inject.Inject

import scala.concurrent.Future

class UserIconResourceRepositoryOnS3 @Inject() (
    contexts: Contexts,
    configuration: BacklogConfiguration,
    imageMagickUtil: ImageMagickUtil) extends UserIconResourceRepository with Using {
  import scala.collection.JavaConverters._
  import contexts.s3FileOperations

  val endPoint: String = configuration.s3.endpoint
  val bucketName: String = configuration.s3.privateBucketName
  private val imageHome: String = configuration.imageHome
  /**
   * Scala's Regex extractor must match the whole string, so "UserIcon.action?iconId=42&x=1" yields
   * id "42", while a string with text before "UserIcon" falls through to the relative-path case.
   */
  private val pattern = """UserIcon.action\?iconId=([0-9]+).*""".r
  /**
   * 1024 * 1024 = 1048576 bytes; validateImage rejects anything longer.
   */
  private val maxImageFileSize = 1024L * 1024L

  override def iconOfUser(user: User, iconSize: UserIconSize): Future[ImageResource] = {
    // This throws on the caller's thread instead of returning a failed Future.
    val icon = user.icon.getOrElse(
      throw new NoSuchElementException(s"User.icon is empty. (user:$user)")
    )
    iconOfPath(user.spaceId, icon, iconSize)
  }

  override def iconOfPath(spaceId: SpaceId, icon: String, iconSize: UserIconSize): Future[ImageResource] = {
    icon match {
      case pattern(id) =>
        // A digit run beyond Int range makes toInt throw here, before any Future exists.
        getOriginalIconResource(spaceId, UserId(id.toInt), iconSize)

      case relativePath => Future {
        val path =
          // Large icons live one directory deeper: "icons/a.png" becomes "public/icons/100/a.png";
          // only the first "icons/" is replaced.
          if (iconSize == UserIconSize.Large) "public/" + relativePath.replaceFirst("icons/", "icons/100/")
          else "public/" + relativePath

        // A missing resource fails the returned Future with NoSuchElementException.
        configuration.resource(path).map(LocalImageResource).getOrElse(
          throw new NoSuchElementException(s"User.icon is empty. (spaceId:$spaceId, icon:$icon)")
        )
      }
    }
  }

  override def originalIcon(spaceId: SpaceId, userId: UserId, iconSize: UserIconSize): Future[ImageResource] =
    optS3ObjectSummary(spaceId, userId, iconSize).map {
      case Some(s3ObjectSummary) =>
        val file = s3SummaryToFile(spaceId, iconSize, s3ObjectSummary)
        LocalImageResource(file.toURI.toURL)

      case None => throw new NoSuchElementException(s"User.icon is empty. (spaceId:$spaceId, userId:$userId)")
    }

  override def storeOriginalIconFile(
    originalFile:     File,
    originalFileName: String,
    spaceId:          SpaceId,
    userId:           UserId
  ): Future[ImageResources[LocalImageResource]] = {
    // Validation reads the file synchronously, on the caller's thread.
    validateImage(originalFile, originalFileName) match {
      case Some(causeType) =>
        Future.failed(new StoringUserIconException(causeType))

      case None =>
        val formatName = extractFormatName(originalFile)
        // User 7 with a PNG gives "7.png"; optS3ObjectSummary finds it again by the prefix "7.".
        val fileName = userId.value + "." + formatName

        // Both uploads finish before the Future is built, and an exception from either is thrown
        // from this method rather than returned as a failed Future.
        val normalIconFile = store(spaceId, UserIconSize.Thumbnail, originalFile, formatName, fileName)
        val largeIconFile = store(spaceId, UserIconSize.Large, originalFile, formatName, fileName)

        Future.successful(ImageResources(
          LocalImageResource(normalIconFile.toURI.toURL),
          LocalImageResource(largeIconFile.toURI.toURL)
        ))
    }
  }

  private def s3SummaryToFile(spaceId: SpaceId, iconSize: UserIconSize, s3ObjectSummary: S3ObjectSummary): File =
    using(createClient())(_.shutdown()) { s3 =>
      val s3Object = s3.getObject(bucketName, s3ObjectSummary.getKey)
      val name = s3Object.getKey.split("/").lastOption.getOrElse("")
      // The 100 or 32 matches resizeImage's directories, so a download overwrites the file that
      // store wrote; a key ending in "/" would give an empty name.
      writeFile(s3Object, tempFile(spaceId, if (iconSize == UserIconSize.Large) 100 else 32, name))
    }

  // 画像の保存
  private def store(
    spaceId:      SpaceId,
    iconSize:     UserIconSize,
    originalFile: File,
    formatName:   String,
    fileName:     String
  ): File = {
    val resizedImage = resizeImage(spaceId, iconSize, originalFile, formatName, fileName)
    val key = pathOfUserIconStoredDir(spaceId, iconSize) + fileName

    try {
      val request = new PutObjectRequest(bucketName, key, resizedImage)
      upload(request)
    } catch {
      // An upload failure is printed and thrown on, so no icon is reported stored that S3 lacks.
      case e: Exception =>
        println("ファイルの保存に失敗しました。[" + key + "]")
        throw e
    }
    // The local resized file is returned, not the S3 key.
    resizedImage
  }

  private def upload(request: PutObjectRequest) {
    val s3 = createClient()
    // The first block is the release step and runs after the body; waitForCompletion blocks, so
    // the TransferManager and its client are shut down only once the upload has ended.
    using(new TransferManager(s3)) { tm =>
      tm.shutdownNow()
      s3.shutdown()
    } { tm =>
      val upload = tm.upload(request.withCannedAcl(CannedAccessControlList.Private))
      upload.waitForCompletion()
    }
  }

  private def tempFile(spaceId: SpaceId, size: Int, fileName: String): File = {
    val sep = File.separatorChar
    // Space 5, size 32, "7.png" gives "<imageHome>/5/icons/32/7.png".
    val path = s"$imageHome/${spaceId.value}/icons/$size"
    val dir = new File(path)

    if (dir.isDirectory) {
      // skip
    } else {
      // The result of mkdirs is ignored; if the directory cannot be made, the later
      // FileOutputStream fails instead.
      dir.mkdirs()
    }
    new File(path + sep + fileName)
  }

  // リサイズ
  private def resizeImage(
    spaceId:      SpaceId,
    iconSize:     UserIconSize,
    originalFile: File,
    formatName:   String,
    fileName:     String
  ): File = {
    val size = if (iconSize == UserIconSize.Large) 100 else 32
    val resizedImage = tempFile(spaceId, size, fileName)

    try {
      using(ImageUtils.createImageInputStream(originalFile)) { imageInputStream =>
        using(new FileOutputStream(resizedImage)) { outputStream =>
          // Both branches write a size-by-size square in the given format; ImageMagick is
          // preferred when available.
          if (imageMagickUtil.isAvailable) {
            imageMagickUtil.resizeWithExtent(
              imageInputStream,
              outputStream,
              size,
              size,
              formatName,
              true,
              false,
              false
            )
          } else {
            ImageUtils.resize(imageInputStream, outputStream, size, size, formatName, true, false, false)
          }
        }
      }
      resizedImage
    } catch {
      // Only an IOException whose message is exactly "closed" is treated as success and returns
      // the file; any other IOException propagates.
      case e: IOException if e.getMessage == "closed" => resizedImage
    }
  }

  private def extractFormatName(originalFile: File): String = {
    using(ImageUtils.createImageInputStream(originalFile)) { imageInputStream =>
      val formatName = ImageUtils.getFormatName(imageInputStream)
      // BMP uploads are written as GIF, so their file name ends ".gif".
      if (formatName.toLowerCase.contains("bmp")) "gif" else formatName
    }
  }

  // 画像のバリデーション
  private def validateImage(originalFile: File, originalFileName: String): Option[FailStoringCauseType] = {
    // Checks run in order, and the first failure wins: empty file, then a non-image file name,
    // then an unreadable image stream, then the 1 MiB limit, then a missing format name. So an
    // oversized file that is not a readable image reports InvalidImage, not ContentLength.
    if (originalFile.length() == 0) {
      Some(FailStoringCauseType.ContentLength)
    } else {
      if (FileSupport.isImageFileName(originalFileName)) {
        using(ImageUtils.createImageInputStream(originalFile)) { imageInputStream =>
          if (ImageUtils.isSupported(imageInputStream)) {
            // 1MBを超えるファイルはエラーとする
            if (originalFile.length() > maxImageFileSize) {
              Some(FailStoringCauseType.ContentLength)
            } else if (Option(ImageUtils.getFormatName(imageInputStream)).isEmpty) {
              Some(FailStoringCauseType.UnsupportedImage)
            } else {
              None
            }
          } else {
            Some(FailStoringCauseType.InvalidImage)
          }
        }
      } else {
        Some(FailStoringCauseType.UnsupportedImage)
      }
    }
  }

  private def getOriginalIconResource(spaceId: SpaceId, userId: UserId, iconSize: UserIconSize): Future[ImageResource] =
    // Throwing inside flatMap fails the returned Future with NoSuchElementException, as in
    // originalIcon.
    optS3ObjectSummary(spaceId, userId, iconSize).flatMap {
      case Some(s3ObjectSummary) =>
        val file = s3SummaryToFile(spaceId, iconSize, s3ObjectSummary)
        Future.successful(LocalImageResource(file.toURI.toURL))

      case None => throw new NoSuchElementException(s"User.icon is empty. (spaceId:$spaceId, userId:$userId)")
    }

  private def optS3ObjectSummary(spaceId: SpaceId, userId: UserId, iconSize: UserIconSize): Future[Option[S3ObjectSummary]] = Future {
    val dir = pathOfUserIconStoredDir(spaceId, iconSize)
    // The delimiter "/" keeps the listing to objects directly in this directory, so a thumbnail
    // lookup never returns keys under its "100/" subdirectory; at most 100 keys come back. The dot
    // keeps user 1 from listing user 12's keys.
    val listObjectsRequest = new ListObjectsRequest(bucketName, dir + userId.value + ".", "", "/", 100)
    using(createClient())(_.shutdown()) { s3 =>
      // Sorted newest first by LastModified, so re-uploads in another format win; an empty listing
      // gives None.
      s3.listObjects(listObjectsRequest).getObjectSummaries.asScala
        .sortWith((s1, s2) => s1.getLastModified.after(s2.getLastModified)).headOption
    }
  }

  private def writeFile(s3Object: S3Object, file: File): File = {
    // Written beside the file, then moved onto it: a reader of the file (e.g. an upload of the
    // same icon at the same time) never sees it half written.
    val part = File.createTempFile(file.getName, ".part", file.getParentFile)
    using(s3Object.getObjectContent()) { is =>
      using(new FileOutputStream(part)) { os =>
        IOUtils.copy(is, os)
      }
    }
    Files.move(part.toPath, file.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    file
  }

  private def pathOfUserIconStoredDir(spaceId: SpaceId, iconSize: UserIconSize): String = {
    // The space id's binary digits are hashed, e.g. 5 becomes md5Hex("101"); thumbnails sit in
    // "<hash>/image/icons/" and large icons in its "100/" subdirectory.
    val spaceHash = DigestUtils.md5Hex(spaceId.value.toBinaryString)
    if (iconSize == UserIconSize.Large) {
      s"$spaceHash/image/icons/100/"
    } else {
      s"$spaceHash/image/icons/"
    }
  }

  private def createClient(): AmazonS3Client = {
    // The no-argument constructor takes credentials from the SDK's default provider chain; only
    // the endpoint comes from configuration.
    val s3 = new AmazonS3Client()
    s3.setEndpoint(endPoint)
    s3
  }
}
