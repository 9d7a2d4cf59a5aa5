package example.async;

import com.talnolio.xrebel.bootstrap.ChildApp;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.entity.HttpAsyncContentProducer;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An application for the agent (compiled for Java 17): Jetty with /app/orders and /app/call, where a request makes
 * HttpAsyncClient calls (one answered, a POST whose body is written in two parts, one refused) and hands a lambda to a plain ThreadPoolExecutor. It calls /app/call
 * once, then prints each record the agent collected as the agent's RequestDataConverter converts it for the licensed
 * updates route (read here, behind the licence check); a conversion that does not return is named.
 */
public class AsyncApp {

  /**
   * One worker thread and an unbounded queue: every task runs on that pool thread, never on the
   * request thread, one at a time.
   */
  static final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  static int port;

  public static void main(String[] args) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/app");
    context.addServlet(OrdersServlet.class, "/orders");
    context.addServlet(CallServlet.class, "/call");
    server.setHandler(context);
    server.start();
    try {
      // No port is set on the connector, so it binds a free one. The servlets read this field to
      // call back into the same server.
      port = connector.getLocalPort();
      try (InputStream in = new URL("http://127.0.0.1:" + port + "/app/call").openStream()) {
        System.out.println("<<" + new String(in.readAllBytes()) + ">>");
      }
    } finally {
      // Pool threads are not daemons, so shutdown is needed or the JVM would stay up;
      // awaitTermination waits at most 10 s.
      pool.shutdown();
      pool.awaitTermination(10, TimeUnit.SECONDS);
      server.stop();
    }
    // Runs after the server and pool have stopped, so no request is still being handled.
    ChildApp.printConvertedRecords();
  }

  public static class OrdersServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // This is the status CallServlet prints, so the output line reads "202 refused".
      resp.setStatus(202);
      resp.getWriter().print("[1,2,3]");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // Reads the whole two-part body before answering.
      req.getInputStream().readAllBytes();
      resp.setStatus(201);
    }
  }

  /** A request body that its producer writes in two parts in one pass, "ab" then "cd". */
  static class TwoPartBody extends AbstractHttpEntity implements HttpAsyncContentProducer {
    TwoPartBody() {
      setContentType("text/plain");
    }

    @Override
    public void produceContent(ContentEncoder encoder, IOControl ioControl) throws IOException {
      // Two writes, so the body is produced in two parts in one pass.
      encoder.write(ByteBuffer.wrap("ab".getBytes(StandardCharsets.UTF_8)));
      encoder.write(ByteBuffer.wrap("cd".getBytes(StandardCharsets.UTF_8)));
      // Marks the end of the content; without it the request body is never finished.
      encoder.complete();
    }

    @Override
    public boolean isRepeatable() {
      // Each pass writes the same four bytes, so the body can be sent again.
      return true;
    }

    @Override
    public long getContentLength() {
      // Must match the four bytes of "abcd" written by both produceContent and writeTo.
      return 4;
    }

    @Override
    public InputStream getContent() {
      // The body is given only through produceContent and writeTo; asking for a stream throws.
      throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
      out.write("abcd".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isStreaming() {
      return false;
    }

    @Override
    public void close() {
    }
  }

  /** The client is closed inside the request, so its callbacks end before the request does; the lambda runs while it does. */
  public static class CallServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      try (CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
        client.start();
        int status = client.execute(new HttpGet("http://127.0.0.1:" + port + "/app/orders?page=2"), null).get().getStatusLine().getStatusCode();
        HttpPost post = new HttpPost("http://127.0.0.1:" + port + "/app/orders");
        post.setEntity(new TwoPartBody());
        client.execute(post, null).get();
        // Binding and then closing leaves a local port with no listener, so the call below is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        try {
          // The refusal arrives as ExecutionException from get(). The response text is written
          // only in that case; if this call succeeded, the body would stay empty.
          client.execute(new HttpGet("http://127.0.0.1:" + closed.getLocalPort() + "/refused"), null).get();
        } catch (ExecutionException refused) {
          resp.getWriter().print(status + " refused");
        }
        CountDownLatch ran = new CountDownLatch(1);
        // await blocks the request thread until the pool thread has run the lambda, so the lambda
        // runs while the request is still open.
        pool.execute(() -> ran.countDown());
        ran.await();
      } catch (InterruptedException | ExecutionException e) {
        // doGet may only throw IOException here, so both failures are wrapped.
        throw new IOException(e);
      }
    }
  }
}
