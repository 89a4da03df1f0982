/*
 * Binds IOContextProvider to one JDBC-backed instance using scalikejdbc's AutoSession, so every
 * injection point receives that same object.
 */
package backlog.module

import backlog.infrastructure.jdbc.IOContextProviderOnJDBC
import backlog.support.IOContextProvider
import com.google.inject.AbstractModule
import scalikejdbc.AutoSession

class IOContextProviderModule extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[IOContextProvider]).toInstance(new IOContextProviderOnJDBC(AutoSession))
  }
}
