package backlog.domain.model.subversion

/**
 * How a project uses Subversion: not at all, a repository hosted by the service, or an external
 * repository reached through the setting's url and credentials. `id` is the stored TYPE column.
 */
sealed abstract class SubversionType(val id: Short)

object SubversionType {
  case object Disabled extends SubversionType(0)
  case object Internal extends SubversionType(1)
  case object External extends SubversionType(2)

  val all: List[SubversionType] = List(Disabled, Internal, External)

  def apply(id: Short): SubversionType =
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such SubversionType. (id:$id)"))
}
