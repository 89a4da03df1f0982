package backlog.domain.model.space

import backlog.domain.model.project.ProjectId

/** Bytes a project uses, per kind of content. */
case class ProjectDiskUsage(projectId: ProjectId,
                            issue: Long,
                            wiki: Long,
                            file: Long,
                            subversion: Long,
                            git: Long,
                            pullRequest: Long)
