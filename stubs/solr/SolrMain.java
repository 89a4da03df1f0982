// Starts the stock Solr jars (target/lib) on 127.0.0.1 in their own JVM, for the tests of SolrService:
//   java -cp 'target/lib/*' SolrMain.java SOLR_HOME [PORT]   ->  http://127.0.0.1:PORT/solr/{issue,wiki}
import java.net.InetSocketAddress;
import java.util.EnumSet;
import javax.servlet.DispatcherType;
import org.apache.solr.servlet.CoreContainerProvider;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class SolrMain {
  public static void main(String[] args) throws Exception {
    System.setProperty("solr.solr.home", args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8983;
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    ctx.setContextPath("/solr");
    ctx.addEventListener(new CoreContainerProvider());          // builds the CoreContainer
    ctx.addFilter(SolrDispatchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    ctx.addServlet(DefaultServlet.class, "/");                  // the filter needs a servlet behind it
    server.setHandler(ctx);
    server.setStopAtShutdown(true);                             // SIGTERM closes the cores cleanly
    server.start();
    System.out.println("SOLR_STARTED port=" + port);
    server.join();
  }
}
