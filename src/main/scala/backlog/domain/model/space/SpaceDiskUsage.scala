package backlog.domain.model.space

/** Bytes a space uses per kind of content, its capacity, and the usage of each of its projects. */
case class SpaceDiskUsage(capacity: Long,
                          issue: Long,
                          wiki: Long,
                          file: Long,
                          subversion: Long,
                          git: Long,
                          pullRequest: Long,
                          details: List[ProjectDiskUsage])
