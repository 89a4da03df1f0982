package backlog.port.adapter.persistence

import backlog.TestServers
import com.google.inject.Injector

import scala.reflect.ClassTag

/** The program's injector, which binds the repositories as DefaultModule binds them. */
object RepositoriesOnDB {

  lazy val injector: Injector = TestServers.injector

  def apply[A](implicit tag: ClassTag[A]): A = injector.getInstance(tag.runtimeClass.asInstanceOf[Class[A]])
}
