/*
 * Resolves a project's icon into a tuple of file name, content stream and last-modified time in
 * milliseconds. Icons whose value starts with "project_icons/" are read from bundled resources
 * under "public/images/". Any other icon value leads to an S3 listing keyed by project id, under a
 * directory derived from an MD5 hash of the space id. A project without an icon, or with no
 * matching file, ends in a failed Future. S3 calls run on the s3FileOperations execution context,
 * each with a fresh client.
 */
package backlog.port.adapter.persistence

import java.io.InputStream
import java.nio.file.Paths
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.project.{ Project, ProjectIconRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.Contexts
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.{ ListObjectsRequest, S3ObjectSummary }
import org.apache.commons.codec.digest.DigestUtils

import scala.collection.JavaConverters._
import scala.concurrent.Future

class ProjectIconRepositoryOnS3 @Inject() (contexts: Contexts, configuration: BacklogConfiguration) extends ProjectIconRepository {

  val endPoint = configuration.s3.endpoint
  val bucketName = configuration.s3.privateBucketName
  val defaultIconUrl = "project_icons/"
  val defaultIconDir = "public/images/"

  /**
   * Any None from projectImage becomes a failed Future carrying NoSuchElementException with the
   * project id, so callers never see an empty result.
   */
  override def iconOfProject(project: Project): Future[(String, InputStream, Long)] = projectImage(project).map {
    case Some(imageInfo) => imageInfo
    case None            => throw new NoSuchElementException(s"No such icon. (project.id:${project.id})")
  }(contexts.s3FileOperations)

  private def projectImage(project: Project): Future[Option[(String, InputStream, Long)]] = project.icon match {
    case None                                    => Future.successful(None)
    // Built-in icons are opened synchronously; the name is the last segment of the resource URL
    // path, and a missing resource yields None.
    case Some(i) if i.startsWith(defaultIconUrl) => Future.successful {
      configuration.resource(s"${defaultIconDir}${i}").map { url =>
        (Paths.get(url.getPath).getFileName.toString, url.openStream(), url.openConnection.getLastModified)
      }
    }
    // The stored icon value is ignored here; the S3 lookup is driven only by the project id.
    case Some(i) => originalProjectImage(project)
  }

  private def originalProjectImage(project: Project): Future[Option[(String, InputStream, Long)]] = optS3ObjectSummary(project).map {
    case Some(s3ObjectSummary) =>
      val s3 = createClient()
      val s3Object = s3.getObject(bucketName, s3ObjectSummary.getKey)
      // An example key "x/image/project_icons/5.png" gives the name "5.png".
      val name = s3Object.getKey.split("/").lastOption.getOrElse("")
      Some((name, s3Object.getObjectContent, s3Object.getObjectMetadata.getLastModified.getTime))
    case None => None
  }(contexts.s3FileOperations)

  private def optS3ObjectSummary(project: Project): Future[Option[S3ObjectSummary]] = Future {
    val dir = pathOfProjectIconStoredDir(project.spaceId)

    val s3 = createClient()
    // Lists keys under the space directory plus project id and a dot (so project 1 does not list
    // project 12's keys), up to 100 keys.
    val listObjectsRequest = new ListObjectsRequest(bucketName, s"${dir}${project.id.value}.", "", "/", 100);
    // Sorting newest first makes headOption pick the latest upload; an empty listing gives None.
    s3.listObjects(listObjectsRequest).getObjectSummaries.asScala.sortWith((s1, s2) =>
      s1.getLastModified.after(s2.getLastModified)
    ).headOption
  }(contexts.s3FileOperations)

  // Directory in S3 where the project icons are stored.
  private def pathOfProjectIconStoredDir(spaceId: SpaceId): String = {
    // The space id is turned into its binary-digit string before hashing, so the directory depends
    // only on that id.
    val spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(spaceId.value))
    s"${spaceHash}/image/${defaultIconUrl}"
  }

  private def createClient(): AmazonS3Client = {
    val s3 = new AmazonS3Client
    s3.setEndpoint(endPoint)
    s3
  }
}
