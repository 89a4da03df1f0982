package backlog.port.adapter.persistence

import backlog.TestServers
import backlog.domain.model.job.{ IndexingJobQueueRepository, JobContextRepository, JobFailCauseRepository, JobQueueRepository }
import backlog.domain.model.project.{ ProjectRepository, UserRecentProjectRepository }
import backlog.domain.model.space.UserRepository
import backlog.domain.model.webhook.WebhookRepository
import backlog.domain.model.wiki.{ TagLinkRepository, TagRepository }
import com.google.inject.{ AbstractModule, Injector }

import scala.reflect.ClassTag

/** The shared injector with the repositories that the wiki, pull request and job classes need, bound as DefaultModule binds them. */
object RepositoriesOnDB {

  lazy val injector: Injector = TestServers.injector.createChildInjector(new AbstractModule {
    override def configure(): Unit = {
      bind(classOf[TagRepository]).to(classOf[TagRepositoryOnDB])
      bind(classOf[TagLinkRepository]).to(classOf[TagLinkRepositoryOnDB])
      bind(classOf[UserRepository]).to(classOf[UserRepositoryOnDB])
      bind(classOf[ProjectRepository]).to(classOf[ProjectRepositoryOnDB])
      bind(classOf[UserRecentProjectRepository]).to(classOf[UserRecentProjectRepositoryOnDB])
      bind(classOf[WebhookRepository]).to(classOf[WebhookRepositoryOnDB])
      bind(classOf[JobQueueRepository]).to(classOf[JobQueueRepositoryOnDB])
      bind(classOf[JobContextRepository]).to(classOf[JobContextRepositoryOnDB])
      bind(classOf[JobFailCauseRepository]).to(classOf[JobFailCauseRepositoryOnDB])
      bind(classOf[IndexingJobQueueRepository]).to(classOf[IndexingJobQueueRepositoryOnDB])
    }
  })

  def apply[A](implicit tag: ClassTag[A]): A = injector.getInstance(tag.runtimeClass.asInstanceOf[Class[A]])
}
