package backlog.support

/**
 * The unit of work a repository call runs in (for JDBC: the session to use). Implementations
 * live with the infrastructure that understands them.
 */
trait IOContext
