package backlog

import backlog.domain.model.config.BacklogConfiguration
import backlog.infrastructure.jdbc.IOContextOnJDBC
import backlog.module.Main
import backlog.support.IOContext
import com.google.inject.Injector
import com.typesafe.config.ConfigFactory
import scalikejdbc.AutoSession

import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.reflect.ClassTag
import scala.util.Try

/**
 * What the tests share: the settings, the connection pools and the injector, made once by the
 * program's own start code, against the servers that .ci/run starts on 127.0.0.1.
 */
object TestServers {

  lazy val configuration: BacklogConfiguration = {
    val c = BacklogConfiguration.load()
    Main.openConnectionPools(c.source)
    c
  }

  lazy val injector: Injector = Main.createInjector(configuration)

  /** An injector of the program's module with the given settings (HOCON) over the loaded ones. */
  def injectorWith(settings: String): Injector =
    Main.createInjector(BacklogConfiguration(ConfigFactory.parseString(settings).withFallback(configuration.source)))

  def instance[A](implicit tag: ClassTag[A]): A = injector.getInstance(tag.runtimeClass.asInstanceOf[Class[A]])

  implicit def io: IOContext = { configuration; IOContextOnJDBC(AutoSession) }

  def await[A](f: Future[A]): A = Await.result(f, 30.seconds)

  /** Whether the future fails with NoSuchElementException, as the repositories do for what is not there. */
  def missing(f: => Future[_]): Boolean = Try(await(f)).failed.get.isInstanceOf[NoSuchElementException]

  /** A number no other test run has used, for keys that must be unique in a shared database. */
  def unique(): Int = (System.nanoTime() / 1000 % 1000000000).toInt + counter.incrementAndGet()
  private val counter = new java.util.concurrent.atomic.AtomicInteger()
}
