package backlog.domain.model.git

/** Whether a project uses git; `id` is the stored TYPE column of its git setting. */
sealed abstract class GitType(val id: Short)

object GitType {
  case object Disabled extends GitType(0)
  case object Enabled  extends GitType(1)

  val all: List[GitType] = List(Disabled, Enabled)

  def apply(id: Short): GitType =
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such GitType. (id:$id)"))
}
