package backlog.domain.model.space

// The numeric ids print as their bare value: file paths, cache keys and messages are built from them
// by string interpolation (e.g. "$imageHome/$spaceId/icons").

case class SpaceId(value: Int) {
  override def toString: String = value.toString
}

case class UserId(value: Int) {
  override def toString: String = value.toString
}

case class ApiKeyId(value: String)

case class AutoLoginUserId(value: String)

case class HolidayId(value: Int)

case class LoginHistoryId(value: Long)

case class RemoteAddressId(value: Int)

case class ServiceTypeId(value: Int)
