package backlog.support

import scala.language.reflectiveCalls

/**
 * Loan pattern: `using(resource) { r => ... }` runs the block and then closes the resource, also
 * when the block throws. For a resource without close(), the second form takes the release step:
 * `using(resource)(r => r.shutdownNow()) { r => ... }`.
 */
trait Using {

  def using[A <: { def close(): Unit }, B](resource: A)(f: A => B): B =
    try {
      f(resource)
    } finally {
      // An AutoCloseable is closed directly: the structural call reflects on the runtime class,
      // which JDK 17 refuses for non-public ones (e.g. the stream of Files.newOutputStream).
      (resource: Any) match {
        case null             =>
        case c: AutoCloseable => c.close()
        case _                => resource.close()
      }
    }

  def using[A, B](resource: A)(release: A => Unit)(f: A => B): B =
    try {
      f(resource)
    } finally {
      release(resource)
    }

}
