package backlog
package port.adapter.persistence

import java.time.ZonedDateTime

import javax.inject.Inject

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki
import backlog.domain.model.wiki.{Tag, WikiId}
import backlog.port.adapter.persistence.mysql.PageTagDao
import backlog.port.adapter.persistence.record.PageTagRecord
import backlog.support.{Contexts, IOContext}
import scala.concurrent.Future

/** [[TagRepository]]のDBを使った実装
  *
  * @param contexts コンテキスト集合
  */
class TagRepositoryOnDB @Inject() (contexts: Contexts) extends wiki.TagRepository {
  /** プロジェクト内で使用されている全タグを取得する
    *
    * @param projectId プロジェクトID
    * @param io IOコンテキスト
    * @return 取得結果
    */
  override def allTagsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Tag]] = Future {
    // The DAO call runs inside a Future on contexts.dbOperations, not on the caller's execution
    // context; every method here does the same, so database work stays on that pool.
    PageTagDao.findByProjectId(projectId.value).map(PageTagRecord.toTag)
  }(contexts.dbOperations)

  /** ウィキに紐付けられた全タグを取得する
    *
    * @param wikiId ウィキID
    * @param io IOコンテキスト
    * @return 取得結果
    */
  override def allTagsOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[Tag]] = Future {
    PageTagDao.findByPageId(wikiId.value).map(PageTagRecord.toTag)
  }(contexts.dbOperations)

  /** プロジェクト内で使用されている指定した名前に一致するタグを取得する
    *
    * @param projectId プロジェクトID
    * @param names タグ名
    * @param io IOコンテキスト
    * @return 取得結果
    */
  override def allTagsByNames(projectId: ProjectId, names: Seq[String])(implicit io: IOContext): Future[List[Tag]] = Future {
    PageTagDao.findByProjectIdAndNames(projectId = projectId.value, names = names).map(PageTagRecord.toTag)
  }(contexts.dbOperations)

  /** タグを追加する
    *
    * @param projectId プロジェクトID
    * @param tag タグ
    * @param createdUserId 作成者のユーザーID
    * @param created 作成日時
    * @param io IOコンテキスト
    * @return 追加したタグ
    */
  override def add(
      projectId: ProjectId,
      tag: Tag,
      createdUserId: Option[UserId],
      created: ZonedDateTime
  )(implicit io: IOContext): Future[Tag] = Future {
    // A new tag starts with its update user and time equal to its creation values, and a None
    // createdUserId leaves both user fields None. The result is built from the created record, not
    // from the argument tag.
    PageTagRecord.toTag(PageTagDao.create(
      projectId = projectId.value,
      name = tag.name,
      createdUserId = createdUserId.map(_.value),
      created = created,
      updatedUserId = createdUserId.map(_.value),
      updated = created
    ))
  }(contexts.dbOperations)

  /** プロジェクト内の不要なタグを削除する
    *
    * @param projectId プロジェクトID
    * @param io IOコンテキスト
    * @return Future
    */
  override def removeUnnecessaryTags(projectId: ProjectId)(implicit io: IOContext): Future[Unit] = Future {
    // An exception thrown by the DAO fails the returned Future instead of reaching the caller
    // directly.
    PageTagDao.destroyUnnecessaryTags(projectId.value)
  }(contexts.dbOperations)
}
