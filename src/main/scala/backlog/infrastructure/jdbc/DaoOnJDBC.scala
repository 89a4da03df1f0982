/*
 * Gives JDBC DAOs a shared way to pull the scalikejdbc session out of an IOContext.
 */
package backlog.infrastructure.jdbc

import backlog.support.IOContext
import scalikejdbc.DBSession

abstract class DaoOnJDBC {

  type WithDBSession = {
    val session: DBSession
  }
  /**
   * An IOContextOnJDBC yields its session directly; other contexts are read through a structural
   * `session` member.
   */
  protected def withDBSession[A](io: IOContext)(f: DBSession => A): A = {
    io match {
      case IOContextOnJDBC(session)     => f(session)
      case dbSession: WithDBSession =>
        f(dbSession.session)
      case _ => throw new IllegalStateException(s"Illegal context type matched (expected: IOContextOnJDBC, actual: $io)")
    }
  }

}
