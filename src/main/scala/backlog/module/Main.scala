/*
 * Program start: loads the configuration and opens one scalikejdbc connection pool per entry under
 * `db`. It then builds a Guice injector from ConfiguredModule and prints its linked-key and
 * instance bindings, sorted, with their number. The pools are opened before the injector is
 * created and all closed at the end of main.
 */
package backlog.module

import backlog.domain.model.config.BacklogConfiguration
import com.google.inject.spi.{ InstanceBinding, LinkedKeyBinding }
import com.google.inject.{ Guice, Injector }
import com.typesafe.config.Config
import scalikejdbc.ConnectionPool

import scala.collection.JavaConverters._

/**
 * The start: loads the settings, opens the connection pools and creates the injector.
 */
object Main {

  /** Opens scalikejdbc's pools: `db.default` as the default one, every other `db.NAME` under 'NAME. */
  def openConnectionPools(config: Config): Unit = {
    val db = config.getConfig("db")
    // Each key under `db` must be an object with driver, url, user and password; a missing one
    // makes getConfig or getString throw and stops startup.
    db.root.keySet.toArray(Array.empty[String]).foreach { name =>
      val c = db.getConfig(name)
      // Loading the driver class by name lets it register with JDBC before the pool connects; an
      // absent class throws ClassNotFoundException.
      Class.forName(c.getString("driver"))
      val poolName = if (name == "default") ConnectionPool.DEFAULT_NAME else Symbol(name)
      ConnectionPool.add(poolName, c.getString("url"), c.getString("user"), c.getString("password"))
    }
  }

  def createInjector(configuration: BacklogConfiguration): Injector =
    Guice.createInjector(new ConfiguredModule(configuration))

  def main(args: Array[String]): Unit = {
    val configuration = BacklogConfiguration.load()
    openConnectionPools(configuration.source)
    val injector = createInjector(configuration)
    // collect keeps only linked-key and instance bindings; other kinds, such as provider bindings,
    // appear neither in the list nor in the printed count.
    val wired = injector.getBindings.asScala.values.toSeq.collect {
      case b: LinkedKeyBinding[_] => s"${b.getKey.getTypeLiteral} -> ${b.getLinkedKey.getTypeLiteral}"
      case b: InstanceBinding[_]  => s"${b.getKey.getTypeLiteral} -> ${b.getInstance.getClass.getName}"
    }
    wired.sorted.foreach(println)
    println(s"${wired.size} bindings wired")
    ConnectionPool.closeAll()
  }
}
