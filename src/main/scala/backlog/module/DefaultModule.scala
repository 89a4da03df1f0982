/*
 * Wires the program's domain interfaces (repositories, clients and services) to concrete adapter
 * implementations for Guice, nearly all in singleton scope. The no-argument configure() that Guice
 * calls and the BacklogConfiguration overload both funnel into the four-flag overload. That
 * overload runs bindPersistence and bindDao. bindPersistence uses three of the flags to choose
 * between Redis and memory and between S3 and local files, and bindDao uses the fourth to choose
 * PostgreSQL or MySQL. The other protected bind* helpers each add one group of bindings, such as
 * common services, WebDAV, full-text search, Subversion, Git, mail, the account API, push
 * notifications, contexts or the IO context. They take effect only when called.
 */
package backlog.module

import backlog.domain.model._
import backlog.domain.model.activity.ProjectActivityRepository
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.customfield.definition.CustomFieldRepository
import backlog.domain.model.customfield.value.{ CustomFieldValueRepository, IssueCustomFieldRepository }
import backlog.domain.model.git.{ GitClient, GitDirectoryClient, GitRepositoryRepository, GitSettingRepository, RevisionRepository }
import backlog.domain.model.group.{ GroupMemberRepository, GroupRepository }
import backlog.domain.model.information.InformationRepository
import backlog.domain.model.issue._
import backlog.domain.model.issue.workflow.{ StepRepository, WorkItemRepository }
import backlog.domain.model.job.{ IndexingJobQueueRepository, JobContextRepository, JobFailCauseRepository, JobQueueRepository, JobService }
import backlog.domain.model.licence.{ LicenceChangelogRepository, LicenceRepository, LicenceTypeRepository, SpaceOrderRepository }
import backlog.domain.model.mail.MailService
import backlog.domain.model.notification.{ NotificationRepository, NotifiedUserRepository }
import backlog.domain.model.nulabaccount.{ NulabAccountAPIClient, NulabAccountRepository }
import backlog.domain.model.nulabapps.NulabAppsSpaceRepository
import backlog.domain.model.oatuth2._
import backlog.domain.model.project._
import backlog.domain.model.pullrequest._
import backlog.domain.model.push.PushNotificationClient
import backlog.domain.model.sharedfile.{ SharedFileClient, SharedFileRepository }
import backlog.domain.model.space._
import backlog.domain.model.star.{ StarNotifyRepository, StarRepository }
import backlog.domain.model.subversion.{ SubversionDirectoryClient, SubversionRepositoryRepository, SubversionSettingRepository }
import backlog.domain.model.temp.TemporaryAttachmentRepository
import backlog.domain.model.watch.UserWatchRepository
import backlog.domain.model.webhook.{ WebhookExecutionHistoryRepository, WebhookRepository }
import backlog.domain.model.wiki.{ TagLinkRepository, TagRepository, TextRenderingService, UserRecentWikiRepository, WikiAttachmentRepository, WikiHistoryRepository, WikiRepository, WikiSharedFileLinkRepository }
import backlog.infrastructure
import backlog.infrastructure.jdbc.IOContextProviderOnJDBC
import backlog.infrastructure.wiki.TextRenderingServiceImpl
import backlog.port.adapter
import backlog.support._
import com.google.inject.AbstractModule
import com.nulabinc.backlogmail.arguments.servicewrapper.IconManagement
import com.nulabinc.backlogmail.sender.RepositoryFacade
import com.ozacc.mail.{ SendMailPro, impl }
import javax.inject.Singleton
import scalikejdbc.AutoSession

/**
 * Every bind call in this class uses the binder Guice supplies while configure() runs. The
 * overloads and protected helpers can therefore register bindings only when reached from inside
 * that call.
 */
class DefaultModule extends AbstractModule {

  /**
   * Guice invokes this when the module is installed. It has no configuration to read, so it passes
   * false for all four flags. The result is FindIssueQueryRepositoryOnMemory, local-file pull
   * request attachments and icons, and the mysql ProjectActivityNotifyDao.
   */
  override def configure(): Unit = {
    configure(
      useS3PullRequestAttachment = false,
      useS3SpaceRelationIcon = false,
      redisEnable = false,
      usePostgres = false
    )
  }

  /**
   * Reads the four switches from BacklogConfiguration: the two S3 flags come from its s3 section,
   * and the Redis and PostgreSQL flags from the top level. For example, a configuration with
   * redisEnable and usePostgres true and both S3 flags false binds FindIssueQueryRepositoryOnRedis
   * and the postgres DAO but keeps every file store on local disk.
   */
  def configure(conf: BacklogConfiguration): Unit = {
    configure(
      useS3PullRequestAttachment = conf.s3.pullRequestAttachmentEnable,
      useS3SpaceRelationIcon = conf.s3.spaceRelationIconEnable,
      redisEnable = conf.redisEnable,
      usePostgres = conf.usePostgres
    )
  }

  /**
   * Both other overloads end here. Only persistence and DAO bindings are made. bindCommon,
   * bindWebdav, bindMail and the other protected helpers add nothing unless something calls them.
   */
  def configure(useS3PullRequestAttachment: Boolean,
                useS3SpaceRelationIcon: Boolean,
                redisEnable: Boolean,
                usePostgres: Boolean): Unit = {
    bindPersistence(useS3PullRequestAttachment, useS3SpaceRelationIcon, redisEnable)
    bindDao(usePostgres)
  }

  /**
   * Binds holiday support, the cache service and the text renderer. With singleton scope there is
   * one instance per injector, so CacheServiceOnMemory is the same object for every class in that
   * injector that asks for CacheService.
   */
  protected def bindCommon(): Unit = {
    // Services
    bind(classOf[HolidaySupport]).to(classOf[infrastructure.HolidaySupportImpl]).in(classOf[Singleton])
    bind(classOf[adapter.cache.CacheService]).to(classOf[adapter.cache.CacheServiceOnMemory]).in(classOf[Singleton])
    // Renderer
    bind(classOf[TextRenderingService]).to(classOf[TextRenderingServiceImpl]).in(classOf[Singleton])
  }

  /**
   * Maps each repository interface to its implementation; almost all are database-backed. Three
   * flags decide storage. redisEnable chooses where saved issue queries live,
   * useS3PullRequestAttachment chooses where pull request attachment files go, and
   * useS3SpaceRelationIcon chooses storage for space logos, project icons and user icon resources.
   * Every binding is singleton scoped, so each repository is built once per injector and shared by
   * all callers.
   */
  protected def bindPersistence(useS3PullRequestAttachment: Boolean,
                                useS3SpaceRelationIcon: Boolean,
                                redisEnable: Boolean): Unit = {
    // The bindings are grouped by domain package. Their order carries no meaning, because Guice
    // builds the injector only after all configure() calls have finished.
    bind(classOf[ProjectActivityRepository])
      .to(classOf[adapter.persistence.ProjectActivityRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[CustomFieldRepository])
      .to(classOf[adapter.persistence.CustomFieldRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[CustomFieldValueRepository])
      .to(classOf[adapter.persistence.CustomFieldValueRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[IssueCustomFieldRepository])
      .to(classOf[adapter.persistence.IssueCustomFieldRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[GitRepositoryRepository])
      .to(classOf[adapter.persistence.GitRepositoryRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[RevisionRepository]).to(classOf[adapter.persistence.RevisionRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[GitSettingRepository])
      .to(classOf[adapter.persistence.GitSettingRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[GroupMemberRepository]).to(classOf[adapter.persistence.GroupMemberRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[GroupRepository]).to(classOf[adapter.persistence.GroupRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[InformationRepository]).to(classOf[adapter.persistence.InformationRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[StepRepository]).to(classOf[adapter.persistence.StepRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[WorkItemRepository]).to(classOf[adapter.persistence.WorkItemRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[AttachmentRepository])
      .to(classOf[adapter.persistence.AttachmentRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[CommentRepository]).to(classOf[adapter.persistence.CommentRepositoryOnDB]).in(classOf[Singleton])
    // The only Redis switch in the module. When redisEnable is true, saved issue queries use the
    // Redis implementation. When it is false, as in the no-argument configure(), they use the
    // OnMemory implementation.
    if (redisEnable) {
      bind(classOf[FindIssueQueryRepository]).to(classOf[adapter.persistence.FindIssueQueryRepositoryOnRedis]).in(classOf[Singleton])
    } else {
      bind(classOf[FindIssueQueryRepository]).to(classOf[adapter.persistence.FindIssueQueryRepositoryOnMemory]).in(classOf[Singleton])
    }
    bind(classOf[IssueCategorySummaryRepository])
      .to(classOf[adapter.persistence.IssueCategorySummaryRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[IssueMilestoneSummaryRepository])
      .to(classOf[adapter.persistence.IssueMilestoneSummaryRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[IssueRepository]).to(classOf[adapter.persistence.IssueRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[IssueSharedFileLinkRepository])
      .to(classOf[adapter.persistence.IssueSharedFileLinkRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[MaxIssueIdentityRepository])
      .to(classOf[adapter.persistence.MaxIssueIdentityRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[UserRecentIssueRepository])
      .to(classOf[adapter.persistence.UserRecentIssueRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[JobContextRepository])
      .to(classOf[adapter.persistence.JobContextRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[JobFailCauseRepository])
      .to(classOf[adapter.persistence.JobFailCauseRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[JobQueueRepository]).to(classOf[adapter.persistence.JobQueueRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[IndexingJobQueueRepository])
      .to(classOf[adapter.persistence.IndexingJobQueueRepositoryOnDB])
      .in(classOf[Singleton])
    // JobService is the one binding in this method taken from the job adapter package rather than
    // the persistence package. It still uses a DB-based implementation.
    bind(classOf[JobService]).to(classOf[adapter.job.JobServiceOnDB]).in(classOf[Singleton])
    bind(classOf[LicenceChangelogRepository])
      .to(classOf[adapter.persistence.LicenceChangelogRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[LicenceRepository]).to(classOf[adapter.persistence.LicenceRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[LicenceTypeRepository]).to(classOf[adapter.persistence.LicenceTypeRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[SpaceOrderRepository]).to(classOf[adapter.persistence.SpaceOrderRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[NotificationRepository])
      .to(classOf[adapter.persistence.NotificationRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[NotifiedUserRepository])
      .to(classOf[adapter.persistence.NotifiedUserRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[NulabAccountRepository]).to(classOf[adapter.persistence.NulabAccountRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[NulabAppsSpaceRepository]).to(classOf[adapter.persistence.NulabAppsSpaceRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[OAuth2AccessTokenRepository])
      .to(classOf[adapter.persistence.OAuth2AccessTokenRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[OAuth2AuthorizationCodeRepository])
      .to(classOf[adapter.persistence.OAuth2AuthorizationCodeRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[OAuth2ClientDescriptionRepository])
      .to(classOf[adapter.persistence.OAuth2ClientDescriptionRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[OAuth2ClientRepository]).to(classOf[adapter.persistence.OAuth2ClientRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[CategoryCountRepository])
      .to(classOf[adapter.persistence.CategoryCountRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[CategoryRepository]).to(classOf[adapter.persistence.CategoryRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[IssueTypeRepository]).to(classOf[adapter.persistence.IssueTypeRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[DefaultIssueTypeRepository])
      .to(classOf[adapter.persistence.DefaultIssueTypeRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[ProjectUserRepository]).to(classOf[adapter.persistence.ProjectUserRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[ProjectGroupRepository]).to(classOf[adapter.persistence.ProjectGroupRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[ProjectRepository]).to(classOf[adapter.persistence.ProjectRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[ProjectThemeRepository])
      .to(classOf[adapter.persistence.ProjectThemeRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[SharedFileRepository]).to(classOf[adapter.persistence.SharedFileRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[StatusCountRepository])
      .to(classOf[adapter.persistence.StatusCountRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[ProjectUserRepository]).to(classOf[adapter.persistence.ProjectUserRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[UserRecentProjectRepository])
      .to(classOf[adapter.persistence.UserRecentProjectRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[VersionCountRepository])
      .to(classOf[adapter.persistence.VersionCountRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[VersionRepository]).to(classOf[adapter.persistence.VersionRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[MaxPullRequestNumberRepository])
      .to(classOf[adapter.persistence.MaxPullRequestNumberRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[PullRequestAttachmentRepository])
      .to(classOf[adapter.persistence.PullRequestAttachmentRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[PullRequestCommentRepository])
      .to(classOf[adapter.persistence.PullRequestCommentRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[PullRequestRepository]).to(classOf[adapter.persistence.PullRequestRepositoryOnDB]).in(classOf[Singleton])
    // Only the stored file contents of pull request attachments switch between S3 and local files.
    // The attachment metadata repository bound just above stays on the database whichever branch
    // runs.
    if (useS3PullRequestAttachment) {
      bind(classOf[PullRequestAttachmentFileRepository])
        .to(classOf[adapter.persistence.PullRequestAttachmentFileRepositoryOnS3])
        .in(classOf[Singleton])
    } else {
      bind(classOf[PullRequestAttachmentFileRepository])
        .to(classOf[adapter.persistence.PullRequestAttachmentFileRepositoryOnLocalFile])
        .in(classOf[Singleton])
    }
    // Space
    bind(classOf[ApiKeyRepository]).to(classOf[adapter.persistence.ApiKeyRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[AutologinUserRepository])
      .to(classOf[adapter.persistence.AutologinUserRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[DiskUsageRepository]).to(classOf[adapter.persistence.DiskUsageRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[HolidayRepository]).to(classOf[adapter.persistence.HolidayRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[LoginHistoryRepository])
      .to(classOf[adapter.persistence.LoginHistoryRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[PartyUserRepository]).to(classOf[adapter.persistence.PartyUserRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[RemoteAddressRepository])
      .to(classOf[adapter.persistence.RemoteAddressRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[ServiceTypeRepository]).to(classOf[adapter.persistence.ServiceTypeRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[SpaceNotificationRepository])
      .to(classOf[adapter.persistence.SpaceNotificationRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[SpaceRepository]).to(classOf[adapter.persistence.SpaceRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[UserIconRepository]).to(classOf[adapter.persistence.UserIconRepositoryOnDB]).in(classOf[Singleton])
    // This remote user icon repository is always bound to the S3 implementation, whatever the
    // flags say. The icon resource repository further down follows useS3SpaceRelationIcon.
    bind(classOf[UserIconRemoteRepository])
      .to(classOf[adapter.persistence.UserIconRemoteRepositoryOnS3])
      .in(classOf[Singleton])
    bind(classOf[UserProfileRepository]).to(classOf[adapter.persistence.UserProfileRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[UserRepository]).to(classOf[adapter.persistence.UserRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[UserProjectMailSettingRepository])
      .to(classOf[adapter.persistence.UserProjectMailSettingRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[UserMailSettingRepository])
      .to(classOf[adapter.persistence.UserMailSettingRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[UserOriginalDataRepository])
      .to(classOf[adapter.persistence.UserOriginalDataRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[UserSshKeyRepository]).to(classOf[adapter.persistence.UserSshKeyRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[UserSettingRepository]).to(classOf[adapter.persistence.UserSettingRepositoryOnDB]).in(classOf[Singleton])
    // One flag switches three image stores together, so space logos, project icons and user icon
    // resources are either all on S3 or all on local files. Putting them on different backends
    // would need a separate flag.
    if (useS3SpaceRelationIcon) {
      bind(classOf[SpaceLogoRepository]).to(classOf[adapter.persistence.SpaceLogoRepositoryOnS3]).in(classOf[Singleton])
      bind(classOf[ProjectIconRepository]).to(classOf[adapter.persistence.ProjectIconRepositoryOnS3]).in(classOf[Singleton])
      bind(classOf[UserIconResourceRepository])
        .to(classOf[adapter.persistence.UserIconResourceRepositoryOnS3])
        .in(classOf[Singleton])
    } else {
      bind(classOf[SpaceLogoRepository]).to(classOf[adapter.persistence.SpaceLogoRepositoryOnLocalFile]).in(classOf[Singleton])
      bind(classOf[ProjectIconRepository]).to(classOf[adapter.persistence.ProjectIconRepositoryOnLocalFile]).in(classOf[Singleton])
      bind(classOf[UserIconResourceRepository])
        .to(classOf[adapter.persistence.UserIconResourceRepositoryOnLocalFile])
        .in(classOf[Singleton])
    }
    // Star
    bind(classOf[StarNotifyRepository]).to(classOf[adapter.persistence.StarNotifyRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[StarRepository]).to(classOf[adapter.persistence.StarRepositoryOnDB]).in(classOf[Singleton])
    // Subversion
    bind(classOf[SubversionRepositoryRepository])
      .to(classOf[adapter.persistence.SubversionRepositoryRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[SubversionSettingRepository])
      .to(classOf[adapter.persistence.SubversionSettingRepositoryOnDB])
      .in(classOf[Singleton])
    // Temp
    bind(classOf[TemporaryAttachmentRepository])
      .to(classOf[adapter.persistence.TemporaryAttachmentRepositoryOnDB])
      .in(classOf[Singleton])
    // Watch
    bind(classOf[UserWatchRepository]).to(classOf[adapter.persistence.UserWatchRepositoryOnDB]).in(classOf[Singleton])
    // Webhook
    bind(classOf[WebhookExecutionHistoryRepository])
      .to(classOf[adapter.persistence.WebhookExecutionHistoryRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[WebhookRepository]).to(classOf[adapter.persistence.WebhookRepositoryOnDB]).in(classOf[Singleton])
    // Wiki
    bind(classOf[TagRepository]).to(classOf[adapter.persistence.TagRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[TagLinkRepository]).to(classOf[adapter.persistence.TagLinkRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[UserRecentWikiRepository])
      .to(classOf[adapter.persistence.UserRecentWikiRepositoryOnDB])
      .in(classOf[Singleton])
    bind(classOf[WikiAttachmentRepository]).to(classOf[adapter.persistence.WikiAttachmentRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[WikiHistoryRepository]).to(classOf[adapter.persistence.WikiHistoryRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[WikiRepository]).to(classOf[adapter.persistence.WikiRepositoryOnDB]).in(classOf[Singleton])
    bind(classOf[WikiSharedFileLinkRepository])
      .to(classOf[adapter.persistence.WikiSharedFileLinkRepositoryOnDB])
      .in(classOf[Singleton])
  }

  /**
   * Binds the shared-file client to the WebDAV implementation. WebdavHostMap is bound without a
   * target, so Guice builds that class itself once per injector and hands the same object to every
   * class that injects it.
   */
  protected def bindWebdav(): Unit = {
    bind(classOf[adapter.webdav.WebdavHostMap]).in(classOf[Singleton])
    bind(classOf[SharedFileClient]).to(classOf[adapter.webdav.WebdavClient]).in(classOf[Singleton])
  }

  /**
   * Callers depend only on FullTextSearchService. The facade in the fulltext adapter package is
   * what they actually receive, as one instance per injector.
   */
  protected def bindFulltext(): Unit = {
    bind(classOf[FullTextSearchService])
      .to(classOf[adapter.fulltext.FullTextSearchServiceFacade])
      .in(classOf[Singleton])
  }

  /**
   * Subversion directory access goes through the WebDAV-based client.
   */
  protected def bindSubversion(): Unit = {
    bind(classOf[SubversionDirectoryClient])
      .to(classOf[adapter.subversion.SubversionWebDAVClient])
      .in(classOf[Singleton])
  }

  /**
   * Git access is split across two bindings. GitDirectoryClient is served over WebDAV, and
   * GitClient goes through the RPC-based client, each as one instance per injector.
   */
  protected def bindGit(): Unit = {
    bind(classOf[GitDirectoryClient])
      .to(classOf[adapter.git.GitDirectoryClientOnWebDAV])
      .in(classOf[Singleton])
    bind(classOf[GitClient])
      .to(classOf[adapter.git.GitClientOnRPC])
      .in(classOf[Singleton])
  }

  /**
   * Unlike the other helpers, this one takes its settings as arguments. The host, message ID and
   * both timeouts go unchanged to the mail sender, and their units are whatever SendMailProImpl
   * expects, because nothing here converts them. useS3UserIcon only selects the icon source for
   * mails.
   */
  protected def bindMail(smtpHost: String,
                         messageId: String,
                         connectionTimeout: Int,
                         readTimeout: Int,
                         useS3UserIcon: Boolean): Unit = {
    bind(classOf[MailService]).to(classOf[adapter.mail.MailServiceImpl]).in(classOf[Singleton])
    bind(classOf[RepositoryFacade]).to(classOf[adapter.mail.RepositoryFacadeImpl]).in(classOf[Singleton])
    // The sender is built during configuration rather than by Guice. Its message ID and both
    // timeouts are therefore set before the binding exists, and no consumer can see it
    // unconfigured.
    val sendMailPro = new impl.SendMailProImpl(smtpHost)
    sendMailPro.setMessageId(messageId)
    sendMailPro.setConnectionTimeout(connectionTimeout)
    sendMailPro.setReadTimeout(readTimeout)
    // toInstance shares this one object with every injection point, which gives singleton
    // behaviour without a scope. Guice still runs member injection on the object when the injector
    // is created.
    bind(classOf[SendMailPro]).toInstance(sendMailPro)
    // Icons embedded in mails come from S3 or from local files. The choice depends on
    // useS3UserIcon, which is separate from the useS3SpaceRelationIcon flag used in
    // bindPersistence, so the two can point at different backends.
    if (useS3UserIcon) {
      bind(classOf[IconManagement]).to(classOf[adapter.mail.IconManagementOnS3]).in(classOf[Singleton])
    } else {
      bind(classOf[IconManagement]).to(classOf[adapter.mail.IconManagementOnLocalFile]).in(classOf[Singleton])
    }
  }

  /**
   * The account API client talks over HTTP. The NulabAccountRepository bound in bindPersistence
   * stays on the database regardless.
   */
  protected def bindNulabAccount(): Unit = {
    bind(classOf[NulabAccountAPIClient])
      .to(classOf[adapter.nulabaccount.HttpNulabAccountService])
      .in(classOf[Singleton])
  }

  /**
   * Push notifications are sent through the HTTP-based client, one instance per injector.
   */
  protected def bindPushNotification(): Unit = {
    bind(classOf[PushNotificationClient])
      .to(classOf[adapter.push.PushNotificationClientOnHttp])
      .in(classOf[Singleton])
  }

  /**
   * Every request for Contexts receives the same DefaultContexts instance within an injector.
   */
  protected def bindContexts(): Unit = {
    bind(classOf[Contexts]).to(classOf[DefaultContexts]).in(classOf[Singleton])
  }

  protected def bindIOContextProvider(): Unit = {
    // The JDBC provider is given scalikejdbc's AutoSession rather than a fixed session.
    // scalikejdbc then opens an auto-commit session for each operation run with it, and this
    // single provider object is shared by every consumer.
    bind(classOf[IOContextProvider]).toInstance(new IOContextProviderOnJDBC(AutoSession))
  }

  /**
   * Chooses the SQL dialect for ProjectActivityNotifyDao. Passing true binds the postgres object
   * and passing false binds the mysql one, which is also what the no-argument configure() selects.
   * Both are Scala objects bound with toInstance, so Guice constructs nothing and every consumer
   * receives that single object.
   */
  protected def bindDao(usePostgres: Boolean): Unit = {
    if (usePostgres)
      bind(classOf[adapter.persistence.dao.ProjectActivityNotifyDao])
        .toInstance(adapter.persistence.postgres.ProjectActivityNotifyDao)
    else
      bind(classOf[adapter.persistence.dao.ProjectActivityNotifyDao])
        .toInstance(adapter.persistence.mysql.ProjectActivityNotifyDao)
  }

}
