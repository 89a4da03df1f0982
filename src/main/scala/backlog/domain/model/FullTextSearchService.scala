package backlog.domain.model

import backlog.domain.model.customfield.CustomFieldQuery
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.Project
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.{ Wiki, WikiId }

/** Full-text search of issues (per space index) and wiki pages. */
trait FullTextSearchService {

  /** Name of the sort field that the index keeps for a custom field. */
  def customFieldSortIndexName(customFieldId: CustomFieldId): String

  def hasFieldIndex(spaceId: SpaceId, field: String): Boolean

  /** Ids of the issues whose text matches the keyword; with `useAttribute`, custom field values are searched too. */
  def findIssueIds(spaceId: SpaceId, keyword: String, useAttribute: Boolean): List[IssueId]

  // Parameter names are the ones callers pass by name (searchQueries, reduceIds, sortFieldName).

  /** Ids among `reduceIds` whose custom field values match all the queries, sorted by `sortFieldName` if given. */
  def findIssueIdsAttributeQuery(spaceId: SpaceId,
                                 searchQueries: Seq[CustomFieldQuery],
                                 reduceIds: Array[IssueId],
                                 sortFieldName: Option[String]): List[IssueId]

  /** The `reduceIds` in the order of the custom field sort index `sortFieldName`. */
  def findIssueIdsAttributeQuerySort(spaceId: SpaceId, reduceIds: Array[IssueId], sortFieldName: String): List[IssueId]

  def addPageIndex(spaceId: SpaceId, project: Project, wiki: Wiki): Int

  def deletePageIndex(wikiId: WikiId): Int

  def optimizePageIndex(): Int
}
