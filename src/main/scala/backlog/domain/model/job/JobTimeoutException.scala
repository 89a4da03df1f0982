package backlog.domain.model.job

/** A processing job ran longer than its job allows. */
class JobTimeoutException extends RuntimeException("Job processing timed out")
