package example.logbook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Application code of LogAndExceptionCaptureTest, compiled for Java 17: a request that logs, catches an exception,
 * runs a query that fails and reads its own stack for the caller's name.
 */
public class PaymentServlet extends HttpServlet {
  private static final Logger LOG = LoggerFactory.getLogger(PaymentServlet.class);

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    LOG.info("paid {} for order {}", 42, "A-7");
    // A log call from another class during the request.
    new NoisyPoller().poll();
    try {
      // Always throws NumberFormatException.
      Integer.parseInt("forty-two");
    } catch (NumberFormatException e) {
      // One placeholder and a trailing exception: SLF4J logs e as the throwable, not as an
      // argument.
      LOG.warn("refund of {} failed", 13, e);
    }
    String refunds = "refunds listed";
    // No refunds table is ever created, so the query fails and the response says "no refunds
    // table".
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:payments"); Statement s = c.createStatement()) {
      s.executeQuery("SELECT amount FROM refunds");
    } catch (SQLException e) {
      refunds = "no refunds table";
    }
    // Frame 0 is the method that created the Throwable, so this prints the name of the running
    // method.
    resp.getWriter().print(refunds + ", called from " + new Throwable().getStackTrace()[0].getMethodName());
  }

  static class NoisyPoller {
    void poll() {
      LOG.info("nothing new");
    }
  }
}
