package backlog.domain.model.licence

case class LicenceId(value: Int)

case class LicenceTypeId(value: Int)

case class LicenceChangelogId(value: Int)

/** How a licence is paid; `id` is the stored code. */
case class Payment(id: Int)

/** Key of a space that has been ordered but not created yet. */
case class SpaceKey(value: String)
