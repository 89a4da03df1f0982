package backlog.domain.model.sharedfile

/** Directory or file; `id` is the stored TYPE column and `name` the API's "type". */
sealed abstract class SharedFileType(val id: Int, val name: String)

object SharedFileType {
  case object Directory extends SharedFileType(1, "directory")
  case object File      extends SharedFileType(2, "file")

  val all: List[SharedFileType] = List(Directory, File)

  def apply(id: Int): SharedFileType =
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such SharedFileType. (id:$id)"))
}
