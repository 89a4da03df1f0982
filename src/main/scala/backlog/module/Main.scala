package backlog.module

import backlog.domain.model.config.BacklogConfiguration
import backlog.support.{ Contexts, DefaultContexts }
import com.google.inject.{ AbstractModule, Guice, Injector }
import com.typesafe.config.Config
import scalikejdbc.ConnectionPool

/**
 * The start: loads the settings, opens the connection pools and creates the injector.
 */
object Main {

  /** Opens scalikejdbc's pools: `db.default` as the default one, every other `db.NAME` under 'NAME. */
  def openConnectionPools(config: Config): Unit = {
    val db = config.getConfig("db")
    db.root.keySet.toArray(Array.empty[String]).foreach { name =>
      val c = db.getConfig(name)
      Class.forName(c.getString("driver"))
      val poolName = if (name == "default") ConnectionPool.DEFAULT_NAME else Symbol(name)
      ConnectionPool.add(poolName, c.getString("url"), c.getString("user"), c.getString("password"))
    }
  }

  def createInjector(configuration: BacklogConfiguration): Injector =
    Guice.createInjector(new IOContextProviderModule, new AbstractModule {
      override def configure(): Unit = {
        bind(classOf[BacklogConfiguration]).toInstance(configuration)
        bind(classOf[Contexts]).to(classOf[DefaultContexts])
      }
    })

  def main(args: Array[String]): Unit = {
    val configuration = BacklogConfiguration.load()
    openConnectionPools(configuration.source)
    val injector = createInjector(configuration)
    injector.getAllBindings.keySet.toArray.map(_.toString).sorted.foreach(println)
    ConnectionPool.closeAll()
  }
}
