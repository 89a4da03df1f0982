package backlog.support

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ Executors, ThreadFactory }
import javax.inject.{ Inject, Singleton }

import scala.concurrent.{ ExecutionContext, ExecutionContextExecutorService }

/**
 * One cached thread pool per kind of work, so blocking calls of one kind never starve another.
 * Threads are daemons named after their pool (e.g. "db-operations-3") and end after a minute idle.
 */
@Singleton
class DefaultContexts @Inject() () extends Contexts {

  implicit val dbOperations: ExecutionContextExecutorService = DefaultContexts.pool("db-operations")

  implicit val appOperations: ExecutionContext = DefaultContexts.pool("app-operations")

  implicit val mailOperations: ExecutionContext = DefaultContexts.pool("mail-operations")

  implicit val localFileOperations: ExecutionContext = DefaultContexts.pool("local-file-operations")

  implicit val s3FileOperations: ExecutionContext = DefaultContexts.pool("s3-file-operations")

}

object DefaultContexts {

  private def pool(name: String): ExecutionContextExecutorService = {
    val count = new AtomicInteger()
    val factory = new ThreadFactory {
      override def newThread(runnable: Runnable): Thread = {
        val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
        thread.setDaemon(true)
        thread
      }
    }
    ExecutionContext.fromExecutorService(Executors.newCachedThreadPool(factory))
  }

}
