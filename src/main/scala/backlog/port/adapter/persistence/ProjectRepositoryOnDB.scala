package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.group.GroupId
import backlog.domain.model.project.{UserRecentProjectRepository, Project, ProjectId, ProjectRepository}
import backlog.domain.model.space.{UserId, SpaceId}
import backlog.domain.model.time.Now.zonedDateTime
import backlog.port.adapter.persistence.mysql.ProjectDao
import backlog.port.adapter.persistence.record.ProjectRecord
import backlog.support.{Contexts, FlagQuery, IOContext, OffsetPagination}

import scala.concurrent.Future
import scala.util.control.Exception

/**
 * プロジェクトリポジトリDB実装.
 * @param contexts application contexts
 * @param userRecentProjectRepository ユーザーの最近使ったプロジェクトのリポジトリ
 */
class ProjectRepositoryOnDB @Inject() (contexts: Contexts,
                                       userRecentProjectRepository: UserRecentProjectRepository)
    extends ProjectRepository {

  import backlog.port.adapter.persistence.record.ProjectRecord.{toProject, toRecord}
  import contexts.dbOperations

  /**
   * プロジェクトのIDまたは KEY を指定して、一つのプロジェクトを返す.
   * @param spaceId スペースID
   * @param projectIdOrKey プロジェクトのID or KEY
   * @return 一つのプロジェクト
   */
  override def projectOfIdOrKey(spaceId: SpaceId, projectIdOrKey: String)(implicit io: IOContext): Future[Project] = {
    // Only a string that parses as an Int is tried as an ID first, so "123" becomes
    // ProjectId(123). Non-numeric or overflowing input such as "ABC" or "99999999999" gives None
    // and goes straight to the key lookup.
    Exception.allCatch.opt(ProjectId(projectIdOrKey.toInt)) match {
      case Some(projectId) =>
        // Only a missing project falls back to the key lookup, so a numeric key is still found
        // when no project in this space has that ID. Other failures, such as database errors, are
        // passed through unchanged.
        projectOfId(spaceId, projectId).recoverWith { case e: NoSuchElementException =>
          projectOfKey(spaceId, projectIdOrKey)
        }
      case None => projectOfKey(spaceId, projectIdOrKey)
    }
  }

  /**
   * プロジェクトID を指定して、一つのプロジェクトを返す.
   * @param id プロジェクトID
   * @return 一つのプロジェクト
   */
  override def projectOfId(id: ProjectId)(implicit io: IOContext): Future[Project] = Future {
    ProjectDao.findById(id.value).map(toProject).getOrElse {
      throw new NoSuchElementException(s"No such project. (id:$id)")
    }
  }

  /**
   * プロジェクトID を指定して、複数のプロジェクトを返す.
   * @param ids プロジェクトID
   * @return プロジェクトのシークエンス
   */
  override def projectOfIds(ids: List[ProjectId])(implicit io: IOContext): Future[List[Project]] = Future {
    // The results follow the order of ids, with one query per id. A single missing id fails the
    // whole result.
    ids.map { id =>
      ProjectDao.findById(id.value).map(toProject).getOrElse {
        throw new NoSuchElementException(s"No such project. (id:$id)")
      }
    }
  }

  /**
   * スペースID, プロジェクトID を指定して、一つのプロジェクトを返す.
   * @param spaceId スペースID
   * @param id プロジェクトID
   * @return 一つのプロジェクト
   */
  override def projectOfId(spaceId: SpaceId, id: ProjectId)(implicit io: IOContext): Future[Project] = Future {
    // The fallback in projectOfIdOrKey depends on this exception type, so a missing row must keep
    // throwing NoSuchElementException.
    ProjectDao.findById(spaceId.value, id.value).map(toProject).getOrElse {
      throw new NoSuchElementException(s"No such project. (spaceId:$spaceId, id:$id)")
    }
  }

  /**
   * スペースID, プロジェクトKEY を指定して、一つのプロジェクトを返す.
   * @param spaceId スペースID
   * @param key プロジェクトKEY
   * @return 一つのプロジェクト
   */
  override def projectOfKey(spaceId: SpaceId, key: String)(implicit io: IOContext): Future[Project] = Future {
    ProjectDao.findByKey(spaceId.value, key).map(toProject).getOrElse {
      throw new NoSuchElementException(s"No such project. (key:$key)")
    }
  }

  /**
   * スペースID を指定して、プロジェクトを返す.
   * @param spaceId スペースID
   * @return プロジェクトのシークエンス
   */
  override def allProjectsOfSpaceId(spaceId: SpaceId, archived: FlagQuery)(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.findBySpaceId(spaceId.value, archived.value).map(toProject)
  }

  /**
   * ユーザーID を指定して、関連するプロジェクトを返す
   * @param userId ユーザーID
   * @return プロジェクトのシークエンス
   */
  override def allRelatedProjects(userId: UserId, archived: FlagQuery)(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.findByUserId(userId.value, archived.value).map(toProject)
  }

  /**
   * ユーザーID, プロジェクトIDのリスト を指定して、関連するプロジェクトを返す
   * @param userId ユーザーID
   * @param projectIds プロジェクトID
   * @return プロジェクトのシークエンス
   */
  override def allRelatedProjectsOfIds(userId: UserId, projectIds: List[ProjectId])(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.findByUserIdAndProjectIds(userId.value, projectIds.map(_.value)).map(toProject)
  }

  /**
   * 所属ID を指定して、関連するプロジェクトを返す
   * @param groupId 所属ID
   * @return プロジェクトのシークエンス
   */
  override def allRelatedProjects(groupId: GroupId, archived: FlagQuery)(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.findByPartyId(groupId.value, archived.value).map(toProject)
  }

  /**
   * 所属ID を指定して、関連するプロジェクトを返す
   * @param groupIds 所属ID
   * @return プロジェクトのシークエンス
   */
  override def allRelatedProjects(groupIds: List[GroupId], archived: FlagQuery)(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.findByPartyIds(groupIds.map(_.value), archived.value).map(toProject)
  }

  /**
   * ユーザーID を指定して、関連するプロジェクトを返す.
   * アーカイブ状態で並べる
   * @param userId ユーザーID
   * @return プロジェクトのシークエンス
   */
  override def allRelatedProjectsOrderArchived(userId: UserId)(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.findByUserIdOrderArchived(userId.value).map(toProject)
  }

  /**
   * ユーザーID を指定して、関連するプロジェクトを返す.
   * 最近使ったプロジェクトが先頭
   * @param userId ユーザーID
   * @return プロジェクトのシークエンス
   */
  override def allRelatedProjectsOrderRecent(userId: UserId)(implicit io: IOContext): Future[List[Project]] = for {
    // The second lookup starts only after the first completes, because the for comprehension runs
    // its steps in sequence.
    allProjects <- allRelatedProjectsOrderArchived(userId)
    recentlyViewed <- userRecentProjectRepository.recentlyViewedProjects(userId)
  } yield {
    // This keeps the recently-viewed order and drops entries that are not among the user's related
    // projects.
    val recentlyViewedProjects = recentlyViewed.flatMap(x => allProjects.find(_.id == x.projectId))
    // The rest keep the archived ordering. For example, all = [A, B, C] and recent = [C, A] gives
    // [C, A, B].
    recentlyViewedProjects ++ allProjects.diff(recentlyViewedProjects)
  }

  /**
   * ユーザーID を指定して、最近使ったプロジェクトを返す
   * @param userId ユーザーID
   * @return プロジェクトのシークエンス
   */
  override def recentlyViewedProjects(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[Project]] = Future {
    ProjectDao.recentlyViewedProjects(userId.value, pagination).map(toProject)
  }

  /**
   * スペースID を指定して、スペース内のプロジェクト数を返す
   * @param spaceId スペースID
   * @return プロジェクト数
   */
  override def countProjectOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int] = Future {
    ProjectDao.countBySpaceId(spaceId.value)
  }

  /**
   * スペースID, プロジェクトKEY を指定して、プロジェクトが存在しているかを返す
   * @param spaceId スペースID
   * @param key プロジェクトKEY
   * @return 存在している場合はtrue
   */
  override def existOfKey(spaceId: SpaceId, key: String)(implicit io: IOContext): Future[Boolean] = Future {
    ProjectDao.existByKey(spaceId.value, key)
  }

  /**
   * プロジェクトを追加する.
   * @param project プロジェクト
   * @return プロジェクトID が設定されたプロジェクト
   */
  override def add(project: Project)(implicit io: IOContext): Future[Project] = Future {
    // The record returned by create is converted back, so the result carries the ID assigned on
    // insert.
    toProject { ProjectDao.create(
      project.spaceId.value,
      project.projectKey,
      project.disabled,
      project.name,
      project.displayOrder,
      project.archived,
      Some(project.useGantt),
      Some(project.useBurndown),
      Some(project.useResolvedForChart),
      Some(project.useParentChildIssue),
      Some(project.projectLeaderCanEditProjectLeader),
      Some(project.useWikiTreeView),
      project.icon,
      project.textFormattingRule.map(_.key),
      project.createdUserId map(_.value),
      project.created,
      project.updatedUserId map(_.value),
      project.updated
    )}
  }

  /**
   * プロジェクトを更新する.
   * @param project プロジェクト
   * @return 更新したプロジェクト
   */
  override def update(project: Project)(implicit io: IOContext): Future[Project] = Future {
    ProjectDao.save(toRecord(project))
    // The argument is returned as given and is not re-read after saving.
    project
  }

  /**
   * プロジェクトを削除する
   * @param projectId プロジェクトID
   */
  override def remove(projectId: ProjectId)(implicit io: IOContext): Future[Unit] = Future {
    ProjectDao.destroy(projectId.value)
  }

  /**
   * KEYプロジェクトの無効化されたKEYの内、最大のものを返す.
   * @param spaceId スペースId
   * @param projectKey KEY
   * @return 最大の disabled
   */
  override def maxDisabled(spaceId: SpaceId, projectKey: String)(implicit io: IOContext): Future[Int] = Future {
    ProjectDao.maxDisabled(spaceId.value, projectKey)
  }

  /**
   * プロジェクトの表示順を変更する
   * @param spaceId スペースID
   * @param projectIds プロジェクトIDの並び
   */
  override def updateProjectDisplayOrder(spaceId: SpaceId, projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] = Future {
    // An empty list does nothing and issues no query.
    if (projectIds.nonEmpty) {
      // Projects from other spaces are filtered out, so their IDs cannot be reordered and fail
      // below.
      val projects = ProjectDao.findByIds(projectIds.map(_.value)).filter(_.spaceId == spaceId.value)
      val projectMap = projects.map(p => p.id -> p).toMap
      // Display order is the zero-based position in the list, so [7, 3] gives project 7 order 0
      // and project 3 order 1.
      projectIds.zipWithIndex.foreach { case (pid, order) =>
        // A missing or foreign ID throws here, after the saves for the IDs before it have already
        // been issued.
        val pr: ProjectRecord = projectMap.getOrElse(pid.value, throw new NoSuchElementException(s"No such project. (spaceId:$spaceId, projectId:$pid)"))
        ProjectDao.save(pr.copy(
          displayOrder = Some(order),
          updated = zonedDateTime
        ))
      }
    }
  }

}
