/*
 * Wraps a scalikejdbc session so it can travel through code as an IOContext.
 */
package backlog.infrastructure.jdbc

import backlog.support.IOContext
import scalikejdbc.DBSession

case class IOContextOnJDBC(session: DBSession) extends IOContext
