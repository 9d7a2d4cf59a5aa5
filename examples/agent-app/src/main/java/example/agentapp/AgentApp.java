package example.agentapp;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * A small servlet application to run under the agent.
 *
 * GET /query?name=x runs an H2 query (parameterised), calls GET /hello of this same server over HTTP
 * (or the URL in -Dapp.remote.url) and logs a line; GET /page answers a small HTML page. Binds 127.0.0.1 on the port
 * given as first argument (default 8080; 0 picks a free port, printed at start).
 */
public class AgentApp {

  private static final Logger LOG = Logger.getLogger(AgentApp.class.getName());
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes. Without it,
   * each new connection would find no person table.
   */
  static final String DB_URL = "jdbc:h2:mem:agentapp;DB_CLOSE_DELAY=-1";

  public static void main(String[] args) throws Exception {
    // A non-numeric first argument throws NumberFormatException.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    Server server = start(port);
    // Reads the bound port from the connector, so with 0 it prints the port actually chosen.
    System.out.println("agent-app listening on http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
    server.join();
  }

  public static Server start(int port) throws Exception {
    try (Connection c = DriverManager.getConnection(DB_URL); Statement s = c.createStatement()) {
      // IF NOT EXISTS and MERGE by id make start() repeatable in one JVM: a second call neither
      // fails nor duplicates rows.
      s.execute("CREATE TABLE IF NOT EXISTS person(id INT PRIMARY KEY, name VARCHAR(64))");
      s.execute("MERGE INTO person KEY(id) VALUES (1, 'Ada'), (2, 'Grace'), (3, 'Linus')");
    }
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.addServlet(new ServletHolder(new HelloServlet()), "/hello");
    // The servlet gets the connector, not the port, because with port 0 the real port is known
    // only after start.
    context.addServlet(new ServletHolder(new QueryServlet(connector)), "/query");
    context.addServlet(new ServletHolder(new PageServlet()), "/page");
    server.setHandler(context);
    server.start();
    return server;
  }

  static class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/plain");
      resp.getWriter().print("hello");
    }
  }

  static class PageServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/html;charset=UTF-8");
      resp.getWriter().print("<html><body><p>Hello</p></body></html>");
    }
  }

  static class QueryServlet extends HttpServlet {
    private final ServerConnector connector;

    QueryServlet(ServerConnector connector) {
      this.connector = connector;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // A missing name becomes "", which gives the pattern '%%' and matches all three rows.
      String name = req.getParameter("name") == null ? "" : req.getParameter("name");
      int count;
      try (Connection c = DriverManager.getConnection(DB_URL);
           PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM person WHERE name LIKE ?")) {
        // Substring match: name=a gives '%a%', which matches Ada and Grace, so rows=2. A % or _ in
        // the name acts as a wildcard as well.
        ps.setString(1, "%" + name + "%");
        try (ResultSet rs = ps.executeQuery()) {
          // COUNT(*) always returns exactly one row, so next() is not checked.
          rs.next();
          count = rs.getInt(1);
        }
      } catch (SQLException e) {
        throw new IOException(e);
      }
      // By default the call goes to this same server's /hello, so remote=hello.
      String remoteUrl = System.getProperty("app.remote.url", "http://127.0.0.1:" + connector.getLocalPort() + "/hello");
      String remote = fetch(remoteUrl);
      LOG.info("query name='" + name + "' matched " + count + " rows; remote said '" + remote + "'");
      resp.setContentType("text/plain");
      PrintWriter out = resp.getWriter();
      out.println("rows=" + count);
      out.println("remote=" + remote);
    }

    private static String fetch(String url) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      // With both timeouts at 5 s, an unreachable remote fails the request with an IOException
      // after that delay instead of waiting indefinitely.
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        // Decoded as UTF-8 whatever charset the response declares.
        return new String(bytes.toByteArray(), "UTF-8");
      } finally {
        // Disconnects on failure as well as on success.
        conn.disconnect();
      }
    }
  }
}
