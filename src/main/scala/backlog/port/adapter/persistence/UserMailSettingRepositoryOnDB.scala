/*
 * Loads and saves each user's mail notification settings through MailDao. Every DAO call runs
 * inside a Future on contexts.dbOperations, so callers get a Future rather than blocking. Reads
 * turn rows into domain values with MailRecord.toUserMailSetting. add hands each field to
 * MailDao.create by name, while update converts through MailRecord.toRecord and calls
 * MailDao.save. Both writes return the value they were given.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space._
import backlog.port.adapter.persistence.mysql.MailDao
import backlog.port.adapter.persistence.record.MailRecord
import backlog.support.Contexts
import backlog.support.IOContext

import scala.concurrent.Future

/**
 * Contexts is used here only for dbOperations, the execution context that every method's DAO work
 * runs on.
 */
class UserMailSettingRepositoryOnDB @Inject()(contexts: Contexts)
    extends UserMailSettingRepository {

  override def allUserMailSettingsOfProject(
      projectId: ProjectId)(implicit io: IOContext): Future[List[UserMailSetting]] =
    Future {
      // Each record found becomes one setting, so a project with no rows yields an empty list
      // rather than a failure.
      MailDao.findByProjectId(projectId.value).map(MailRecord.toUserMailSetting)
    }(contexts.dbOperations)

  override def userMailSettingOfUserId(userId: UserId)(
      implicit io: IOContext): Future[UserMailSetting] =
    Future {
      // The throw happens inside the Future body, so a missing row shows up as a failed Future
      // carrying NoSuchElementException rather than an exception thrown to the caller.
      MailDao
        .findByUserId(userId.value)
        .map(MailRecord.toUserMailSetting)
        .getOrElse(throw new NoSuchElementException(s"No such UserMailSetting. (userId:$userId)"))
    }(contexts.dbOperations)

  override def add(userMailSetting: UserMailSetting)(
      implicit io: IOContext): Future[UserMailSetting] = Future {
    // Each setting field is passed wrapped in Some, while the audit user ids go from Option of id
    // to Option of raw value, so a None stays None.
    MailDao.create(
      userId = userMailSetting.userId.value,
      mail = Some(userMailSetting.mail),
      issue = Some(userMailSetting.issue),
      comment = Some(userMailSetting.comment),
      allIssue = Some(userMailSetting.allIssue),
      assignedIssue = Some(userMailSetting.assignedIssue),
      createdIssue = Some(userMailSetting.createdIssue),
      wiki = Some(userMailSetting.wiki),
      notified = Some(userMailSetting.notified),
      summary = Some(userMailSetting.summary),
      subversion = Some(userMailSetting.subversion),
      git = Some(userMailSetting.git),
      myReport = Some(userMailSetting.myReport),
      htmlMail = Some(userMailSetting.htmlMail),
      announcement = Some(userMailSetting.announcement),
      forceUtf8 = Some(userMailSetting.forceUtf8),
      excludeMailTypeInSubject = Some(userMailSetting.excludeMailTypeInSubject),
      createdUserId = userMailSetting.createdUserId.map(_.value),
      created = userMailSetting.created,
      updatedUserId = userMailSetting.updatedUserId.map(_.value),
      updated = userMailSetting.updated
    )
    // The input is returned unchanged, so nothing the database sets on insert appears in the
    // result.
    userMailSetting
  }(contexts.dbOperations)

  override def update(userMailSetting: UserMailSetting)(
      implicit io: IOContext): Future[UserMailSetting] = Future {
    // Unlike add, the field mapping for updates lives in MailRecord.toRecord rather than in this
    // class.
    MailDao.save(MailRecord.toRecord(userMailSetting))
    userMailSetting
  }(contexts.dbOperations)

}
