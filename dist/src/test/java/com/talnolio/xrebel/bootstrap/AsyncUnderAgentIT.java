package com.talnolio.xrebel.bootstrap;

import example.async.AsyncApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Under -javaagent:dist/target/xrebel.jar, without a licence: a servlet request of {@link AsyncApp} makes
 * HttpAsyncClient calls (one a POST whose body its producer writes in two parts), which the nested
 * xr-io-http-dependent-httpasyncclient.jar records in the request's async parts,
 * and hands a lambda to a plain ThreadPoolExecutor, which the JDK patches pass through the agent's transformer so that it
 * runs as an async part of the request. Every collected record converts, as the licensed updates route builds it.
 */
public class AsyncUnderAgentIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The converted records whose source is an async part of the application's /app/call request. */
  private String asyncPartsOfTheRequest() throws Exception {
    File metadata = tmp.newFolder("metadata");
    // Each test runs its own child JVM and parses that output.
    AgentProcess p = AppUnderAgent.run(metadata, AsyncApp.class, "jetty-", "jakarta.servlet-api", "slf4j-api", "httpasyncclient-",
        "httpcore-", "httpcore-nio-", "httpclient-", "commons-logging-").process;
    // The child's output is the message, so a failure shows what it printed.
    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("<<202 refused>>"));
    assertFalse(p.output, p.output.contains("not converted"));

    // Captures the context id of the first record whose url is /app/call.
    Matcher request = Pattern.compile("<<record (\\S+) [^\n]*\"url\":\"/app/call\"").matcher(p.output);
    assertTrue(p.output, request.find());
    StringBuilder parts = new StringBuilder();
    for (String line : p.output.split("\n")) {
      // Keeps only lines naming that id as parent, the request's async parts.
      if (line.contains("\"parentContextId\":\"" + request.group(1) + "\"")) {
        parts.append(line).append('\n');
      }
    }
    return parts.toString();
  }

  @Test
  public void httpAsyncClientCallsShowInTheRequestsConvertedData() throws Exception {
    String parts = asyncPartsOfTheRequest();
    // \d+ accepts any port.
    assertTrue(parts, parts.matches("(?s).*\"url\":\"http://127\\.0\\.0\\.1:\\d+/app/orders\\?page=2\".*\"responseCode\":202,.*"));
    // the refused connection is recorded with its failure
    assertTrue(parts, parts.matches("(?s).*\"url\":\"http://127\\.0\\.0\\.1:\\d+/refused\".*\"responseMessage\":\"Connection error\".*"));
  }

  @Test
  public void requestBodyThatTheProducerWritesInTwoPartsIsRecordedWhole() throws Exception {
    String parts = asyncPartsOfTheRequest();
    // [^\n]* keeps method, URL and body on one record line; "abcd" is the body's two written parts
    // joined.
    assertTrue(parts, parts.matches("(?s).*\"method\":\"POST\",\"url\":\"http://127\\.0\\.0\\.1:\\d+/app/orders\"[^\n]*\"requestBody\":\"abcd\".*"));
  }

  @Test
  public void lambdaOnAThreadPoolExecutorRunsAsAnAsyncPartOfTheRequest() throws Exception {
    String parts = asyncPartsOfTheRequest();
    // \d+ accepts any number in the lambda class name.
    assertTrue(parts, parts.matches("(?s).*\"traces\":\\[\\{\"packageName\":\"example\\.async\",\"className\":\"AsyncApp\\$CallServlet\\$\\$Lambda\\$\\d+\",\"methodName\":\"run\".*"));
  }
}
