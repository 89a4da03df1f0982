/*
 * A key-based cache contract whose expiration defaults to Duration.Inf; getOrElse takes its
 * fallback by name.
 */
package backlog.port.adapter.cache

import scala.concurrent.duration.Duration
import scala.reflect.ClassTag

trait CacheService {

  def get[T: ClassTag](key: String): Option[T]

  def getOrElse[A: ClassTag](key: String, expiration: Duration = Duration.Inf)(orElse: => A): A

  def set(key: String, value: Any, expiration: Duration = Duration.Inf)

  def remove(key: String)

}
