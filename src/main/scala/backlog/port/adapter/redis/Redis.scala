/*
 * Gives string-keyed access to Redis through a client pool built from the configured host and
 * port. The enable flag is also read from configuration. Each method borrows one pooled client for
 * all of its commands.
 */
package backlog.port.adapter.redis

import javax.inject.{Inject, Singleton}
import com.redis._
import com.redis.serialization.Format
import com.redis.serialization.Parse
import backlog.domain.model.config.BacklogConfiguration

@Singleton
class Redis @Inject()(configuration: BacklogConfiguration) {

  val enable = configuration.source.getBoolean("backlog.redis.enable")
  private val pool = new RedisClientPool(
    configuration.source.getString("backlog.redis.host"),
    configuration.source.getInt("backlog.redis.port")
  )

  def store(key: String, value: String, expire: Option[Int] = None): Unit = {
    pool.withClient { client =>
      // setnx writes only when the key is absent, and the expiry is set only after that write, so
      // an existing key keeps both its value and its TTL.
      if (client.setnx(key, value)) {
        expire.foreach { x =>
          client.expire(key, x)
        }
      }
    }
  }
  // On a hit, the expiry is refreshed when one is given
  def get[A](key: String, expire: Option[Int] = None)(
      implicit format: Format,
      parse: Parse[A]): Option[A] = {
    pool.withClient { client =>
      val res = client.get[A](key)
      // A miss returns None without touching the expiry.
      res.foreach { _ =>
        expire.foreach { x =>
          client.expire(key, x)
        }
      }
      res
    }
  }
  def del(key: String)(implicit format: Format): Option[Long] =
    pool.withClient { client =>
      client.del(key)
    }
}
