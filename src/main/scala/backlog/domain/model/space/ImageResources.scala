package backlog.domain.model.space

import backlog.support.ImageResource

/** The normal (small) and large variants of one stored image. */
case class ImageResources[A <: ImageResource](normal: A, large: A)
