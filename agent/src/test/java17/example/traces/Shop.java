package example.traces;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Application code of MethodTraceTest, compiled for Java 17: Shop is the nest host of Cart (the NestMembers and
 * NestHost attributes of Java 11+ class files).
 */
public class Shop extends HttpServlet {
  /**
   * hashCode returns this, so checkout returns 1 + 7 = 8.
   */
  private final int id = 7;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    try {
      resp.getWriter().print(checkout());
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  public int checkout() throws InterruptedException {
    // Sleeps of 10 ms here and 20 ms in Cart.load give each traced method a measurable time,
    // Cart's inside checkout's.
    Thread.sleep(10);
    return new Cart().load() + hashCode();
  }

  @Override
  public int hashCode() {
    return id;
  }

  /**
   * The nested class makes Shop its nest host.
   */
  static class Cart {
    int load() throws InterruptedException {
      Thread.sleep(20);
      return 1;
    }
  }
}
