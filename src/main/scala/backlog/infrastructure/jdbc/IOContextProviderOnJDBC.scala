/*
 * Hands out IOContexts backed by JDBC sessions: get and readOnly reuse the session given at
 * construction.
 */
package backlog.infrastructure.jdbc

import backlog.support.{IOContext, IOContextProvider}
import scalikejdbc.{DB, DBSession}

import scala.concurrent.{ExecutionContext, Future}

class IOContextProviderOnJDBC(dbSession: DBSession) extends IOContextProvider {

  override def get(): IOContext = IOContextOnJDBC(dbSession)

  override def readOnly(): IOContext = IOContextOnJDBC(dbSession)

  /**
   * DB.localTx runs execution in a new transaction, committing on normal return and rolling back
   * if it throws.
   */
  override def localTx[A](execution: IOContext => A): A = {
    DB.localTx { tx: DBSession =>
      execution(IOContextOnJDBC(tx))
    }
  }

  /**
   * The transaction commits when the Future succeeds and rolls back when it fails.
   */
  override def futureLocalTx[A](execution: IOContext => Future[A])(implicit ec: ExecutionContext): Future[A] = {
    DB.futureLocalTx { tx: DBSession =>
      execution(IOContextOnJDBC(tx))
    }
  }

}
