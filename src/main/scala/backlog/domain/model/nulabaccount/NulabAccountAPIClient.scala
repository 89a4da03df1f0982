/*
 * Operations a space performs against the external account service. They check that the service is
 * reachable, build the sign-in URL, handle the sign-in callback, fetch remote space and profile
 * data, and unlink an account or the whole application.
 */
package backlog.domain.model.nulabaccount

import scala.concurrent.{ ExecutionContext, Future }

import backlog.domain.model.space.Space

/** The account service, seen from a space. */
trait NulabAccountAPIClient {
  def unregisterApplication(space: Space)(implicit executor: ExecutionContext): Future[Unit]
  def isOk()(implicit executionContext: ExecutionContext): Future[Boolean]
  def buildAuthenticationUrl(space: Space, baseUrl: String, url: Option[String]): String
  def getSpace(nulabAppsSpaceKey: String)(implicit executor: ExecutionContext): Future[NulabAccountSpace]
  /**
   * A cancelled sign-in or a failed token exchange comes back as a NegotiationResult case rather
   * than only as a failed Future.
   */
  def negotiateCallback(queryParameters: Map[String, Seq[String]], space: Space, baseUrl: String)(implicit executor: ExecutionContext): Future[NegotiationResult]
  def nulabAccountOriginalDataByNulabId(nulabId: String)(implicit executor: ExecutionContext): Future[NulabAccountOriginalData]
  def disconnect(space: Space, nulabId: String)(implicit executor: ExecutionContext): Future[DisconnectResult]
}
