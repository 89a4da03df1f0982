/*
 * Serves a space's logo from local image files and falls back to a bundled default. logoOfSpace
 * asks logoFileOfSpace for a file under imageHome/spaceId, then returns the name, an open stream
 * and the last-modified time of that file or of the default resource.
 */
package backlog.port.adapter.persistence

import java.io.{InputStream, FileInputStream, File, FilenameFilter}
import javax.inject.Inject

import backlog.support.Contexts

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space._

import scala.concurrent.Future

/**
  * スペースロゴリポジトリのローカルファイルによる実装
  */
class SpaceLogoRepositoryOnLocalFile @Inject()(contexts : Contexts, configuration : BacklogConfiguration)
  extends SpaceLogoRepository {

  val nullSpaceImagePath = "public/images/logo_mark.png"
  val nullSpaceImageFilename = "logo_mark.png"
  val spaceImageFilenamePrefix = "space_img."

  /**
    * 指定されたスペースのロゴをInputStreamで返す。
    * ロゴが設定されていない場合、nullオブジェクトであるデフォルトロゴを返す
    * @param space スペース
    * @return ファイル名、Stream、最終更新日時のタプルを Future でラップしたもの
    */
  override def logoOfSpace(space: Space): Future[(String, InputStream, Long)] = {
    logoFileOfSpace(space).flatMap { filesOpt =>
      filesOpt match {
        // The stream is returned open, so closing it is left to the caller.
        case Some(file) => Future.successful(
          (file.getName, new FileInputStream(file), file.lastModified)
        )
        case None => {
          configuration.resource(nullSpaceImagePath) match {
            case Some(url) => Future.successful(
              (nullSpaceImageFilename, url.openStream, url.openConnection.getLastModified)
            )
            // If the default resource is also missing, the Future fails rather than yielding an
            // empty result.
            case None => Future.failed(new NoSuchElementException(s"Not found nullSpaceImage. (path: ${nullSpaceImagePath})"))
          }
        }
      }
    }(contexts.localFileOperations)
  }

  private def logoFileOfSpace(space: Space): Future[Option[File]] = Future {
    val dir = spaceIconDirectory(space.id)
    // The directory is searched only when the space's img flag is set and the directory exists.
    if (space.img && dir.exists) {
      // listFiles can return null, hence the Option. Names are lowercased before matching, so
      // "SPACE_IMG.png" matches, and the first match is taken in no guaranteed order.
      for (files <- Option(dir.listFiles(new FilenameFilter {
        override def accept(dir: File, name: String): Boolean =
          name.toLowerCase.startsWith(spaceImageFilenamePrefix)
      })) if files.nonEmpty) yield files(0)
    } else {
      None
    }
  }(contexts.localFileOperations)

  private def spaceIconDirectory(spaceId: SpaceId): File = {
    val imageHome = configuration.imageHome
    new File(imageHome, spaceId.toString)
  }

}
