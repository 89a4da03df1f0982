package backlog.domain.model.space

import java.time.ZonedDateTime

/** Which mails a user receives, and how they are formatted. */
case class UserMailSetting(userId: UserId,
                           mail: Boolean,
                           issue: Boolean,
                           comment: Boolean,
                           allIssue: Boolean,
                           assignedIssue: Boolean,
                           createdIssue: Boolean,
                           wiki: Boolean,
                           notified: Boolean,
                           summary: Boolean,
                           subversion: Boolean,
                           git: Boolean,
                           myReport: Boolean,
                           htmlMail: Boolean,
                           announcement: Boolean,
                           forceUtf8: Boolean,
                           excludeMailTypeInSubject: Boolean,
                           createdUserId: Option[UserId],
                           created: ZonedDateTime,
                           updatedUserId: Option[UserId],
                           updated: ZonedDateTime)
