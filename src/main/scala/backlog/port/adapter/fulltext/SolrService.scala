/*
 * Sends index changes to a Solr server over HTTP: it deletes issue documents, adds and deletes
 * wiki page documents, and optimizes the wiki index. Each public method builds a command body and
 * posts it to a URL built from the configured Solr host. It then returns the HTTP status code and
 * does not throw on a non-200 reply. Every call creates and closes its own HTTP client, so no
 * connection state is kept between calls and they need no set order.
 */
package backlog.port.adapter.fulltext

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{Project, ProjectRepository}
import backlog.domain.model.wiki.{Wiki, WikiId, WikiRepository}
import backlog.domain.model.space.SpaceId
import com.typesafe.scalalogging.LazyLogging
import org.apache.http.Consts
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import play.api.libs.json.Json

class SolrService @Inject()(
    configuration: BacklogConfiguration,
    wikiRepository: WikiRepository,
    projectRepository: ProjectRepository
) extends LazyLogging {

  /**
   * String.format fills in the issue id as it stands; for example, value 42 gives {"delete":
   * {"id": "42"}}.
   */
  val FORMAT_COMMAND_JSON_DELETE =
    """{"delete": {"id": "%s"}}"""
  /**
   * The %s takes the configured Solr host, and commit=true asks Solr to commit the update within
   * the same request.
   */
  val FORMAT_SOLR_UPDATE_URL =
    "http://%s/solr/issue/update/json?commit=true"
  /**
   * Timestamp layout for the wiki document's updated field; addPageIndex always passes it a time
   * already shifted to UTC.
   */
  val FORMAT_PAGE_INDEX_UPDATED =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
  val FORMAT_SOLR_WIKI_INDEX_BASE_URL =
    "http://%s/solr/wiki/update"
  /**
   * Built on the base URL so JSON updates and the XML optimize in optimizePageIndex reach the same
   * wiki core.
   */
  val FORMAT_SOLR_UPDATE_WIKI_INDEX_URL =
    FORMAT_SOLR_WIKI_INDEX_BASE_URL + "/json?commit=true"

  /**
   * Returns Solr's status code; a non-200 is only logged as a warning, while network exceptions
   * reach the caller.
   */
  def deleteIssueIndex(issueId: IssueId): Int = {

    logger.debug(s"Issue's index deleting.(issueId: $issueId)")

    val command =
      FORMAT_COMMAND_JSON_DELETE.format(issueId.value)

    val url =
      FORMAT_SOLR_UPDATE_URL.format(configuration.indexing.solrHost)

    val request = new HttpPost(url)
    val entity = new StringEntity(command, ContentType.APPLICATION_JSON)
    request.setEntity(entity)

    val httpClient = HttpClientBuilder.create().build()

    // If execute throws, the client is closed before the exception is rethrown; on success it is
    // closed only after the body is read below.
    val response =
      try httpClient.execute(request)
      catch { case e: Throwable => httpClient.close(); throw e }

    val statusCode = response.getStatusLine.getStatusCode

    if (statusCode == 200) {
      logger.info(s"Issue's index deleted.(issueId: $issueId)")
    } else {
      logger.warn(s"Issue's index failed to delete.(issueId: $issueId)")
    }

    // Reads any remaining body so the connection is released before the client closes.
    EntityUtils.consumeQuietly(response.getEntity)
    httpClient.close()

    statusCode
  }

  /**
   * Wiki content that is absent is indexed as an empty string, and the page id is written to both
   * idStr and id.
   */
  def addPageIndex(spaceId: SpaceId, project: Project, wiki: Wiki): Int = {

    val content = wiki.content.getOrElse("")

    // withZoneSameInstant keeps the instant, so a time with a +09:00 offset is stored nine hours
    // earlier on the UTC clock.
    val command = Json.obj(
      "add" ->
        Json.obj(
          "doc" ->
            Json
              .obj(
                "idStr" -> wiki.id.toString,
                "id" -> wiki.id.toString,
                "spaceId" -> spaceId.toString,
                "projectId" -> project.id.toString,
                "name" -> wiki.name,
                "content" -> content,
                "projectKey" -> project.projectKey,
                "updated" -> FORMAT_PAGE_INDEX_UPDATED
                  .format(wiki.updated.withZoneSameInstant(ZoneOffset.UTC))
              )
        )
    )

    logger.debug(s"Wiki's index adding.(wikiId: ${wiki.id})")

    val url = FORMAT_SOLR_UPDATE_WIKI_INDEX_URL.format(
      configuration.indexing.solrHost
    )

    val request = new HttpPost(url)
    val entity =
      new StringEntity(command.toString, ContentType.APPLICATION_JSON)
    request.setEntity(entity)

    val httpClient = HttpClientBuilder.create().build()

    val response =
      try httpClient.execute(request)
      catch { case e: Throwable => httpClient.close(); throw e }

    val statusCode = response.getStatusLine.getStatusCode

    if (statusCode == 200) {
      logger.info(s"Wiki's index added.(wikiId: ${wiki.id})")
    } else {
      logger.info(s"Wiki's index failed to add.(wikiId: ${wiki.id})")
    }

    EntityUtils.consumeQuietly(response.getEntity)
    httpClient.close()

    statusCode
  }

  /**
   * Deletes the document whose id equals wikiId.toString, the same string form addPageIndex stores
   * as id.
   */
  def deletePageIndex(wikiId: WikiId): Int = {
    val command = Json.obj(
      "delete" ->
        Json
          .obj(
            "id" -> wikiId.toString
          )
    )

    logger.debug(s"Wiki's index adding.(wikiId: $wikiId)")

    val url = FORMAT_SOLR_UPDATE_WIKI_INDEX_URL.format(
      configuration.indexing.solrHost
    )

    val request = new HttpPost(url)
    val entity =
      new StringEntity(command.toString, ContentType.APPLICATION_JSON)
    request.setEntity(entity)

    val httpClient = HttpClientBuilder.create().build()

    val response =
      try httpClient.execute(request)
      catch { case e: Throwable => httpClient.close(); throw e }

    val statusCode = response.getStatusLine.getStatusCode

    if (statusCode == 200) {
      logger.info(s"Wiki's index added.(wikiId: $wikiId)")
    } else {
      logger.info(s"Wiki's index failed to add.(wikiId: $wikiId)")
    }

    EntityUtils.consumeQuietly(response.getEntity)
    httpClient.close()

    statusCode
  }

  /**
   * Sends an XML <optimize/> to the base update URL without commit=true, and logs the outcome only
   * at debug level.
   */
  def optimizePageIndex(): Int = {
    logger.debug("Optimizing wiki's index")

    val url = FORMAT_SOLR_WIKI_INDEX_BASE_URL.format(
      configuration.indexing.solrHost
    )

    val request = new HttpPost(url)
    val entity =
      new StringEntity("<optimize/>",
                       ContentType.create("text/xml", Consts.UTF_8))
    request.setEntity(entity)

    val httpClient = HttpClientBuilder.create().build()

    val response =
      try httpClient.execute(request)
      catch { case e: Throwable => httpClient.close(); throw e }

    val statusCode = response.getStatusLine.getStatusCode

    if (statusCode == 200) {
      logger.debug("Optimized wiki's index")
    } else {
      logger.debug("Fail to Optimize wiki's index")
    }

    EntityUtils.consumeQuietly(response.getEntity)
    httpClient.close()

    statusCode
  }

}
