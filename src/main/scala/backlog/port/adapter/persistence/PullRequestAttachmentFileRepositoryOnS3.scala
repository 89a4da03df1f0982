/*
 * Stores, fetches and deletes pull request attachment files in a private S3 bucket, under keys
 * made from an MD5 hash of the space id, the project, the repository and the attachment's stored
 * name. Each operation builds its own client pointed at the configured endpoint. `using` shuts
 * that client down when the work ends, even on failure. Uploads and deletes run as futures on
 * `contexts.appOperations`, while `getInputStream` does its work on the calling thread. A failed
 * upload fails its future, but failed deletes are only logged and still complete normally.
 */
package backlog.port.adapter.persistence

import java.io.{ ByteArrayInputStream, InputStream }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestAttachment, PullRequestAttachmentFileRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.Contexts
import com.amazonaws.AmazonServiceException
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model._
import com.amazonaws.services.s3.transfer.TransferManager
import com.typesafe.scalalogging.LazyLogging
import javax.inject.Inject
import org.apache.commons.codec.digest.DigestUtils

import scala.collection.JavaConverters._
import scala.concurrent.Future

class PullRequestAttachmentFileRepositoryOnS3 @Inject()(contexts: Contexts, configuration: BacklogConfiguration)
    extends PullRequestAttachmentFileRepository
    with LazyLogging {

  /**
   * Both values come from configuration once per instance, and every client and request made here
   * uses them.
   */
  val endpoint     = configuration.s3.endpoint
  val bucketName   = configuration.s3.privateBucketName
  def getInputStream(attachment: PullRequestAttachment,
                     spaceId: SpaceId,
                     projectId: ProjectId,
                     repositoryId: GitRepositoryId): Future[InputStream] = {
    // Only the failure paths below shut this client down.
    val s3  = createClient
    val key = createStoredKey(attachment, spaceId, projectId, repositoryId)

    try {
      val obj = s3.getObject(bucketName, key)
      Option(obj.getObjectContent) match {
        case Some(x) =>
          Future.successful(x)
        case None =>
          s3.shutdown()
          Future.failed(new NoSuchElementException(s"No such PullRequestAttachment File. (attachment:$attachment)"))
      }
    } catch {
      // A service error, such as a key that is not found, becomes a failed future with
      // `NoSuchElementException`. Any other throwable is rethrown straight to the caller rather
      // than returned in a future.
      case e: AmazonServiceException =>
        s3.shutdown()
        Future.failed(
          new NoSuchElementException(s"No such PullRequestAttachment File. (attachment:$attachment, key:$key)"))
      case e: Throwable =>
        s3.shutdown()
        throw e
    }
  }

  override def add(attachment: PullRequestAttachment,
                   content: Array[Byte],
                   spaceId: SpaceId,
                   projectId: ProjectId,
                   repositoryId: GitRepositoryId): Future[String] = Future {
    val key = createStoredKey(attachment, spaceId, projectId, repositoryId)
    try {
      using(createClient) { s3 =>
        val request = new PutObjectRequest(bucketName, key, new ByteArrayInputStream(content), null)
        val tm      = new TransferManager(s3)

        try {
          // The object is uploaded with a private ACL. `waitForCompletion` blocks this pool thread
          // until the transfer ends or throws.
          val upload = tm.upload(request.withCannedAcl(CannedAccessControlList.Private))
          upload.waitForCompletion()
        } finally {
          // This runs in `finally`, so the transfer manager is shut down even when the upload
          // fails.
          tm.shutdownNow()
        }
      }
      key
    } catch {
      case e: Throwable =>
        logger.error(s"プルリクエスト添付ファイルの追加に失敗しました。(attachment:$attachment, key:$key)", e)
        // The error is wrapped and rethrown, so the returned future fails rather than completing
        // with the key.
        throw new RuntimeException(e)
    }
  }(contexts.appOperations)

  override def remove(attachment: PullRequestAttachment,
                      spaceId: SpaceId,
                      projectId: ProjectId,
                      repositoryId: GitRepositoryId): Future[Unit] = Future {
    val key = createStoredKey(attachment, spaceId, projectId, repositoryId)
    try {
      using(createClient) { s3 =>
        s3.deleteObject(bucketName, key)
      }
    } catch {
      // The error is logged and swallowed, so the future still succeeds with `Unit`.
      case e: Throwable =>
        logger.error(s"プルリクエスト添付ファイルの削除に失敗しました。(attachment:$attachment, key:$key)", e)
    }
  }(contexts.appOperations)

  override def removeOfProject(spaceId: SpaceId, projectId: ProjectId): Future[Unit] = {
    Future {
      try {
        val spaceHash = DigestUtils.md5Hex(spaceId.value.toBinaryString)
        // The trailing slash makes the prefix match only this project's keys, across all its
        // repositories. Project 1 therefore does not match keys of project 12.
        deleteMatchingObject(new ListObjectsRequest(bucketName, s"$spaceHash/$projectId/", null, null, null))
      } catch {
        case e: Throwable =>
          logger.error(s"プロジェクトを指定したプルリクエスト添付ファイルの削除に失敗しました。[projectId=$projectId]", e)
      }
    }(contexts.appOperations)
  }

  private def createStoredKey(attachment: PullRequestAttachment,
                              spaceId: SpaceId,
                              projectId: ProjectId,
                              repositoryId: GitRepositoryId): String = {
    // For a space value of 5, the hashed text is the binary string "101", which becomes 32 hex
    // characters.
    val spaceHash = DigestUtils.md5Hex(spaceId.value.toBinaryString)
    s"$spaceHash/$projectId/$repositoryId/${createStoredName(attachment)}"
  }

  private def deleteMatchingObject(request: ListObjectsRequest): Unit = {
    using(createClient) { s3 =>
      // list again after each batch of deletions until nothing under the prefix remains
      var objectList = s3.listObjects(request)
      while (!objectList.getObjectSummaries.isEmpty) {
        objectList.getObjectSummaries.asScala.foreach(
          obj => {
            s3.deleteObject(bucketName, obj.getKey)
          }
        )
        objectList = s3.listObjects(request)
      }
    }
  }

  /**
   * The client is created with no arguments, and only its endpoint is set here.
   */
  private def createClient(): AmazonS3Client = {
    val s3 = new AmazonS3Client
    s3.setEndpoint(endpoint)
    s3
  }

  /**
   * `finally` shuts the client down whether `f` returns or throws, and any exception still reaches
   * the caller.
   */
  private def using[A](client: AmazonS3Client)(f: AmazonS3Client => A): A =
    try {
      f(client)
    } finally {
      client.shutdown()
    }
}
