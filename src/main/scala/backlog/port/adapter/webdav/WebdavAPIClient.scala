/*
 * Calls the repository-management HTTP API on the space's WebDAV host to create, move and delete a
 * project's WebDAV, Subversion and Git areas. Every public method builds a new HttpClient through
 * createWebdavApiClient, sends a POST to a path from getProjectApiPath, and returns the raw HTTP
 * status. Move requests carry the new project key in a Destination header. Only the WebDAV methods
 * log the response body when the status is not the expected one. ServiceType and ActionType supply
 * the path segments.
 */
package backlog.port.adapter.webdav

import javax.inject.Inject

import backlog.domain.model.BacklogUrl
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.space.{ Space, User }
import backlog.support.PackageSupport
import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.httpclient.{ HttpClient, HostConfiguration, UsernamePasswordCredentials }
import org.apache.commons.httpclient.methods.PostMethod
import org.apache.commons.httpclient.protocol.Protocol

class WebdavAPIClient @Inject() (
  configuration: BacklogConfiguration,
  webdavHostMap: WebdavHostMap) extends LazyLogging {

  def createDAV(space: Space, licence: Licence, project: Project, user: User): Int = {
    val client = this.createWebdavApiClient(space, user)
    val method = new PostMethod(getProjectApiPath(space, licence, project.projectKey, WebDAV, Create))
    val statusCode = client.executeMethod(method)

    // 201 is the only status treated as success for creation; anything else is logged with the
    // response body but still returned to the caller.
    if (statusCode != 201) {
      logger.error(method.getResponseBodyAsString())
    }
    statusCode
  }

  def moveDAV(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int = {
    val client: HttpClient = this.createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, oldProject.projectKey, WebDAV, Move))
    // The path names the old key and this header names the new one.
    method.addRequestHeader("Destination", modifiedProject.projectKey)
    val statusCode = client.executeMethod(method)

    if (statusCode != 200) {
      logger.error(method.getResponseBodyAsString())
    }
    statusCode
  }

  def deleteDAV(space: Space, licence: Licence, project: Project, user: User): Int = {
    val client: HttpClient = this.createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, project.projectKey, WebDAV, Delete))

    val statusCode = client.executeMethod(method)
    if (statusCode != 200) {
      logger.error(method.getResponseBodyAsString())
    }
    statusCode
  }

  /**
   * Unlike the WebDAV methods, the Subversion and Git calls return the status without checking or
   * logging it.
   */
  def createSVN(space: Space, licence: Licence, project: Project, user: User): Int = {
    val client: HttpClient = this.createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, project.projectKey, Subversion, Create))
    client.executeMethod(method)
  }

  def moveSVN(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int = {
    val client: HttpClient = this.createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, oldProject.projectKey, Subversion, Move))
    method.addRequestHeader("Destination", modifiedProject.projectKey)
    client.executeMethod(method)
  }

  def deleteSVN(space: Space, licence: Licence, project: Project, user: User): Int = {
    val client: HttpClient = this.createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, project.projectKey, Subversion, Delete))
    client.executeMethod(method)
  }

  def moveGit(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int = {
    val client: HttpClient = this.createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, oldProject.projectKey, Git, Move))
    method.addRequestHeader("Destination", modifiedProject.projectKey)
    client.executeMethod(method)
  }

  def deleteGit(space: Space, licence: Licence, project: Project, user: User): Int = {
    val client: HttpClient = createWebdavApiClient(space, user)
    val method: PostMethod = new PostMethod(getProjectApiPath(space, licence, project.projectKey, Git, Delete))
    client.executeMethod(method)
  }

  private def createWebdavApiClient(space: Space, user: User): HttpClient = {
    // A space with no entry in the host map cannot be served, so this throws IllegalStateException
    // before any request is sent.
    val webdavHost = webdavHostMap.get(space.spaceKey).getOrElse(throw new IllegalStateException)
    this.createApiClient(space, user, webdavHost)
  }

  private def createApiClient(space: Space, user: User, apiHost: WebdavHost): HttpClient = {
    val client = new HttpClient()
    // A null realm with the API host scopes these credentials to any realm on that host; every
    // request authenticates as the acting user's id with the shared internal password.
    client.getState.setCredentials(
      null,
      apiHost.host,
      new UsernamePasswordCredentials(user.userId, PackageSupport.INTERNAL_MASTER_PASSWORD)
    )

    val spaceUri: java.net.URI = new java.net.URI("http://" + BacklogUrl.spaceHost(space, configuration))
    val hostConfiguration = new HostConfiguration
    // Connects to the API host and port but presents the space's own host name as the virtual
    // host, so the request is routed as if it were sent to the space.
    hostConfiguration.setHost(apiHost.host, spaceUri.getHost, apiHost.port, Protocol.getProtocol("http"))
    client.setHostConfiguration(hostConfiguration)

    // Sends the credentials with the first request instead of waiting for a 401 challenge.
    client.getState.setAuthenticationPreemptive(true)
    client
  }

  private def getProjectApiPath(space: Space, licence: Licence, projectKey: String, serviceType: ServiceType, actionType: ActionType): String = {
    var apiPath: String = ""

    // Only package licences get the configured context path as a prefix. For example, context path
    // backlog with Subversion and Move on key PRJ gives /backlog/api/svn/move/PRJ, while an empty
    // or absent context path, or any other licence, gives /api/svn/move/PRJ.
    if (licence.isPackageLicence) {
      val contextPath: String = configuration.contextPath.getOrElse("")
      if (!"".equalsIgnoreCase(contextPath)) {
        apiPath += "/"
      }
      apiPath += contextPath
    }
    s"${apiPath}/api/${serviceType.value}/${actionType.value}/${projectKey}"
  }

}

/**
 * Sealed, so the only service segments are dav, svn and git from the objects below.
 */
sealed abstract class ServiceType(val value: String)

object WebDAV extends ServiceType("dav")

object Subversion extends ServiceType("svn")

object Git extends ServiceType("git")

sealed abstract class ActionType(val value: String)

object Create extends ActionType("create")

object Delete extends ActionType("delete")

object Move extends ActionType("move")
