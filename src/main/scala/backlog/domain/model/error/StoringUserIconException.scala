package backlog.domain.model.error

/**
 * A user icon could not be stored, for the given cause.
 */
class StoringUserIconException(val causeType: FailStoringCauseType, cause: Throwable = null)
  extends RuntimeException(s"Storing the user icon failed. (cause: $causeType)", cause)
