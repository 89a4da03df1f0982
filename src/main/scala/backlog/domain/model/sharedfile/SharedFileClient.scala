/*
 * Declares the synchronous calls on the WebDAV store behind a project's file sharing.
 * Project-level calls create, move or delete the project's whole tree and return an HTTP status
 * code. The other calls act on one file or directory named by its parent directory and a name.
 * outputFile gives the file's content or None.
 */
package backlog.domain.model.sharedfile

import java.io.{ File, InputStream }

import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.space.{ Space, User }

/**
 * The store behind file sharing (a WebDAV tree per project). The project-level calls give HTTP
 * status codes; paths are a directory plus a name inside it.
 */
trait SharedFileClient {

  def createDAV(space: Space, licence: Licence, project: Project, user: User): Int

  /**
   * Gets the project both as it was and as modified.
   */
  def moveDAV(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int

  def deleteDAV(space: Space, licence: Licence, project: Project, user: User): Int

  def isDirectory(space: Space, project: Project, user: User, path: String): Boolean

  def createFile(space: Space, project: Project, user: User, dir: String, name: String, file: File): Unit

  def moveFile(space: Space, project: Project, user: User, srcDir: String, srcName: String, destDir: String, destName: String): Unit

  /**
   * Takes a File as well as the directory and name of the entry to delete.
   */
  def deleteFile(space: Space, project: Project, user: User, dir: String, name: String, file: File): Unit

  def createDir(space: Space, project: Project, user: User, dir: String, name: String): Unit

  def moveDir(space: Space, project: Project, user: User, srcDir: String, srcName: String, destDir: String, destName: String): Unit

  def deleteDir(space: Space, project: Project, user: User, dir: String, name: String): Unit

  def outputFile(space: Space, project: Project, user: User, dir: String, name: String): Option[InputStream]
}
