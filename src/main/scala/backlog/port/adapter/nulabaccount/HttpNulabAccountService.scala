/*
 * Adapts an external account service's Java client and an OAuth library to the
 * NulabAccountAPIClient interface. The companion object builds the configured HTTP client and
 * turns the Java client's space, group and member objects into Scala domain case classes. The
 * class runs each blocking client call inside a Future on the caller's ExecutionContext. Sign-in
 * takes two steps: buildAuthenticationUrl sends the user to the OAuth sign-in page, and
 * negotiateCallback later trades the returned code for a token. Both steps rebuild the same client
 * id and redirect URI from the space and base URL, so the two requests match.
 */
package backlog.port.adapter.nulabaccount

import backlog.domain.model.config.{ BacklogConfiguration, NulabAccountConfiguration }
import backlog.domain.model.nulabaccount.{ DisconnectSuccess, NulabAccountAPIClient, _ }
import backlog.domain.model.space.Space
import backlog.port.adapter.account.NulabAccountConnectionClient
import backlog.support.{ EncodeSupport, Random }
import com.fasterxml.jackson.databind.ObjectMapper
import jp.co.nulab.account.client.core._
import net.smartam.leeloo.client.OAuthClient
import net.smartam.leeloo.client.request.OAuthClientRequest
import net.smartam.leeloo.common.exception.{ OAuthProblemException, OAuthSystemException }
import net.smartam.leeloo.common.message.types.GrantType
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.math.NumberUtils
import org.apache.http.auth.{ AuthScope, UsernamePasswordCredentials }
import org.apache.http.impl.client.{ BasicCredentialsProvider, HttpClientBuilder }

import javax.inject.Inject
import scala.concurrent.{ ExecutionContext, Future }

object HttpNulabAccountService {

  val userAgent = "Backlog HttpClient/1.0"

  def buildNulabAccountClient(configuration: NulabAccountConfiguration): NulabAccountClient = {
    val client = new HttpClientNulabAccountClient

    val credentialsProvider = new BasicCredentialsProvider()
    // An AuthScope with a null host and port -1 matches any host and port, so these basic-auth
    // credentials go to every server this client calls.
    credentialsProvider.setCredentials(
      new AuthScope(null, -1),
      new UsernamePasswordCredentials(configuration.apiCredentialsUsername, configuration.apiCredentialsPassword)
    )

    val clientBuilder = HttpClientBuilder.create()
      .setDefaultCredentialsProvider(credentialsProvider)
      .setUserAgent(userAgent)
    client.setHttpClientBuilder(clientBuilder)

    val jsonSerializer = new JacksonJsonSerializer
    jsonSerializer.setObjectMapper(new ObjectMapper())
    client.setJsonSerializer(jsonSerializer)

    client.setStatusURL(configuration.statusUrl)
    client.setApiURL(configuration.apiUrl)
    client
  }

  import scala.collection.JavaConverters._

  /**
   * Nullable uniqueId and name become Options, while invitationNulabUserId is passed through as
   * returned. An account counts as active only when it is no longer in the inviting state.
   */
  def toNulabSpaceAccount(spaceAccount: SpaceAccount): NulabAccountSpaceAccount = NulabAccountSpaceAccount(
    role = NulabAccountRole(spaceAccount.getRole),
    nulabUserId = spaceAccount.getAccount.getNulabId,
    invitationNulabUserId = spaceAccount.getInvitationNulabId,
    uniqueId = Option(spaceAccount.getAccount.getUniqueId),
    email = spaceAccount.getAccount.getEmail,
    name = Option(spaceAccount.getAccount.getName),
    active = !spaceAccount.isInviting
  )

  private def toNulabAccountSpaceGroup(group: Group): NulabAccountSpaceGroup = NulabAccountSpaceGroup(
    key = group.getKey,
    name = group.getName,
    autoSelect = group.getAutoSelect,
    membersJoinable = group.isMembersJoinable,
    guestsJoinable = group.isGuestsJoinable,
    members = group.getMembers.asScala.map(toNulabAccountGroupMember).toList
  )

  /**
   * Unlike the space-account mapping, the invitation id is wrapped in an Option here, and the
   * member has no active flag.
   */
  private def toNulabAccountGroupMember(groupAccount: GroupAccount): NulabAccountGroupMember = {
    val account = groupAccount.getAccount
    NulabAccountGroupMember(
      role = NulabAccountGroupRole(groupAccount.getRole),
      invitationNulabUserId = Option(groupAccount.getInvitationNulabId),
      nulabUserId = account.getNulabId,
      email = account.getEmail,
      uniqueId = Option(account.getUniqueId),
      name = Option(account.getName)
    )
  }
}

class HttpNulabAccountService @Inject() (configuration: BacklogConfiguration) extends NulabAccountAPIClient {

  import configuration.{ nulabAccount => nulabAccountConfig }
  /**
   * Built once per service instance and shared by every call below.
   */
  val client = HttpNulabAccountService.buildNulabAccountClient(configuration.nulabAccount)

  private val SCOPE = "nulab"
  /**
   * The error_code value that means the user cancelled sign-in.
   */
  private val ERROR_CODE_CANCEL = 0

  /**
   * For spaces with useNulabAccount false, nothing is called and the Future still completes with
   * Unit.
   */
  override def unregisterApplication(space: Space)(implicit executor: ExecutionContext): Future[Unit] = Future {
    if (space.useNulabAccount) {
      client.unregisterOauthClient(buildClientId(space))
    }
  }

  override def isOk()(implicit executionContext: ExecutionContext): Future[Boolean] = Future(client.isOk)

  /**
   * For example, baseUrl "B", callbackPath "/cb" and url Some("p") give "B/cb?url=" followed by
   * the encoded p, while None gives "B/cb".
   */
  private def buildRedirectURI(baseUrl: String, url: Option[String]): String = {
    url match {
      case Some(u) =>
        s"${baseUrl}${nulabAccountConfig.callbackPath}?url=${EncodeSupport.encodeUrl(u)}"
      case None =>
        s"${baseUrl}${nulabAccountConfig.callbackPath}"
    }
  }

  override def buildAuthenticationUrl(space: Space, baseUrl: String, url: Option[String]): String = {
    val clientId = buildClientId(space)
    val redirectUri = buildRedirectURI(baseUrl, url)
    val oAuthClientRequest: OAuthClientRequest = OAuthClientRequest.authorizationLocation(nulabAccountConfig.oauthSigninUrl)
      .setClientId(clientId)
      .setRedirectURI(redirectUri)
      .setScope(SCOPE)
      .setState(Random.makeString(10))
      .setResponseType("code")
      .buildQueryMessage()

    oAuthClientRequest.getLocationUri
  }

  private def buildClientId(space: Space): String = {
    // The format string receives the space id value first, then the space key. The same id is used
    // for sign-in, the token exchange, unregistering and disconnecting.
    nulabAccountConfig.clientIdFormat.format(space.id.value, space.spaceKey)
  }

  import scala.collection.JavaConverters._

  override def getSpace(nulabAppsSpaceKey: String)(implicit executor: ExecutionContext): Future[NulabAccountSpace] = Future {
    val space = client.getSpace(nulabAppsSpaceKey)
    NulabAccountSpace(
      space.getName,
      space.getMembers.asScala.map(HttpNulabAccountService.toNulabSpaceAccount).toList,
      space.getGroups.asScala.map(HttpNulabAccountService.toNulabAccountSpaceGroup).toList
    )
  }

  override def negotiateCallback(queryParameters: Map[String, Seq[String]], space: Space, baseUrl: String)(implicit executor: ExecutionContext): Future[NegotiationResult] = {

    // Only the first error_code value is read, and an empty one is ignored. NumberUtils.toInt
    // returns 0 for text it cannot parse, so a non-numeric code is also treated as a cancel.
    val errorCode = queryParameters.get("error_code").flatMap(_.headOption).filter(_.nonEmpty).map(NumberUtils.toInt)
    errorCode match {
      case Some(ERROR_CODE_CANCEL) =>
        // Returns before any network call. Any other error code falls through to the token
        // exchange.
        return Future.successful(LoginCancelled)
      case _ =>
    }

    Future {
      val code = oauthCode(queryParameters)

      val clientId = buildClientId(space)

      val oAuthClientRequest = OAuthClientRequest.tokenLocation(nulabAccountConfig.oauthTokenUrl)
        .setGrantType(GrantType.AUTHORIZATION_CODE)
        .setClientId(clientId)
        .setClientSecret(buildClientSecret(clientId))
        .setRedirectURI(
          buildRedirectURI(baseUrl, url = queryParameters.get("url").flatMap(_.headOption))
        )
        .setCode(code)
        .buildBodyMessage()

      val oAuthClient = new OAuthClient(new NulabAccountConnectionClient)
      val oAuthResponse = oAuthClient.accessToken(oAuthClientRequest)

      NegotiationSuccess(
        nulabUserId = oAuthResponse.getParam("nulab_id"),
        uniqueId = oAuthResponse.getParam("unique_id"),
        name = oAuthResponse.getParam("name"),
        emailAddress = oAuthResponse.getParam("email")
      )
    } recoverWith {
      case e: OAuthProblemException =>
        Future.successful(LoginFailed(e))
      case e: OAuthSystemException =>
        Future.successful(LoginFailed(e))
    }
  }

  // The client secret is derived from the client id.
  private def buildClientSecret(clientId: String) = DigestUtils.md5Hex(clientId)

  private def oauthCode(queryParameters: Map[String, Seq[String]]) =
    OAuthAuthzResponse.oauthCodeAuthzResponse(queryParameters).getParam("code")

  override def nulabAccountOriginalDataByNulabId(nulabId: String)(implicit executor: ExecutionContext): Future[NulabAccountOriginalData] =
    Future {
      val account = client.getAccount(nulabId)
      NulabAccountOriginalData(
        account.getNulabId,
        account.getUniqueId,
        account.getName,
        account.getEmail
      )
    }

  override def disconnect(space: Space, nulabId: String)(implicit executor: ExecutionContext): Future[DisconnectResult] =
    Future {
      // A NulabAccountException becomes DisconnectFailed. Any other exception fails the Future.
      try {
        client.disconnectAccountFromOauthClient(nulabId, buildClientId(space))
        DisconnectSuccess
      } catch {
        case e: NulabAccountException => DisconnectFailed(e)
      }
    }
}
