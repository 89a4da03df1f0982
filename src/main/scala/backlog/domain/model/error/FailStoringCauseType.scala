package backlog.domain.model.error

/**
 * Why an uploaded user icon was refused: empty or too large, not an image, or an image type that
 * is not supported.
 */
sealed abstract class FailStoringCauseType extends Product with Serializable

object FailStoringCauseType {

  case object ContentLength extends FailStoringCauseType

  case object InvalidImage extends FailStoringCauseType

  case object UnsupportedImage extends FailStoringCauseType

}
