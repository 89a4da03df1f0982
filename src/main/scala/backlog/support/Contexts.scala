package backlog.support

import scala.concurrent.{ ExecutionContext, ExecutionContextExecutor }

/**
 * The execution contexts blocking work runs on, one per kind of work. Each is implicit, so
 * `import contexts.xxxOperations` makes it the context of the Futures that follow.
 *
 * dbOperations has the narrower type, so after `import contexts._` it is the one implicit
 * context chosen (the others stay usable by name).
 */
trait Contexts {

  implicit def dbOperations: ExecutionContextExecutor

  implicit def appOperations: ExecutionContext

  implicit def mailOperations: ExecutionContext

  implicit def localFileOperations: ExecutionContext

  implicit def s3FileOperations: ExecutionContext

}
