/*
 * Implements the mail sender's RepositoryFacade by calling the application's asynchronous domain
 * repositories and blocking on each result. Each repository lookup takes a read-only IO context,
 * maps the domain object through ObjectConverter into the mail library's types, and waits up to
 * timeoutSec through the private result helper. Results are shaped for Java callers: null where a
 * service type is absent or an attachment lookup fails with NoSuchElementException, and an empty
 * java.util.List when a space id is null.
 */
package backlog.port.adapter.mail

import javax.inject.Inject

import backlog.domain.model.git.GitRepositoryRepository
import backlog.domain.model.issue.{ IssueId, AttachmentRepository }
import backlog.domain.model.project.{ ProjectId, ProjectRepository }
import backlog.domain.model.pullrequest.{ PullRequestId, PullRequestAttachmentRepository }
import backlog.domain.model.space.{ SpaceId, ServiceTypeRepository }
import backlog.domain.model.wiki.{ WikiId, WikiAttachmentRepository, WikiRepository }
import backlog.support.{ Contexts, FlagQuery, IOContextProvider }
import com.nulabinc.backlogmail.domain.model.git.GitRepository
import com.nulabinc.backlogmail.domain.model.issue.Attachment
import com.nulabinc.backlogmail.domain.model.project.{ Status, Project }
import com.nulabinc.backlogmail.domain.model.pullreques.PullRequestAttachment
import com.nulabinc.backlogmail.domain.model.space.ServiceType
import com.nulabinc.backlogmail.domain.model.wiki.PageAttachment
import com.nulabinc.backlogmail.sender.RepositoryFacade

import scala.concurrent.{ Awaitable, Await }
import scala.concurrent.duration.Duration
import scala.collection.JavaConverters._

class RepositoryFacadeImpl @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    serviceTypeRepository: ServiceTypeRepository,
    projectRepository: ProjectRepository,
    wikiRepository: WikiRepository,
    gitRepositoryRepository: GitRepositoryRepository,
    attachmentRepository: AttachmentRepository,
    wikiAttachmentRepository: WikiAttachmentRepository,
    pullRequestAttachmentRepository: PullRequestAttachmentRepository
) extends RepositoryFacade {

  import contexts.mailOperations

  /**
   * Seconds each blocking lookup may wait before Await.result throws a TimeoutException; shared by
   * every call that goes through result.
   */
  val timeoutSec = 60L

  override def getServiceType(target: String): ServiceType = {
    implicit val io = ioContextProvider.readOnly
    result {
      // The repository yields a future Option, and orNull turns None into null, so callers get a
      // null ServiceType rather than an Option.
      serviceTypeRepository.optServiceTypeOfTarget(target).map(_.map { st =>
        ObjectConverter.convertServiceType(st)
      }.orNull)
    }
  }

  override def getProject(projectId: Integer): Project = {
    implicit val io = ioContextProvider.readOnly
    result {
      // Unlike the attachment lookups there is no recover here, so any failure in the future is
      // rethrown to the caller by result.
      projectRepository.projectOfId(ProjectId(projectId)).map { p =>
        ObjectConverter.convertProject(p)
      }
    }
  }

  override def getGitRepositories(spaceId: Integer): java.util.List[GitRepository] = {
    implicit val io = ioContextProvider.readOnly
    // A null space id returns an empty Java list at once, without calling the repository or
    // waiting.
    if (spaceId == null) List.empty[GitRepository].asJava
    else
      result {
        gitRepositoryRepository.allRepositoriesOfSpace(SpaceId(spaceId)).map(_.map(ObjectConverter.convertGitRepository).asJava)
      }
  }

  /**
   * The parameter is a primitive Int, so unlike the space-id lookups there is no null check.
   */
  override def getPageNamesByProjectId(projectId: Int): java.util.List[String] = {
    implicit val io = ioContextProvider.readOnly
    result {
      wikiRepository.allWikisOfProject(ProjectId(projectId)).map(_.map(_.name).asJava)
    }
  }

  override def getProjects(spaceId: Integer): java.util.List[Project] = {
    implicit val io = ioContextProvider.readOnly
    if (spaceId == null) List.empty[Project].asJava
    else
      result {
        // Conversion and the asJava wrap both run inside the future, so only the finished Java
        // list is awaited.
        projectRepository.allProjectsOfSpaceId(SpaceId(spaceId), FlagQuery.Both).map(_.map { p =>
          ObjectConverter.convertProject(p)
        }.asJava)
      }
  }

  /**
   * Pure conversion with no repository call, so it needs no IO context and never blocks.
   */
  override def getStatusByName(s: String): Status = {
    ObjectConverter.convertStatus(backlog.domain.model.project.Status.nameOf(s))
  }

  override def findByIssueIdAndName(id: Integer, name: String): Attachment = {
    implicit val io = ioContextProvider.readOnly
    result {
      attachmentRepository.attachmentOfIssueIdAndName(IssueId(id), name).map { a =>
        ObjectConverter.convertAttachment(a)
      } recover {
        // Only NoSuchElementException becomes null; any other failure still reaches the caller
        // when result rethrows it.
        case e: NoSuchElementException => null
      }
    }
  }

  override def findByPageIdAndName(id: Integer, name: String): PageAttachment = {
    implicit val io = ioContextProvider.readOnly
    result {
      wikiAttachmentRepository.attachmentOfWikiIdAndName(WikiId(id), name).map { a =>
        ObjectConverter.convertWikiAttachment(a)
      } recover {
        case e: NoSuchElementException => null
      }
    }
  }

  override def findByPullRequestIdAndName(id: Integer, name: String): PullRequestAttachment = {
    implicit val io = ioContextProvider.readOnly
    result {
      pullRequestAttachmentRepository.attachmentOfPullRequestIdAndName(PullRequestId(id), name).map { a =>
        ObjectConverter.convertPullRequestAttachment(a)
      } recover {
        case e: NoSuchElementException => null
      }
    }
  }

  /**
   * Blocks the calling thread; Await.result rethrows the future's failure or throws
   * TimeoutException after timeoutSec seconds.
   */
  private def result[T](awaitable: Awaitable[T]): T = {
    Await.result(awaitable, Duration(timeoutSec, "sec"))
  }

}
