/*
 * Bundles a shared file with its creator and updater, each present only when known.
 */
package backlog.application.api.sharedfile

import backlog.domain.model.sharedfile.SharedFile
import backlog.domain.model.space.User

case class SharedFileJson(sharedFile: SharedFile, createdUser: Option[User], updatedUser: Option[User])
