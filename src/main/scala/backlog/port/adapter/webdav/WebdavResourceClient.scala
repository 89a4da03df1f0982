/*
 * Performs file and folder operations on a project's WebDAV share: existence checks, create, move,
 * delete, and reading a file as a stream. Each operation looks up the space's host in
 * WebdavHostMap, opens a BacklogWebdavResource logged in as the user, and turns failed HTTP
 * statuses into IllegalStateException, IllegalArgumentException or ResourceOverflowException with
 * user-facing messages. Paths are built as dir + name and placed under the project's dav root by
 * getWebdavPath, which rejects any ".." segment. When the space has no mapped host, the mutating
 * methods do nothing, isDirectory returns false and outputFile returns None.
 */
package backlog.port.adapter.webdav

import java.io.{ File, FilterInputStream, IOException, InputStream }
import java.net.URI
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.ResourceOverflowException
import backlog.domain.model.project.Project
import backlog.domain.model.space.{ Space, User }
import backlog.domain.model.BacklogUrl
import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.httpclient._

import backlog.support.PackageSupport._

/**
 * Holds no state beyond the injected configuration and host map; each call opens its own resource,
 * and every method except outputFile closes it before returning.
 */
class WebdavResourceClient @Inject() (
    configuration: BacklogConfiguration,
    webdavHostMap: WebdavHostMap) extends LazyLogging {

  def isDirectory(space: Space, project: Project, user: User, path: String): Boolean =
    // False when no host is mapped. An HttpException (a missing path answers the resource's
    // PROPFIND with 404) is logged and counted as not a directory.
    try createWebdavResource(space, project, user, path).exists { resource ⇒
      using(resource) { resource ⇒
        // Only an existing resource can count as a directory.
        resource.exists() && resource.isCollection
      }
    }
    catch {
      case e: HttpException ⇒
        logger.error("", e)
        false
    }

  /**
   * Paths are plain concatenation with no separator added, so dir "/docs/" and name "a.txt" with
   * no context path give "/dav/PRJ/docs/a.txt". The PUT goes through a resource opened at the
   * project root.
   */
  def createFile(space: Space, project: Project, user: User, dir: String, name: String, file: File): Unit =
    createBaseWebdavResource(space, project, user).foreach { res ⇒
      using(res) { res ⇒
        res.setOverwrite(true)
        if (!res.putMethod(getWebdavPath(project.projectKey, dir + name), file)) {
          // The status is read only after the PUT has failed. 409 and 412 mean the file exists,
          // 423 means it is locked, and any other status is a connection failure.
          res.getStatusCode match {
            case HttpStatus.SC_CONFLICT | HttpStatus.SC_PRECONDITION_FAILED ⇒
              throw new IllegalStateException("Already Exists File.")
            case HttpStatus.SC_LOCKED ⇒
              throw new IllegalStateException("Such file is locked by another user.")
            // Insufficient storage means a full disk, raised as ResourceOverflowException rather than
            // IllegalStateException.
            case HttpStatus.SC_INSUFFICIENT_STORAGE ⇒
              throw new ResourceOverflowException("Disk full.")
            case _ ⇒
              throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
          }
        }
      }
    }

  /**
   * Both paths resolve under the same project. Success yields true, which is discarded because the
   * method returns Unit.
   */
  def moveFile(space: Space, project: Project, user: User, srcDir: String, srcName: String, destDir: String, destName: String): Unit =
    createBaseWebdavResource(space, project, user).foreach { res ⇒
      using(res) { res ⇒
        val src = getWebdavPath(project.projectKey, srcDir + srcName)
        val dest = getWebdavPath(project.projectKey, destDir + destName)

        if (res.moveMethod(src, dest)) {
          true
        }
        else res.getStatusCode match {
          case HttpStatus.SC_CONFLICT | HttpStatus.SC_PRECONDITION_FAILED ⇒
            throw new IllegalStateException("Already Exists File.")
          case HttpStatus.SC_LOCKED ⇒
            throw new IllegalStateException("Such file is locked by another user.")
          case _ ⇒
            throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
        }
      }
    }

  /**
   * The resource is opened at the file itself so that its existence and type can be checked before
   * the DELETE.
   */
  def deleteFile(space: Space, project: Project, user: User, dir: String, name: String, file: File): Unit =
    try createWebdavResource(space, project, user, dir + name).foreach { res ⇒
      using(res) { res ⇒
        // A folder at this path is refused, so this method never deletes a collection.
        if (!res.exists() || res.isCollection) {
          throw new IllegalArgumentException("Such file is not exist.")
        }
        try {
          if (!res.deleteMethod()) {
            res.getStatusCode match {
              case HttpStatus.SC_CONFLICT | HttpStatus.SC_PRECONDITION_FAILED ⇒
                throw new IllegalArgumentException("Such file is not exist.")
              case HttpStatus.SC_LOCKED ⇒
                throw new IllegalStateException("Such file is locked by another user.")
              case _ ⇒
                throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
            }
          }
        }
        catch {
          // A 404 is reported as a missing file. Any other I/O error becomes the generic
          // connection error; the errors of the statuses above pass through.
          case e: HttpException if e.getReasonCode == HttpStatus.SC_NOT_FOUND ⇒
            throw new IllegalArgumentException("Such file is not exist.", e)
          // HttpException is an IOException in commons-httpclient, so one with any code other than
          // 404 is also caught here.
          case e: IOException ⇒
            throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
        }
      }
    }
    catch {
      // A missing file already answers the resource's PROPFIND with 404.
      case e: HttpException if e.getReasonCode == HttpStatus.SC_NOT_FOUND ⇒
        throw new IllegalArgumentException("Such file is not exist.", e)
    }

  /**
   * The trailing slash marks a collection, so dir "/a/" and name "b" give "/dav/PRJ/a/b/". A HEAD
   * request checks this path first, and any success stops the operation before the MKCOL is sent.
   */
  def createDir(space: Space, project: Project, user: User, dir: String, name: String): Unit =
    createBaseWebdavResource(space, project, user).foreach { res ⇒
      using(res) { res ⇒
        val path = getWebdavPath(project.projectKey, dir + name + "/")

        if (res.headMethod(path)) {
          throw new IllegalArgumentException("The folder exists in the same name.")
        }

        if (!res.mkcolMethod(path)) {
          res.getStatusCode match {
            case HttpStatus.SC_CONFLICT | HttpStatus.SC_PRECONDITION_FAILED ⇒
              throw new IllegalStateException("The folder exists in the same name.")
            case HttpStatus.SC_INSUFFICIENT_STORAGE ⇒
              throw new ResourceOverflowException("Disk full.")
            case _ ⇒
              throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
          }
        }
      }
    }

  /**
   * Works like moveFile, but both paths get a trailing slash and the errors refer to folders.
   */
  def moveDir(space: Space, project: Project, user: User, srcDir: String, srcName: String, destDir: String, destName: String): Unit =
    createBaseWebdavResource(space, project, user).foreach { res ⇒
      using(res) { res ⇒
        val src = getWebdavPath(project.projectKey, srcDir + srcName + "/")
        val dest = getWebdavPath(project.projectKey, destDir + destName + "/")

        if (res.moveMethod(src, dest)) {
          true
        }
        else res.getStatusCode match {
          case HttpStatus.SC_CONFLICT | HttpStatus.SC_PRECONDITION_FAILED ⇒
            throw new IllegalStateException("Already Exists folder.")
          case HttpStatus.SC_LOCKED ⇒
            throw new IllegalStateException("Such folder is locked by another user.")
          case _ ⇒
            throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
        }
      }
    }

  /**
   * Uses two resources. The root one sends a HEAD to the folder. A second one, opened at the
   * folder, confirms it is a collection and then deletes it. The inner using runs inside the outer
   * one, so both are closed even if an exception is thrown.
   */
  def deleteDir(space: Space, project: Project, user: User, dir: String, name: String): Unit =
    createBaseWebdavResource(space, project, user).foreach { baseRes ⇒
      using(baseRes) { baseRes ⇒
        val path = getWebdavPath(project.projectKey, dir + name + "/")
        // A failed HEAD means nothing exists at the path, and this is reported as a missing
        // folder.
        if (baseRes.headMethod(path)) {
          createWebdavResource(space, project, user, dir + name + "/").foreach { res ⇒
            using(res) { res ⇒
              if (!res.exists() || !res.isCollection) {
                throw new IllegalArgumentException("Such folder is not exist.")
              }
              if (!res.deleteMethod()) {
                res.getStatusCode match {
                  case HttpStatus.SC_CONFLICT | HttpStatus.SC_PRECONDITION_FAILED ⇒
                    throw new IllegalArgumentException("Such folder is not exist.")
                  case HttpStatus.SC_LOCKED ⇒
                    throw new IllegalStateException("Such folder is locked by another user.")
                  case _ ⇒
                    throw new IllegalStateException("Connection to the shared folder failed, please try it again later.")
                }
              }
            }
          }
        }
        else {
          throw new IllegalArgumentException("Such folder is not exist.")
        }
      }
    }

  /**
   * The caller owns the returned stream and must close it to release the resource. An
   * HttpException or IOException while opening the resource or starting the GET yields None.
   * Errors during later reads reach the caller.
   */
  def outputFile(space: Space, project: Project, user: User, dir: String, name: String): Option[InputStream] = {
    val path = getWebdavPath(project.projectKey, dir + name)
    // The resource is opened at the project root by the default path, and the GET names the file's
    // full path.
    try createWebdavResource(space, project, user) map { rsc ⇒
      logger.debug(s"path:$path")
      // No stream will own the resource if the GET fails, so it is closed here before the
      // exception is rethrown to the outer catch.
      val data = try rsc.getMethodData(path) catch { case e: IOException ⇒ rsc.close(); throw e }
      // The resource stays open while the stream is read and is closed with the stream.
      new FilterInputStream(data) {
        override def close(): Unit = try super.close() finally rsc.close()
      }
    }
    catch {
      case e: HttpException ⇒
        logger.error(s"Failed WebdavService#outputFile {reasonCode:${e.getReasonCode}}", e)
        None
      case e: IOException ⇒
        logger.error("", e)
        None
    }
  }

  /**
   * Gives a resource at the project root as the base for methods that take full paths.
   */
  def createBaseWebdavResource(space: Space, project: Project, user: User): Option[BacklogWebdavResource] =
    createWebdavResource(space, project, user, "/")

  /**
   * Returns None if the space key has no host entry. The URL takes its host and port from the
   * mapping and its path from getWebdavPath. It logs in as user.userId with
   * INTERNAL_MASTER_PASSWORD and passes the space's public host to the resource. Callers such as
   * isDirectory and deleteFile catch HttpException around this call.
   */
  def createWebdavResource(space: Space, project: Project, user: User, path: String = "/"): Option[BacklogWebdavResource] = {
    val webdavHost: Option[WebdavHost] = webdavHostMap.get(space.spaceKey)
    logger.debug(webdavHost.map(w ⇒ s"webdavHost: {host: ${w.host}, port: ${w.port}}").getOrElse("webdavHost: None"))
    webdavHost.map { wh ⇒
      val webdavPath = getWebdavPath(project.projectKey, path)
      val baseUrl = new HttpURL(wh.host, wh.port, webdavPath)
      baseUrl.setUserinfo(user.userId, INTERNAL_MASTER_PASSWORD)
      val spaceUri = {
        val host = BacklogUrl.spaceHost(space)(configuration)
        // Only the host is used. The scheme is needed so that URI parses the value as a host,
        // because without it getHost would return null.
        new URI(s"http://$host")
      }
      logger.debug(s"virtualHost: ${spaceUri.getHost} webdavPath: $webdavPath userId: ${user.userId}}")
      new BacklogWebdavResource(baseUrl, true, spaceUri.getHost)
    }
  }

  /**
   * With context path "backlog", project "PRJ" and path "/docs/a.txt", the result is
   * "/backlog/dav/PRJ/docs/a.txt". Without a context path it is "/dav/PRJ/docs/a.txt". The path
   * should start with "/" because none is inserted.
   */
  def getWebdavPath(projectKey: String, path: String): String = {
    requireInsideProject(path)
    configuration.contextPath match {
      case Some(contextPath) ⇒ s"/$contextPath/dav/$projectKey$path"
      case None              ⇒ s"/dav/$projectKey$path"
    }
  }

  private def requireInsideProject(path: String): Unit =
    // Splits on both slash and backslash, so "a/../b" and "a\..\b" are rejected before any request
    // is sent, while "a..b" is allowed.
    if (path.split("[/\\\\]").exists(_ == "..")) {
      throw new IllegalArgumentException("Invalid path.")
    }

  /**
   * Returns the result of f and closes the resource whether f returns or throws.
   */
  private def using[A](res: BacklogWebdavResource)(f: BacklogWebdavResource => A): A =
    try {
      f(res)
    }
    finally {
      res.close()
    }
}
