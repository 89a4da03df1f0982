/*
 * Serves a space's logo as a future of filename, content stream and last-modified time in
 * milliseconds. It lists the space's S3 image directory, picks the newest matching object and
 * opens it. If the space has no image flag or nothing matches, it falls back to a bundled default
 * logo resource. All S3 calls run on the s3FileOperations context, each with a new client.
 */
package backlog.port.adapter.persistence

import java.io.InputStream
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.{ Space, SpaceLogoRepository, SpaceId }
import backlog.support.{ Using, Contexts }
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.{ S3ObjectSummary, ListObjectsRequest }
import org.apache.commons.codec.digest.DigestUtils

import scala.collection.JavaConverters._
import scala.concurrent.Future

class SpaceLogoRepositoryOnS3 @Inject()(contexts: Contexts, configuration: BacklogConfiguration) extends SpaceLogoRepository with Using {

  val endPoint = configuration.s3.endpoint
  val bucketName: String = configuration.s3.privateBucketName
  val nullSpaceImagePath = "public/images/logo_mark.png"
  val nullSpaceImageFilename = "logo_mark.png"
  val spaceImageFilenamePrefix = "space_img."

  override def logoOfSpace(space: Space): Future[(String, InputStream, Long)] = {
    optS3ObjectSummary(space).flatMap {
      case Some(s3ObjectSummary) =>
        val s3 = createClient()
        val s3Object = s3.getObject(bucketName, s3ObjectSummary.getKey)
        // Keeps the last key segment, so "h/image/space_img.png" yields "space_img.png".
        val name = s3Object.getKey.split("/").lastOption.getOrElse("")
        // The object stream is opened here but never closed, so whoever consumes the result must
        // close it.
        Future.successful((name, s3Object.getObjectContent, s3Object.getObjectMetadata.getLastModified.getTime))

      case None =>
        // アイコンが無い場合は既定のロゴ画像を返す
        configuration.resource(nullSpaceImagePath) match {
          case Some(url) =>
            Future.successful((nullSpaceImageFilename, url.openStream(), url.openConnection.getLastModified))
          case None =>
            // A missing default resource surfaces as a failed future, not an exception thrown by
            // the call.
            Future.failed(new NoSuchElementException(s"Not found nullSpaceImage. (path: $nullSpaceImagePath)"))
        }
    }(contexts.s3FileOperations)
  }

  /**
   * スペースのアイコンファイルを探します。
   *
   * @param space スペース
   * @return S3ObjectSummaryを返します。ファイルが存在しない場合、Noneを返します。
   */
  private def optS3ObjectSummary(space: Space): Future[Option[S3ObjectSummary]] = {
    Future {
      // When the image flag is false, S3 is never contacted.
      if (space.img) {
        val dir = pathOfSpaceIconStoredDir(space.id)
        val s3 = createClient()
        // The "/" delimiter limits results to files directly in the directory, and only the first
        // page of at most 100 keys is sorted.
        val listObjectsRequest = new ListObjectsRequest(bucketName, dir + spaceImageFilenamePrefix, "", "/", 100)
        s3.listObjects(listObjectsRequest).getObjectSummaries.asScala.
          // ファイル更新日時の降順にソート
          sortWith { (s1, s2) => s1.getLastModified after s2.getLastModified }.
          headOption
      } else {
        None
      }
    }(contexts.s3FileOperations)
  }

  private def pathOfSpaceIconStoredDir(spaceId: SpaceId): String = {
    // Space id 5 becomes "101", whose MD5 hex string names the directory.
    val spaceHash = DigestUtils.md5Hex(java.lang.Integer.toBinaryString(spaceId.value))
    spaceHash + "/image/"
  }

  private def createClient(): AmazonS3Client = {
    val s3 = new AmazonS3Client()
    s3.setEndpoint(endPoint)
    s3
  }
}
