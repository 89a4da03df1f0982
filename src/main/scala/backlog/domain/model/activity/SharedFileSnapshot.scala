/*
 * A shared file as it appears in an issue or wiki activity's sharedFiles.
 */
package backlog.domain.model.activity

import backlog.domain.model.sharedfile.SharedFileId

case class SharedFileSnapshot(id: SharedFileId, dir: String, name: String, size: Long)
