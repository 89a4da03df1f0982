/*
 * Implements the shared-file interface by delegating to two clients. Project-level WebDAV area
 * operations go to WebdavAPIClient and return its HTTP status, while file and directory operations
 * inside a project go to WebdavResourceClient. No method adds logic or handles errors, so any
 * exception or status from a delegate reaches the caller unchanged.
 */
package backlog.port.adapter.webdav

import javax.inject.Inject

import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.sharedfile.SharedFileClient
import backlog.domain.model.space.{ User, Space }

class WebdavClient @Inject() (
  webdavAPIClient: WebdavAPIClient,
  webdavResourceClient: WebdavResourceClient) extends SharedFileClient {
  /**
   * Returns the API status as is, 201 on success, with the response body already logged for any
   * other status.
   */
  override def createDAV(space: Space, licence: Licence, project: Project, user: User): Int = {
    webdavAPIClient.createDAV(space, licence, project, user)
  }

  /**
   * Renames the project's WebDAV area from the old key to the modified key; 200 means success.
   */
  override def moveDAV(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int = {
    webdavAPIClient.moveDAV(space, licence, oldProject, modifiedProject, user)
  }

  override def deleteDAV(space: Space, licence: Licence, project: Project, user: User): Int = {
    webdavAPIClient.deleteDAV(space, licence, project, user)
  }

  override def isDirectory(space: Space, project: Project, user: User, path: String): Boolean = {
    webdavResourceClient.isDirectory(space, project, user, path)
  }

  /**
   * The local file is handed to the resource client as is; this adapter neither reads nor closes
   * it.
   */
  override def createFile(space: Space, project: Project, user: User, dir: String, name: String, file: java.io.File): Unit = {
    webdavResourceClient.createFile(space, project, user, dir, name, file)
  }

  override def moveFile(space: Space, project: Project, user: User, srcDir: String, srcName: String, destDir: String, destName: String): Unit = {
    webdavResourceClient.moveFile(space, project, user, srcDir, srcName, destDir, destName)
  }

  override def deleteFile(space: Space, project: Project, user: User, dir: String, name: String, file: java.io.File): Unit = {
    webdavResourceClient.deleteFile(space, project, user, dir, name, file)
  }

  override def createDir(space: Space, project: Project, user: User, dir: String, name: String): Unit = {
    webdavResourceClient.createDir(space, project, user, dir, name)
  }

  override def moveDir(space: Space, project: Project, user: User, srcDir: String, srcName: String, destDir: String, destName: String): Unit = {
    webdavResourceClient.moveDir(space, project, user, srcDir, srcName, destDir, destName)
  }

  override def deleteDir(space: Space, project: Project, user: User, dir: String, name: String): Unit = {
    webdavResourceClient.deleteDir(space, project, user, dir, name)
  }

  /**
   * The Option from the resource client is passed through unchanged.
   */
  override def outputFile(space: Space, project: Project, user: User, dir: String, name: String): Option[java.io.InputStream] = {
    webdavResourceClient.outputFile(space, project, user, dir, name)
  }
}
