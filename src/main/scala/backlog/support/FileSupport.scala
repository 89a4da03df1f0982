package backlog.support

import org.apache.commons.io.FilenameUtils

/**
 * File name helpers.
 */
object FileSupport {

  private val imageExtensions = Set("gif", "jpg", "jpeg", "png", "bmp")

  /**
   * The text after the last dot of the file name, without the dot; "" when there is none
   * (e.g. "a/b.tar.gz" gives "gz", "a.b/c" gives "").
   */
  def getExtension(fileName: String): String =
    Option(FilenameUtils.getExtension(fileName)).getOrElse("")

  /**
   * True when the extension, in any case, is one of gif, jpg, jpeg, png or bmp.
   */
  def isImageFileName(fileName: String): Boolean =
    imageExtensions.contains(getExtension(fileName).toLowerCase)

}
