package backlog.support

/**
 * Imported by IssueComponentDao. scalikejdbc 3.4 has the java.time TypeBinders built in (in the JVM's
 * default zone), so nothing is added here.
 */
object JavaTimeTypeBinder
