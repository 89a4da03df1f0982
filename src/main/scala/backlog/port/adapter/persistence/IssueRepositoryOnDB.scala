/*
 * Implements the issue repository against the relational store through DAO objects, running each
 * blocking DAO call inside a Future. Read methods fetch IssueRecord rows and pass them to
 * assembleIssue, which gathers type, categories, versions, milestones, users, key and custom field
 * values from the other injected repositories and builds the domain Issue. Query search and
 * counting first go through prepareQuery, which limits the query to projects the user relates to
 * and narrows or orders issue ids using the full text search service. Writes store the issue row,
 * then its category, version and milestone link rows, then its custom field values, and turn an
 * SQLException into IncorrectStringException.
 */
package backlog.port.adapter.persistence

import java.sql.SQLException
import java.time.ZoneId

import javax.inject.Inject
import backlog.domain.model._
import backlog.domain.model.customfield.definition.CustomFieldRepository
import backlog.domain.model.customfield.value.{CustomFieldValue, CustomFieldValueRepository, IssueCustomFieldRepository}
import backlog.domain.model.error.IncorrectStringException
import backlog.domain.model.issue._
import backlog.domain.model.licence.Licence
import backlog.domain.model.project._
import backlog.domain.model.space.{Space, SpaceId, UserId, UserRepository}
import backlog.port.adapter.persistence.mysql._
import backlog.port.adapter.persistence.record.IssueRecord
import backlog.support.{Contexts, FlagQuery, IOContext, Order}

import scala.concurrent.Future
import scala.util.control.Exception

class IssueRepositoryOnDB @Inject()(
  private[this] val contexts: Contexts,
  private[this] val fullTextSearchService: FullTextSearchService,
  private[this] val projectRepository: ProjectRepository,
  private[this] val issueTypeRepository: IssueTypeRepository,
  private[this] val categoryRepository: CategoryRepository,
  private[this] val versionRepository: VersionRepository,
  private[this] val userRepository: UserRepository,
  private[this] val customFieldRepository: CustomFieldRepository,
  private[this] val customFieldValueRepository: CustomFieldValueRepository,
  private[this] val issueCustomFieldRepository: IssueCustomFieldRepository
) extends IssueRepository {

  import contexts.dbOperations

  /**
   * A string that parses as an Int is treated as an issue id, for example "123" becomes
   * issueOfId(IssueId(123)); if that id has no row the Future fails and no key lookup is tried.
   * Any other string, including an integer too large for Int (toInt throws and allCatch turns it
   * into None), is parsed as an issue key, and an unparsable key gives a failed Future with
   * NoSuchElementException.
   */
  override def issueOfIdOrKey(spaceId: SpaceId, issueIdOrKey: String, customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[Issue] = {
    Exception
      .allCatch[IssueId]
      .opt { IssueId(issueIdOrKey.toInt) }
      .map(issueOfId(_, customFieldEnable))
      .getOrElse {
        IssueKey
          .extract(issueIdOrKey)
          .map {
            // Wrapping the extracted key in a successful Future lets the found and not-found cases
            // share the flatMap below.
            Future.successful
          }
          .getOrElse {
            Future.failed(
              new NoSuchElementException(s"No such issue. (spaceId:$spaceId, issueIdOrKey:$issueIdOrKey)")
            )
          }
          .flatMap { key =>
            // The project is resolved from the key's project part within the space, then the issue
            // is resolved by project id and key number; if either lookup fails, the returned
            // Future fails.
            for {
              project <- projectRepository.projectOfKey(spaceId, key.projectKey)
              issue   <- issueOfKey(project.id, key.keyId, customFieldEnable)
            } yield issue
          }
      }
  }

  /**
   * The missing-row exception is thrown inside the Future, so callers get a failed Future, not a
   * synchronous throw.
   */
  override def issueOfId(issueId: IssueId, customFieldEnable: Boolean)(implicit io: IOContext): Future[Issue] =
    Future {
      IssueDao
        .find(issueId.value)
        .getOrElse {
          throw new NoSuchElementException(s"No such issue. (issueId:$issueId)")
        }
    }.flatMap {
      assembleIssue(_, customFieldEnable)
    }

  /**
   * Used only by issueOfIdOrKey once the key's project has been resolved to an id.
   */
  private def issueOfKey(projectId: ProjectId, keyId: Int, customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[Issue] =
    Future {
      IssueDao
        .findByKey(projectId.value, keyId)
        .getOrElse {
          throw new NoSuchElementException(s"No such issue. (projectId:$projectId, keyId: $keyId)")
        }
    }.flatMap {
      assembleIssue(_, customFieldEnable)
    }

  /**
   * Fetches the user's issues that are not closed and were created by or assigned to them, then
   * assembles each one.
   */
  override def allMyIssue(userId: UserId, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future {
      IssueDao.findNotClosedIssueByCreatedOrAssigned(userId.value)
    }.flatMap {
      assembleIssues(_, customFieldEnable)
    }

  /**
   * Statuses are passed to the DAO as their ids; offset and count are forwarded unchanged for
   * paging.
   */
  override def allChildIssues(parentIssueId: IssueId, status: Seq[Status], offset: Option[Int], count: Int,
    customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[List[Issue]] = {
    Future {
      IssueDao.findChildIssues(parentIssueId.value, status.map(_.id), offset, count)
    }.flatMap {
      assembleIssues(_, customFieldEnable)
    }
  }

  override def allIssuesOfId(ids: List[IssueId], customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] = {
    Future(IssueDao.findByIds(ids.map(_.value))).flatMap(assembleIssues(_, customFieldEnable))
  }

  /**
   * When prepareQuery yields None, because the user has no matching project or a search has no
   * hits, the DAO is skipped and an empty list is returned. Date bounds are turned into midnight
   * in the JVM default zone. The licence attribute flag also decides whether custom field values
   * are loaded during assembly.
   */
  override def allIssuesOfQuery(query: FindIssueQuery, space: Space, licence: Licence,
    userId: UserId)(
    implicit io: IOContext
  ): Future[List[Issue]] =
    prepareQuery(query, space, licence, userId)
      .map { preparedQuery =>
        preparedQuery
          .map { q =>
            IssueDao.findByQuery(
              space.id.value,
              q.projectId.map(_.value),
              q.issueTypeId.map(_.value),
              q.categoryId.map(_.value),
              q.versionId.map(_.value),
              q.milestoneId.map(_.value),
              q.status.map(_.id),
              q.priority.map(_.id),
              q.assigneeId.map(_.value),
              q.createdUserId.map(_.value),
              q.resolution.map(_.id),
              q.createdFrom.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
              q.createdTo.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
              q.updatedFrom.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
              q.updatedTo.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
              q.startDateFrom,
              q.startDateTo,
              q.dueDateFrom,
              q.dueDateTo,
              q.parentChild,
              q.attachment,
              q.sharedFile,
              q.sort,
              q.order,
              q.keyword,
              q.ids.map(_.value),
              q.orderIds.map(_.value),
              q.parentIssueId.map(_.value),
              q.offset,
              q.count,
              licence.attribute
            )
          }
          .getOrElse(Nil)
      }
      .flatMap(assembleIssues(_, licence.attribute))

  /**
   * Returns the DAO's count for the space without assembling any issues.
   */
  def countIssuesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int] = Future {
    IssueDao.countBySpaceId(spaceId.value)
  }

  def countIssuesOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Int] = Future {
    IssueDao.countByProjectId(projectId.value)
  }

  /**
   * Uses the query exactly as given, without prepareQuery, so no project restriction or
   * search-based id narrowing is applied here; only the matching ids are returned and nothing is
   * assembled.
   */
  override def allIssueIdsOfQuery(spaceId: SpaceId, q: FindIssueQuery,
    customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[List[IssueId]] = {
    Future {
      IssueDao
        .findIdsByQuery(
          spaceId.value,
          q.projectId.map(_.value),
          q.issueTypeId.map(_.value),
          q.categoryId.map(_.value),
          q.versionId.map(_.value),
          q.milestoneId.map(_.value),
          q.status.map(_.id),
          q.priority.map(_.id),
          q.assigneeId.map(_.value),
          q.createdUserId.map(_.value),
          q.resolution.map(_.id),
          q.createdFrom.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
          q.createdTo.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
          q.updatedFrom.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
          q.updatedTo.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
          q.startDateFrom,
          q.startDateTo,
          q.dueDateFrom,
          q.dueDateTo,
          q.parentChild,
          q.attachment,
          q.sharedFile,
          q.sort,
          q.order,
          q.keyword,
          q.ids.map(_.value),
          q.orderIds.map(_.value),
          q.parentIssueId.map(_.value),
          q.offset,
          q.count,
          customFieldEnable
        )
        .map { IssueId(_) }
    }
  }

  /**
   * The search call is made inside the Future, so its failures show up as a failed Future.
   */
  override def allIssueIdsOfKeyword(spaceId: SpaceId, keyword: String,
    customFieldEnable: Boolean)(implicit io: IOContext): Future[List[IssueId]] =
    Future(fullTextSearchService.findIssueIds(spaceId, keyword, customFieldEnable))

  /**
   * Only issues in projects the user relates to (FlagQuery.Both) are considered; the project list
   * is fetched first and its ids are handed to the DAO.
   */
  override def allIssuesOfNotClosedByCreated(userId: UserId,
    customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    projectRepository
      .allRelatedProjects(userId, FlagQuery.Both)
      .map { projects =>
        IssueDao.findNotClosedByCreated(userId.value, projects.map {
          _.id.value
        })
      }
      .flatMap(assembleIssues(_, customFieldEnable))

  /**
   * Same project restriction as allIssuesOfNotClosedByCreated, but selects issues assigned to the
   * user.
   */
  override def allIssuesOfNotClosedByAssigned(userId: UserId,
    customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    projectRepository
      .allRelatedProjects(userId, FlagQuery.Both)
      .map { projects =>
        IssueDao.findNotClosedByAssigned(userId.value, projects.map {
          _.id.value
        })
      }
      .flatMap(assembleIssues(_, customFieldEnable))

  override def allIssuesOfMyWatchingIssue(userId: UserId,
    customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future {
      IssueDao.findMyWatchingIssue(userId.value)
    }.flatMap(assembleIssues(_, customFieldEnable))

  /**
   * LonelyIssue is handled by allLonelyIssues; every other condition is sent to findByParentChild
   * by its id.
   */
  override def allIssuesOfParentChild(spaceId: SpaceId, projectId: ProjectId,
    parentChildIssue: ParentChildIssueCondition, keyword: String, maxId: Option[IssueId], count: Int,
    customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[List[Issue]] =
    parentChildIssue match {
      case ParentChildIssueCondition.LonelyIssue =>
        allLonelyIssues(spaceId, projectId, keyword, maxId, count, customFieldEnable)
      case _ =>
        // The keyword search runs even when the keyword is empty, and its ids are handed to the
        // DAO as-is.
        allIssueIdsOfKeyword(spaceId, keyword, customFieldEnable)
          .map { ids =>
            // No hits for a non-empty keyword means nothing can match, so the DAO is not called;
            // with an empty keyword the empty id list is passed through.
            if (ids.isEmpty && keyword.nonEmpty) Nil
            else
              IssueDao.findByParentChild(
                projectId.value,
                parentChildIssue.id,
                maxId.map { _.value },
                count,
                ids.map { _.value }
              )
          }
          .flatMap(assembleIssues(_, customFieldEnable))
    }

  /**
   * Follows the same keyword rule as allIssuesOfParentChild: a non-empty keyword with no search
   * hits gives an empty result without a DAO call.
   */
  override def allLonelyIssues(spaceId: SpaceId, projectId: ProjectId, keyword: String, maxId: Option[IssueId],
    count: Int, customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[List[Issue]] =
    allIssueIdsOfKeyword(spaceId, keyword, customFieldEnable)
      .map { ids =>
        if (ids.isEmpty && keyword.nonEmpty) Nil
        else IssueDao.findLonelyIssue(projectId.value, maxId.map { _.value }, count, ids.map { _.value })
      }
      .flatMap(assembleIssues(_, customFieldEnable))

  /**
   * Mirrors allIssuesOfQuery but counts matches, with no offset, count or licence flag, and
   * returns 0 when prepareQuery yields None.
   */
  override def countIssuesOfQuery(query: FindIssueQuery, space: Space, licence: Licence,
    userId: UserId)(
    implicit io: IOContext
  ): Future[Int] =
    prepareQuery(query, space, licence, userId).map { preparedQuery =>
      preparedQuery
        .map { q =>
          IssueDao.countByQuery(
            space.id.value,
            q.projectId.map(_.value),
            q.issueTypeId.map(_.value),
            q.categoryId.map(_.value),
            q.versionId.map(_.value),
            q.milestoneId.map(_.value),
            q.status.map(_.id),
            q.priority.map(_.id),
            q.assigneeId.map(_.value),
            q.createdUserId.map(_.value),
            q.resolution.map(_.id),
            q.createdFrom.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
            q.createdTo.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
            q.updatedFrom.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
            q.updatedTo.map(_.atTime(0, 0).atZone(ZoneId.systemDefault())),
            q.startDateFrom,
            q.startDateTo,
            q.dueDateFrom,
            q.dueDateTo,
            q.parentChild,
            q.attachment,
            q.sharedFile,
            q.sort,
            q.order,
            q.keyword,
            q.ids.map { _.value },
            q.orderIds.map { _.value },
            q.parentIssueId.map { _.value }
          )
        }
        .getOrElse(0)
    }

  /**
   * The ordering is delegated to the DAO through the given Order; each returned record is then
   * assembled.
   */
  override def allIssuesOfParentIssueIds(parentIssueIds: Seq[IssueId], order: Order,
    customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] = {
    Future(IssueDao.findByParentIssueIds(parentIssueIds.map { _.value }, order)).flatMap(
      assembleIssues(_, customFieldEnable)
    )
  }

  /**
   * Count limits how many of the project's most recently created issues the DAO returns.
   */
  override def recentlyCreatedIssues(projectId: ProjectId, count: Int,
    customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]] =
    Future {
      IssueDao.recentlyCreatedIssues(projectId.value, count)
    }.flatMap(assembleIssues(_, customFieldEnable))

  /**
   * Also used by assembleIssue to build each issue's key, so a missing key fails that assembly.
   */
  override def issueKeyOfIssue(issueId: IssueId)(implicit io: IOContext): Future[String] =
    Future {
      IssueDao
        .getIssueKey(issueId.value)
        .getOrElse {
          throw new NoSuchElementException(s"No such issue.(issueId:$issueId)")
        }
    }

  /**
   * All matching ids are read first and then sent in slices of at most 1000, so 2500 ids give
   * three DAO calls of 1000, 1000 and 500; an empty result makes no update call.
   */
  override def updateFirstVersion(projectId: ProjectId, versionId: VersionId)(implicit io: IOContext): Future[Unit] =
    Future {
      // Update in batches of 1000 ids
      var ids = IssueDao.findIdsByVersionId(projectId.value, versionId.value)
      while (ids.nonEmpty) {
        val (batch, rest) = ids.splitAt(1000)
        IssueDao.updateFirstVersion(batch)
        ids = rest
      }
    }

  /**
   * Same batching as updateFirstVersion, but the ids are those linked to the category, which the
   * DAO calls a component.
   */
  override def updateFirstCategory(projectId: ProjectId, categoryId: CategoryId)(implicit io: IOContext): Future[Unit] =
    Future {
      // Update in batches of 1000 ids
      var ids = IssueDao.findIdsByComponentId(projectId.value, categoryId.value)
      while (ids.nonEmpty) {
        val (batch, rest) = ids.splitAt(1000)
        IssueDao.updateFirstComponent(batch)
        ids = rest
      }
    }

  /**
   * Counts the issue's children regardless of status.
   */
  override def countChildIssues(issueId: IssueId)(implicit io: IOContext): Future[Int] =
    Future {
      IssueDao.countChildIssues(issueId.value)
    }

  /**
   * Counts only the children that are in the given status.
   */
  override def countChildIssues(parentIssueId: IssueId, status: Status)(implicit io: IOContext): Future[Int] =
    Future {
      IssueDao.countChildIssues(parentIssueId.value, status.id)
    }

  /**
   * Counts over the projects the user relates to, matching the scope of
   * allIssuesOfNotClosedByCreated.
   */
  override def countNotClosedByCreated(userId: UserId)(implicit io: IOContext): Future[Int] =
    projectRepository
      .allRelatedProjects(userId, FlagQuery.Both)
      .map { projects =>
        IssueDao.countNotClosedByCreated(userId.value, projects.map {
          _.id.value
        })
      }

  /**
   * Counts over the same related projects as allIssuesOfNotClosedByAssigned.
   */
  override def countNotClosedByAssigned(userId: UserId)(implicit io: IOContext): Future[Int] =
    projectRepository
      .allRelatedProjects(userId, FlagQuery.Both)
      .map { projects =>
        IssueDao.countNotClosedByAssigned(userId.value, projects.map {
          _.id.value
        })
      }

  override def countMyWatchingIssue(userId: UserId)(implicit io: IOContext): Future[Int] =
    Future {
      IssueDao.countMyWatchingIssue(userId.value)
    }

  override def isChildIssue(issueId: IssueId)(implicit io: IOContext): Future[Boolean] =
    Future {
      IssueDao.isChildIssue(issueId.value)
    }

  /**
   * Checks that the issue exists inside the given project, not just anywhere.
   */
  override def exist(projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[Boolean] =
    Future {
      IssueDao.exist(projectId.value, issueId.value)
    }

  /**
   * The issue row stores only the first category, version and milestone in its own columns, while
   * a link row is written for every one of them. The returned Issue is a copy carrying the id
   * generated by the insert.
   */
  override def add(issue: Issue)(implicit io: IOContext): Future[Issue] = {
    def _add: Future[Issue] =
      Future {
        val id = IssueDao
          .create(
            projectId = issue.projectId.value,
            keyId = issue.keyId,
            issueTypeId = issue.issueType.id.value,
            categoryId = issue.category.headOption.map { _.id.value },
            summary = issue.summary,
            description = Some(issue.description),
            statusId = Some(issue.status.id),
            resolutionId = issue.resolution.map { _.id },
            priorityId = issue.priority.id,
            versionId = issue.version.headOption.map { _.id.value },
            milestoneId = issue.milestone.headOption.map { _.id.value },
            assigneeId = issue.assignee.map { _.id.value },
            startDate = issue.startDate,
            dueDate = issue.dueDate,
            estimatedHours = issue.estimatedHours,
            actualHours = issue.actualHours,
            parentIssueId = issue.parentIssueId.map { _.value },
            createdUserId = issue.createdUserId.map { _.value },
            created = issue.created,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
          .id
        // Link rows take the issue's own created and updated users and times, so they match the
        // issue row.
        issue.category.foreach { c =>
          IssueComponentDao.create(
            issueId = id,
            linkId = c.id.value,
            createdUserId = issue.createdUserId.map { _.value },
            created = issue.created,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
        }
        issue.version.foreach { v =>
          IssueVersionDao.create(
            issueId = id,
            linkId = v.id.value,
            createdUserId = issue.createdUserId.map { _.value },
            created = issue.created,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
        }
        issue.milestone.foreach { m =>
          IssueMilestoneDao.create(
            issueId = id,
            linkId = m.id.value,
            createdUserId = issue.createdUserId.map { _.value },
            created = issue.created,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
        }
        issue.copy(id = IssueId(id))
      }

    // Called with the copy returned by _add, so the values are stored under the newly generated id
    // and not the id the caller passed in; empty values are skipped.
    def _addCustomFieldValue(issue: Issue): Future[List[CustomFieldValue]] = {
      Future.sequence {
        issue.customFieldValues.filter(_.nonEmpty).map {
          customFieldValueRepository.add(_, issue.id)
        }
      }
    }

    // recover maps an SQLException that fails either Future; the outer catch handles one thrown
    // synchronously while the Futures are being set up. Both attach the summary and description
    // joined together.
    try {
      (for {
        i <- _add
        _ <- _addCustomFieldValue(i)
      } yield i).recover {
        case e: SQLException => throw IncorrectStringException(issue.summary + issue.description, e)
      }
    } catch {
      case e: SQLException => throw IncorrectStringException(issue.summary + issue.description, e)
    }
  }

  /**
   * Each link table is replaced wholesale: all rows for the issue are deleted and the current
   * category, version and milestone lists are inserted again. The new link rows use the updating
   * user and update time as both their created and updated stamps.
   */
  override def update(issue: Issue)(implicit io: IOContext): Future[Issue] = {
    def _update: Future[Issue] =
      Future {
        // The whole issue row is overwritten from the domain object by IssueRecord.toRecord.
        IssueDao.save(IssueRecord.toRecord(issue))
        IssueComponentDao.destroyByIssueId(issue.id.value)
        issue.category.foreach { c =>
          IssueComponentDao.create(
            issueId = issue.id.value,
            linkId = c.id.value,
            createdUserId = issue.updatedUserId.map { _.value },
            created = issue.updated,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
        }
        IssueVersionDao.destroyByIssueId(issue.id.value)
        issue.version.foreach { v =>
          IssueVersionDao.create(
            issueId = issue.id.value,
            linkId = v.id.value,
            createdUserId = issue.updatedUserId.map { _.value },
            created = issue.updated,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
        }
        IssueMilestoneDao.destroyByIssueId(issue.id.value)
        issue.milestone.foreach { m =>
          IssueMilestoneDao.create(
            issueId = issue.id.value,
            linkId = m.id.value,
            createdUserId = issue.updatedUserId.map { _.value },
            created = issue.updated,
            updatedUserId = issue.updatedUserId.map { _.value },
            updated = issue.updated
          )
        }
        issue
      }

    def _updateCustomFieldValue(issue: Issue): Future[List[CustomFieldValue]] = {
      Future.sequence {
        issue.customFieldValues.filter(_.nonEmpty).map {
          customFieldValueRepository.add(_, issue.id)
        }
      }
    }

    try {
      (for {
        i <- _update
        // Existing custom field values must be removed before the new ones are added; the
        // for-comprehension waits for the removal, so reversing the two steps would delete the
        // values just written.
        _ <- issueCustomFieldRepository.removeByIssue(issue.id)
        _ <- _updateCustomFieldValue(i)
      } yield i).recover {
        case e: SQLException => throw IncorrectStringException(issue.summary + issue.description, e)
      }
    } catch {
      case e: SQLException => throw IncorrectStringException(issue.summary + issue.description, e)
    }
  }

  /**
   * Deletes through IssueDao.destroy using only the issue's id.
   */
  override def remove(issue: Issue)(implicit io: IOContext): Future[Unit] = {
    Future {
      IssueDao.destroy(issue.id.value)
    }
  }

  /**
   * The limit is passed to the DAO with the project id, and the DAO's Int result is returned.
   */
  override def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int] = Future {
    IssueDao.destroyByProjectId(projectId.value, limit)
  }

  override def clearAllParentsByProjectId(projectId: ProjectId)(implicit io: IOContext): Future[Unit] = Future {
    IssueDao.clearAllParentsByProjectId(projectId.value)
  }

  /**
   * Returns only ids, so no assembly or repository lookups are done.
   */
  override def idsOfIssueType(projectId: ProjectId, issueTypeId: IssueTypeId)(
    implicit io: IOContext
  ): Future[List[IssueId]] =
    Future(IssueDao.findIdsByIssueTypeId(projectId.value, issueTypeId.value).map { IssueId(_) })

  /**
   * Builds one domain Issue from a row; any failed lookup, including a missing key, fails the
   * returned Future.
   */
  private def assembleIssue(record: IssueRecord, customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[Issue] = {
    val issueId = IssueId(record.id)
    // All lookups are started up front so that they run concurrently
    val issueTypeF = issueTypeRepository.issueTypeOfId(ProjectId(record.projectId), IssueTypeId(record.issueTypeId))
    val categoryF  = categoryRepository.allCategoriesOfIssueId(issueId)
    val versionF   = versionRepository.allVersionsOfIssueId(issueId)
    val milestoneF = versionRepository.allMilestonesOfIssueId(issueId)
    // A row without an assignee or user id gives a successful None without a repository call; the
    // record calls this field assignerId.
    val assigneeF = record.assignerId
      .map { id => userRepository.optUserOfId(UserId(id)) }
      .getOrElse(Future.successful(None))
    val createdUserF = record.createdUserId
      .map { id => userRepository.optUserOfId(UserId(id)) }
      .getOrElse(Future.successful(None))
    val updatedUserF = record.updatedUserId
      .map { id => userRepository.optUserOfId(UserId(id)) }
      .getOrElse(Future.successful(None))
    // The key string is read again through issueKeyOfIssue and wrapped in IssueKey.
    val keyF = issueKeyOfIssue(issueId).map { IssueKey(_) }
    // Custom field definitions are looked up for this project and issue type, then only the values
    // for those definitions are loaded; when disabled, an empty list is used.
    val customFieldValuesF =
      if (customFieldEnable) {
        customFieldRepository
          .allCustomFieldOfProject(
            ProjectId(record.projectId),
            IssueTypeId(record.issueTypeId)
          )
          .flatMap { customFields =>
            customFieldValueRepository.allValuesOfIssue(
              issueId,
              customFields
            )
          }
      } else Future.successful(Nil)
    // Since every Future was started above, awaiting them in this order does not run them one
    // after another.
    for {
      issueType         <- issueTypeF
      category          <- categoryF
      version           <- versionF
      milestone         <- milestoneF
      assignee          <- assigneeF
      createdUser       <- createdUserF
      updatedUser       <- updatedUserF
      key               <- keyF
      customFieldValues <- customFieldValuesF
    } yield {
      IssueRecord.toIssue(
        record,
        key,
        issueType,
        category,
        version,
        milestone,
        assignee,
        customFieldValues,
        createdUser,
        updatedUser
      )
    }
  }

  /**
   * Future.sequence keeps the order of the rows; a single failed assembly fails the whole list,
   * and no rows give a successful empty list.
   */
  private def assembleIssues(records: List[IssueRecord], customFieldEnable: Boolean)(
    implicit io: IOContext
  ): Future[List[Issue]] =
    Future.sequence(records.map { assembleIssue(_, customFieldEnable) })

  /**
   * Steps run in this order: project restriction, resolving the sort index name, keyword hits,
   * then custom field search or custom field ordering. A None at any step means no issue can
   * match, and callers skip the DAO.
   */
  private def prepareQuery(originalQuery: FindIssueQuery, space: Space, licence: Licence,
    userId: UserId)(implicit io: IOContext): Future[Option[FindIssueQuery]] = {

    // For related projects 1, 2 and 3, a query with no projects becomes [1, 2, 3], a query for [2,
    // 5] becomes [2], and a query for [5] becomes None. A user with no related projects always
    // gives None.
    def ensureProjectIds(query: FindIssueQuery): Future[Option[FindIssueQuery]] =
      for {
        assignedProject <- projectRepository
                            .allRelatedProjects(userId, FlagQuery.Both)
                            .map { projects =>
                              projects.map { _.id }
                            }
      } yield {
        if (assignedProject.isEmpty) None
        else {
          // With no project filter, the query is widened to all related projects. Otherwise the
          // requested projects are cut down to those the user relates to, and None when none is.
          if (query.projectId.isEmpty) {
            Some(query.copy(projectId = assignedProject))
          } else {
            Some(query.copy(projectId = query.projectId.filter { projectId =>
              assignedProject.contains(projectId)
            })).filter(_.projectId.nonEmpty)
          }
        }
      }

    // A non-empty keyword replaces the query's ids with the full text hits, and no hits gives
    // None; an absent or empty keyword leaves the query unchanged.
    def injectKeywordSearchResult(query: FindIssueQuery): Option[FindIssueQuery] = {
      query.keyword match {
        case Some(k) if k.nonEmpty =>
          val hitIds = fullTextSearchService.findIssueIds(space.id, k, licence.attribute)
          if (hitIds.isEmpty) None else Some(query.copy(ids = hitIds))
        case _ => Some(query)
      }
    }

    // The custom field conditions are searched only within the ids already on the query (for
    // example keyword hits). When custom field sorting is usable, the hits also become orderIds so
    // their order from the search service is kept. No hits gives None.
    def injectCustomFieldSearchResult(query: FindIssueQuery, customFieldSortEnable: Boolean) =
      if (query.customFields.nonEmpty) {
        if (customFieldSortEnable) {
          val hitIds = fullTextSearchService.findIssueIdsAttributeQuery(
            space.id,
            searchQueries = query.customFields,
            reduceIds = query.ids.toArray,
            sortFieldName = Some(query.sortIndexName)
          )
          if (hitIds.isEmpty) None else Some(query.copy(ids = hitIds, orderIds = hitIds))
        } else {
          val hitIds = fullTextSearchService.findIssueIdsAttributeQuery(
            space.id,
            searchQueries = query.customFields,
            reduceIds = query.ids.toArray,
            sortFieldName = None
          )
          if (hitIds.isEmpty) None else Some(query.copy(ids = hitIds))
        }
      } else Some(query)

    // Used when sorting by a custom field without custom field conditions: the ids are left as
    // they are, and only orderIds is filled from the search service's sort over those ids.
    def injectOrderIdsOfCustomField(query: FindIssueQuery): FindIssueQuery =
      query.copy(
        orderIds = fullTextSearchService.findIssueIdsAttributeQuerySort(
          spaceId = space.id,
          reduceIds = query.ids.toArray,
          sortFieldName = query.sortIndexName
        )
      )

    // Only a custom field sort under a licence with the attribute flag is mapped to the search
    // index name of that field. If the field lookup fails, the sort's own value is used, which is
    // also what every other sort uses.
    def customFieldSortIndexName(sort: IssueSort): Future[String] = {
      sort match {
        case IssueSort.SortCustomField(customFieldId) if licence.attribute =>
          customFieldRepository
            .customFieldOfId(customFieldId)
            .map { customField =>
              fullTextSearchService.customFieldSortIndexName(customField.id)
            }
            .recover { case t => sort.value }
        case s => Future.successful(s.value)
      }
    }

    // The project check must come first, so a None from it short-circuits before any field lookup
    // or search call.
    for {
      q1 <- ensureProjectIds(originalQuery)
      preparedQuery <- q1 match {
                        case Some(query) =>
                          customFieldSortIndexName(query.sort).map(
                            name => Some(query.copy(sortIndexName = name))
                          )
                        case None =>
                          Future.successful(None)
                      }
    } yield {
      preparedQuery.flatMap { query =>
        // Custom field ordering needs both a custom field sort on the query and an existing index
        // for the resolved sort name in this space.
        val customFieldSortEnable = query.isCustomFieldSort &&
          fullTextSearchService.hasFieldIndex(space.id, query.sortIndexName)
        injectKeywordSearchResult(query).flatMap { q =>
          // Custom field conditions take the search path, which also sets the order when sorting
          // is usable; without conditions, only the ordering is added, and only when custom field
          // sorting is usable.
          if (q.customFields.nonEmpty) { injectCustomFieldSearchResult(q, customFieldSortEnable) } else {
            if (customFieldSortEnable) Some(injectOrderIdsOfCustomField(q)) else Some(q)
          }
        }
      }
    }
  }
}
