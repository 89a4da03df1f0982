/*
 * Keeps cached values in a ConcurrentHashMap keyed by string, each with an optional deadline in
 * System.nanoTime units. Expiry is lazy: a get that finds a passed deadline removes that entry and
 * reports a miss, so an expired entry stays in memory until it is read. getOrElse builds on get
 * and set, computing and storing the value on a miss.
 */
package backlog.port.adapter.cache

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton

import scala.concurrent.duration.Duration
import scala.reflect.ClassTag

/**
 * Keeps values in this JVM's memory. An entry with a finite expiration is dropped once it has passed;
 * Duration.Inf never expires.
 */
@Singleton
class CacheServiceOnMemory extends CacheService {

  private case class Entry(value: Any, deadline: Option[Long])

  private val entries = new ConcurrentHashMap[String, Entry]()

  override def get[T: ClassTag](key: String): Option[T] =
    Option(entries.get(key)) match {
      case Some(expired @ Entry(_, Some(deadline))) if deadline <= System.nanoTime() =>
        // The two-argument remove deletes only if the entry is still this expired one, so a value
        // set by another thread in the meantime is kept.
        entries.remove(key, expired)
        None
      // The type test uses the ClassTag, so a stored value of another type reads as a miss rather
      // than failing a cast.
      case Some(Entry(value: T, _)) => Some(value)
      case _                        => None
    }

  override def getOrElse[A: ClassTag](key: String, expiration: Duration = Duration.Inf)(orElse: => A): A =
    get[A](key).getOrElse {
      val value = orElse
      set(key, value, expiration)
      value
    }

  override def set(key: String, value: Any, expiration: Duration = Duration.Inf): Unit =
    entries.put(key, Entry(value, if (expiration.isFinite) Some(System.nanoTime() + expiration.toNanos) else None))

  override def remove(key: String): Unit = entries.remove(key)

}
