package backlog.support

import scala.concurrent.{ ExecutionContext, Future }

/**
 * Hands out IOContexts: a plain one, a read-only one, or one bound to a transaction that spans
 * the given execution.
 */
trait IOContextProvider {

  def get(): IOContext

  def readOnly(): IOContext

  def localTx[A](execution: IOContext => A): A

  def futureLocalTx[A](execution: IOContext => Future[A])(implicit ec: ExecutionContext): Future[A]

}
