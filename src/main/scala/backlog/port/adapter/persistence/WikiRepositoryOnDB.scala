/*
 * Loads and stores wiki pages through PageDao and PageWithoutContentDao, attaching each page's
 * tags through TagRepository and TagLinkRepository. Reads fetch a record inside a Future and throw
 * NoSuchElementException when nothing matches, which fails the Future. The record is then turned
 * into a Wiki after one tag lookup per page. Writes first resolve every tag against the project's
 * stored tags, then write the page and link each tag with its list position as order. The
 * WithoutContent variants read a record type that leaves out page content and are used for the
 * list queries.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import javax.inject.Inject

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{SpaceId, UserId}
import backlog.domain.model.wiki._
import backlog.port.adapter.persistence.mysql.{PageDao, PageWithoutContentDao}
import backlog.port.adapter.persistence.record.{PageRecord, PageWithoutContentRecord}
import backlog.support.{Contexts, IOContext, OffsetPagination}

class WikiRepositoryOnDB @Inject()(
  contexts: Contexts,
  tagRepository: TagRepository,
  tagLinkRepository: TagLinkRepository
) extends WikiRepository {

  import contexts.dbOperations

  /**
   * The lookup is scoped by both space and id, so a page from another space fails the same way as
   * a missing one.
   */
  override def wikiOfSpaceIdAndId(spaceId: SpaceId, id: WikiId)(implicit io: IOContext): Future[Wiki] =
    Future {
      PageDao
        .find(id.value, spaceId.value)
        .getOrElse(
          throw new NoSuchElementException(s"No such wiki. (id:$id, spaceId:$spaceId)")
        )
    }.flatMap(assembleWiki)

  override def wikiOfId(id: WikiId)(implicit io: IOContext): Future[Wiki] =
    Future {
      PageDao
        .findById(id.value)
        .getOrElse(
          throw new NoSuchElementException(s"No such wiki. (id:$id)")
        )
    }.flatMap(assembleWiki)

  /**
   * Gives a Wiki built from PageWithoutContentRecord, so callers get the tags and fields without
   * the page body.
   */
  override def wikiWithoutContentOfId(id: WikiId)(implicit io: IOContext): Future[Wiki] =
    Future {
      PageWithoutContentDao
        .findById(id.value)
        .getOrElse(
          throw new NoSuchElementException(s"No such wiki. (id:$id)")
        )
    }.flatMap(assembleWikiWithoutContent)

  override def allWikisOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Wiki]] =
    Future(PageWithoutContentDao.findByProjectId(projectId.value)).flatMap(assembleWikisWithoutContent)

  override def allWikisOfProject(spaceId: SpaceId, projectId: ProjectId)(
    implicit io: IOContext
  ): Future[List[Wiki]] =
    Future(PageWithoutContentDao.findByProjectId(spaceId.value, projectId.value))
      .flatMap(assembleWikisWithoutContent)

  override def recentlyViewedWikis(userId: UserId, pagination: OffsetPagination)(
    implicit io: IOContext
  ): Future[List[Wiki]] =
    Future(PageWithoutContentDao.recentlyViewedWikis(userId.value, pagination))
      .flatMap(assembleWikisWithoutContent)

  override def recentlyUpdatedWikis(projectId: ProjectId, count: Int)(
    implicit io: IOContext
  ): Future[List[Wiki]] =
    // Unlike the other list queries, this one reads full PageRecords, so each result keeps its
    // content.
    Future(PageDao.recentlyUpdatedWikis(projectId.value, count)).flatMap(assembleWikis)

  override def count(projectId: ProjectId, spaceId: SpaceId)(implicit io: IOContext): Future[Int] =
    Future(PageDao.countByProjectId(spaceId.value, projectId.value))

  override def existOfName(projectId: ProjectId, name: String)(implicit io: IOContext): Future[Boolean] =
    Future(PageWithoutContentDao.existByName(projectId.value, name))

  override def wikiOfName(projectId: ProjectId, name: String)(implicit io: IOContext): Future[Wiki] =
    Future(
      PageDao.findByName(name, projectId.value).getOrElse {
        throw new NoSuchElementException(s"No such wiki. (name:$name, projectId:$projectId)")
      }
    ).flatMap(assembleWiki)

  /**
   * The page row is written in the for-comprehension's value binding, so it is created only after
   * ensureTags succeeds; if tag resolution fails, no page is written.
   */
  override def add(wiki: Wiki)(implicit io: IOContext): Future[Wiki] =
    for {
      tags <- ensureTags(wiki.tags, wiki.projectId, wiki.createdUserId, wiki.created)
      record = PageDao.create(
        wiki.spaceId.value,
        wiki.projectId.value,
        wiki.name,
        wiki.content,
        wiki.createdUserId.map(_.value),
        wiki.created,
        wiki.updatedUserId.map(_.value),
        wiki.updated
      )
      // Each link's order is the tag's position in the list: for tags [a, b], a is linked with
      // Some(0) and b with Some(1).
      createdTagLinks <- Future.sequence {
        tags.zipWithIndex.map {
          case (tag, index) =>
            tagLinkRepository.addTagLink(TagLink.create(WikiId(record.id), tag.id, Some(index)))
        }
      }
    } yield PageRecord.toWiki(record, tags)

  // Reuses the project's existing tags with the same name and creates the missing ones.
  private def ensureTags(
    tags: List[Tag],
    projectId: ProjectId,
    createdUserId: Option[UserId],
    created: ZonedDateTime
  )(implicit io: IOContext): Future[List[Tag]] =
    // The result keeps the input order because it maps over the input list. Missing tags are
    // created with the wiki's creator and creation time. If a new name appears twice in the input,
    // add is called once for each occurrence.
    for {
      existingTags <- tagRepository.allTagsByNames(projectId, tags.map(tag => tag.name))
      allTags <- Future.sequence {
        tags.map { tag =>
          existingTags.find(_.name == tag.name) match {
            case Some(t) => Future.successful(t)
            case None    => tagRepository.add(projectId, tag, createdUserId, created)
          }
        }
      }
    } yield allTags

  /**
   * New tags get the wiki's creator and creation time even on update, because ensureTags receives
   * created fields here.
   */
  override def update(wiki: Wiki)(implicit io: IOContext): Future[Wiki] =
    for {
      tags <- ensureTags(wiki.tags, wiki.projectId, wiki.createdUserId, wiki.created)
      // All current links are dropped before the new ones are added, so the stored order always
      // matches the new tag list.
      _ <- tagLinkRepository.removeTagLinksOfWiki(wiki.id)
      createdTagLinks <- Future.sequence {
        tags.zipWithIndex.map {
          case (tag, index) =>
            tagLinkRepository.addTagLink(TagLink.create(wiki.id, tag.id, Some(index)))
        }
      }
    } yield {
      // The page row is saved only after every tag link has been written; a failed link leaves the
      // page row unchanged.
      PageDao.save(PageRecord.toRecord(wiki))
      wiki.copy(tags = tags)
    }

  override def remove(wiki: Wiki)(implicit io: IOContext): Future[Unit] =
    Future(PageDao.destroy(wiki.id.value))

  private def assembleWikiWithoutContent(record: PageWithoutContentRecord)(
    implicit io: IOContext
  ): Future[Wiki] =
    for {
      tags <- tagRepository.allTagsOfWiki(WikiId(record.id))
    } yield {
      PageWithoutContentRecord.toWiki(record, tags)
    }

  private def assembleWikisWithoutContent(
    records: List[PageWithoutContentRecord]
  )(implicit io: IOContext): Future[List[Wiki]] =
    // Future.sequence keeps record order, issues one tag query per record, fails if any query
    // fails, and yields an empty list for no records.
    Future.sequence(records.map(assembleWikiWithoutContent))

  private def assembleWiki(record: PageRecord)(implicit io: IOContext): Future[Wiki] =
    for {
      tags <- tagRepository.allTagsOfWiki(WikiId(record.id))
    } yield {
      PageRecord.toWiki(record, tags)
    }

  private def assembleWikis(records: List[PageRecord])(implicit io: IOContext): Future[List[Wiki]] =
    Future.sequence(records.map(assembleWiki))
}
