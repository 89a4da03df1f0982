/*
 * Uploads a file read from a URL into the configured public S3 bucket under a given key, and
 * returns that key. Each upload call builds a fresh S3 client and transfer manager, blocks until
 * the transfer finishes, and always shuts the manager down. createObjectMetadata probes the URL
 * once for content type and length, and marks the object as public, long-cached and standard
 * storage.
 */
package backlog.port.adapter.s3

import java.net.{ URL, URLConnection }
import javax.inject.{ Inject, Singleton }

import backlog.domain.model.config.BacklogConfiguration
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.{ StorageClass, ObjectMetadata, PutObjectRequest }
import com.amazonaws.services.s3.transfer.TransferManager
import com.typesafe.scalalogging.LazyLogging

/**
 * S3 client wrapper.
 */
@Singleton
class S3ClientWrapper @Inject() (configuration: BacklogConfiguration) extends LazyLogging {

  /** Max age of content on Browser cache. */
  private val
  // Cache lifetime in seconds, sent as the Cache-Control max-age; 31536000 is 365 days times 86400
  // seconds.
  MAX_AGE = 31536000

  private val endPoint = configuration.s3.endpoint

  private val bucketName = configuration.s3.publicBucketName

  def upload(key: String, file: URL) = {
    val s3 = new AmazonS3Client()
    s3.setEndpoint(endPoint)

    val tm = new TransferManager(s3)
    try {
      val request = new PutObjectRequest(bucketName, key, file.openStream(), createObjectMetadata(file))
      val upload = tm.upload(request)

      // Wait for the uploading to be completed.
      upload.waitForCompletion()
    } finally {
      // Runs even if the upload fails, so the transfer threads are released; by default
      // shutdownNow also shuts down the S3 client built above.
      tm.shutdownNow()
    }

    key
  }

  private def createObjectMetadata(file: URL): ObjectMetadata = {
    val metadata: ObjectMetadata = new ObjectMetadata()
    val c: URLConnection = file.openConnection()
    val contentType: String = c.getContentType()
    val contentLength = c.getContentLength()
    // Only the header fields are needed, so the probe's stream is closed at once and a failed
    // close is ignored.
    try c.getInputStream.close() catch { case _: java.io.IOException => }
    logger.info(s"S3ClientWrapper#createObjectMetadata(contentType:$contentType, contentLength:$contentLength)")
    metadata.setContentType(contentType)
    metadata.setContentLength(contentLength)
    metadata.setCacheControl("public,max-age=" + MAX_AGE)
    metadata.setHeader("x-amz-acl", "public-read")
    metadata.setHeader("x-amz-storage-class", StorageClass.Standard.toString)
    metadata
  }
}
