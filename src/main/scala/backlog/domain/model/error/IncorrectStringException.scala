package backlog.domain.model.error

import java.sql.SQLException

/**
 * The database refused a text value (e.g. characters it cannot store); value is that text.
 */
case class IncorrectStringException(value: String, cause: SQLException)
  extends RuntimeException(cause.getMessage, cause)
