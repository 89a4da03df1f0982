package backlog.domain.model.error

/**
 * A storage is full: the resource could not be written.
 */
class ResourceOverflowException(message: String) extends RuntimeException(message)
