/*
 * Uploads the original, large and thumbnail renditions of a user icon to S3 and returns the file
 * name they were stored under. store builds one key prefix from the CDN root, a per-space
 * directory and a random file name, appends each size's string to it, and starts the three uploads
 * as separate futures on the imported localFileOperations context. The returned future completes
 * with the stored name only after all three uploads succeed, and it fails if any one of them
 * fails.
 */
package backlog.port.adapter.persistence

import java.net.URL
import java.nio.file.Paths
import javax.inject.Inject

import scala.concurrent.Future

import org.apache.commons.codec.digest.DigestUtils

import com.typesafe.scalalogging.LazyLogging

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.{ SpaceId, UserIconRemoteRepository, UserIconSize }
import backlog.port.adapter.s3.S3ClientWrapper
import backlog.support.{ Contexts, FileSupport, LocalImageResource }

class UserIconRemoteRepositoryOnS3 @Inject() (
    contexts: Contexts,
    configuration: BacklogConfiguration,
    s3Client: S3ClientWrapper
) extends UserIconRemoteRepository with LazyLogging {

  import contexts.localFileOperations

  private val cdnRoot = configuration.s3.cdnRoot

  override def store(
    spaceId: SpaceId,
    originalIconResource: LocalImageResource,
    largeIconResource: LocalImageResource,
    thumbnailIconResource: LocalImageResource
  ): Future[String] = {
    val dir = pathOfUserIconStoredDir(spaceId)
    // Only the extension of the large icon's URL path is kept; the base name is replaced by a
    // random hash.
    val storedFileName = createStoringRandomFileName(Paths.get(largeIconResource.url.getPath).getFileName.toString)
    // The size string is appended directly after the file name with no separator, so the three
    // keys differ only in that suffix.
    val s3KeyPrefix = s"${cdnRoot}/${dir}${storedFileName}"

    // S3にアップロードする
    Future.sequence(Seq(
      uploadToS3(s3KeyPrefix + UserIconSize.Original.toString(), originalIconResource.url),
      uploadToS3(s3KeyPrefix + UserIconSize.Large.toString(), largeIconResource.url),
      uploadToS3(s3KeyPrefix + UserIconSize.Thumbnail.toString(), thumbnailIconResource.url)
    )).map { _ =>
      storedFileName
    }
  }

  override def pathOfUserIconStoredDir(spaceId: SpaceId): String = {
    // Hashing the binary string of the id gives the same directory for the same space on every
    // call, e.g. id 5 hashes "101".
    val spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId.value))
    spaceHash + "/user_icon/"
  }

  private def createStoringRandomFileName(filename: String): String = {
    val hash = DigestUtils.md5Hex(System.currentTimeMillis.toString + Math.random().toString())
    val ext = FileSupport.getExtension(filename)
    // A file with no extension gets the bare hash, with no trailing dot.
    val name = if (ext.isEmpty)
      hash
    else
      s"${hash}.${ext}"
    name
  }

  private def uploadToS3(key: String, fileUrl: URL): Future[String] = Future {
    try {
      s3Client.upload(key, fileUrl)
    }
    catch {
      // Any exception is rewrapped with the key and URL, so a failed future shows which rendition
      // failed.
      case e: Exception =>
        throw new IllegalStateException(s"ユーザーアイコンファイルをS3にアップロードする処理に失敗しました。(key:${key}, url:${fileUrl})", e)
    }
  }
}
