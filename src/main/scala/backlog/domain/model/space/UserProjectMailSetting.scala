package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId

/** Which mails a user receives about one project. */
case class UserProjectMailSetting(userId: UserId,
                                  projectId: ProjectId,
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
                                  createdUserId: Option[UserId],
                                  created: ZonedDateTime,
                                  updatedUserId: Option[UserId],
                                  updated: ZonedDateTime)
