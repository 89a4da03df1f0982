/*
 * Bundles an issue with its attachments, shared files and stars for an API response.
 */
package backlog.application.api.issue

import backlog.application.api.sharedfile.SharedFileJson
import backlog.application.api.star.StarJson
import backlog.domain.model.issue.{ Attachment, Issue }

case class IssueJson(issue: Issue, attachments: List[Attachment], sharedFiles: List[SharedFileJson], stars: List[StarJson])
