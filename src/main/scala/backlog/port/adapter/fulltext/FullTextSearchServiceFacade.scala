/*
 * Implements FullTextSearchService by pure delegation, without keeping any state. Issue search,
 * attribute queries with optional sorting, sort index names and issue indexing go to
 * LuceneService. Wiki page indexing, deletion and optimization go to SolrService. Issue index
 * deletion exists for both backends as separate methods, so removing an issue from both takes two
 * calls.
 */
package backlog.port.adapter.fulltext

import backlog.domain.model.FullTextSearchService
import backlog.domain.model.customfield.{CustomFieldQuery, definition}
import backlog.domain.model.issue.{Issue, IssueId}
import backlog.domain.model.project.Project
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.{Wiki, WikiId}
import javax.inject.Inject

class FullTextSearchServiceFacade @Inject()(lucene: LuceneService, solrService: SolrService)
    extends FullTextSearchService {

  def customFieldSortIndexName(customFieldId: definition.CustomFieldId): String =
    lucene.customFieldSortIndexName(customFieldId)

  def hasFieldIndex(spaceId: SpaceId, field: String): Boolean =
    lucene.hasFieldIndex(spaceId, field)

  def findIssueIds(spaceId: SpaceId, keyword: String, useAttribute: Boolean): List[IssueId] =
    lucene.findIssueIds(spaceId, keyword, useAttribute)

  def findIssueIdsAttributeQuery(
      spaceId: SpaceId,
      queries: Seq[CustomFieldQuery],
      issueIds: Array[IssueId],
      sort: Option[String]
  ): List[IssueId] =
    lucene.findIssueIdsAttributeQuery(spaceId, queries, issueIds, sort)

  def findIssueIdsAttributeQuerySort(
      spaceId: SpaceId,
      issueIds: Array[IssueId],
      sort: String
  ): List[IssueId] =
    lucene.findIssueIdsAttributeQuerySort(spaceId, issueIds, sort)

  def addIssueIndex(
      spaceId: SpaceId,
      issue: Issue,
      issueKey: String,
      commentContents: Seq[String]
  ): Unit = {
    lucene.addIssueIndex(spaceId, issue, issueKey, commentContents)
  }

  def deleteLuceneIssueIndex(spaceId: SpaceId, issueId: IssueId): Unit = {
    lucene.deleteIssueIndex(spaceId, issueId)
  }

  /**
   * Returns the Solr service's Int result unchanged; the Lucene deletion above returns nothing.
   */
  def deleteSolrIssueIndex(issueId: IssueId): Int = {
    solrService.deleteIssueIndex(issueId)
  }

  override def addPageIndex(spaceId: SpaceId, project: Project, wiki: Wiki): Int = {
    solrService.addPageIndex(spaceId, project, wiki)
  }

  override def deletePageIndex(wikiId: WikiId): Int = {
    solrService.deletePageIndex(wikiId)
  }

  override def optimizePageIndex(): Int = {
    solrService.optimizePageIndex()
  }
}
