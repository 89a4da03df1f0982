package backlog.port.adapter

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.{ File, InputStream }
import java.net.URL
import javax.imageio.ImageIO

import backlog.TestServers
import backlog.port.adapter.persistence._
import com.amazonaws.services.s3.AmazonS3Client
import com.google.inject.Injector

import scala.reflect.ClassTag
import scala.util.Try

/**
 * The icon and file stores as DefaultModule binds them with both S3 flags (useS3SpaceRelationIcon,
 * useS3PullRequestAttachment, and the mail's useS3UserIcon) false or true, and small images for them.
 */
object FileStores {

  private lazy val injectors: Map[Boolean, Injector] =
    Seq(false, true).map { s3 =>
      s3 -> TestServers.injectorWith(s"backlog.s3 { spaceRelationIconEnable = $s3, pullRequestAttachmentEnable = $s3, userIconEnable = $s3 }")
    }.toMap

  def store[A](s3: Boolean)(implicit tag: ClassTag[A]): A =
    injectors(s3).getInstance(tag.runtimeClass.asInstanceOf[Class[A]])

  /** A width x height image in format ("png", "jpeg"), in a temporary file named *.ext. */
  def image(format: String, width: Int, height: Int, ext: String = null): File = {
    val file = File.createTempFile("image", "." + Option(ext).getOrElse(format))
    file.deleteOnExit()
    val img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setColor(Color.ORANGE)
    g.fillRect(0, 0, width / 2, height)
    g.dispose()
    ImageIO.write(img, format, file)
    file
  }

  def sizeOf(url: URL): (Int, Int) = sizeOf(url.openStream())

  def sizeOf(in: InputStream): (Int, Int) =
    try {
      val img = ImageIO.read(in)
      (img.getWidth, img.getHeight)
    } finally in.close()

  /** Places a file where the S3 stores read (the private bucket), as an uploader would. */
  def putOnS3(key: String, file: File): Unit = {
    val s3 = new AmazonS3Client()
    s3.setEndpoint(TestServers.configuration.s3.endpoint)
    try s3.putObject(TestServers.configuration.s3.privateBucketName, key, file) finally s3.shutdown()
  }

  /** On S3, waits until what is stored next is newer: S3 gives LastModified in whole seconds. */
  def newerOnS3(s3: Boolean): Unit = if (s3) Thread.sleep(1100)

  /** What the body throws (it must throw). */
  def failure(body: => Any): Throwable = Try(body).failed.get

}
