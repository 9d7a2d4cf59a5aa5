package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.bootstrap.Java17App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Log statements and exceptions of a request (behind the licence check): under -javaagent, what the application's
 * SLF4J logger is given is attached to its request, unless the logging class is on the logging blacklist, with a
 * trailing throwable kept apart from the parameters; the exception caught in the request and the one of its failing
 * JDBC query are in the request's exceptions (reading a stack trace registers it), while a throwable made only to
 * read the current stack is not.
 */
public class LogAndExceptionCaptureTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void logLinesAndExceptionsAreAttachedToTheRequestButNotABlacklistedLogger() throws Exception {
    // The blacklist is written into the metadata directory before the app runs, so that run
    // already sees the user's line.
    File metadata = tmp.newFolder("metadata");
    // the list as the agent stores it, with the user's line added
    Files.write(new File(metadata, "logging-blacklist.txt").toPath(),
        "# File version 0\nexample.logbook.PaymentServlet$NoisyPoller\n".getBytes(StandardCharsets.UTF_8));
    String request = Java17App.run(tmp, metadata, "example.logbook.PaymentServlet");

    // Only two statements count; the text "nothing new" must be absent altogether.
    assertTrue(request, request.contains("\"logData\":{\"totalCount\":2,"));
    assertTrue(request, request.contains("\"level\":\"INFO\",\"statement\":\"paid {} for order {}\",\"loggedObjects\":[\"42\",\"A-7\"]}"));
    assertFalse(request, request.contains("nothing new"));
    // The id of the caught "For input string" exception is kept, so the refund statement can be
    // tied to it by exceptionId.
    Matcher caught = Pattern.compile("\\{\"id\":\"([^\"]+)\",\"requestId\":\"[^\"]+\",\"message\":\"For input string").matcher(request);
    assertTrue(request, caught.find());
    assertTrue(request, request.contains("\"statement\":\"refund of {} failed\",\"loggedObjects\":[\"13\"],\"exceptionId\":\"" + caught.group(1) + "\""));
    // The failing query's exceptionId must also appear as the id of an exception entry.
    Matcher failedQuery = Pattern.compile("\"exceptionId\":\"([^\"]+)\",\"resultSize\":0,\"query\":\"SELECT amount FROM refunds\"").matcher(request);
    assertTrue(request, failedQuery.find());
    assertTrue(request, request.contains("{\"id\":\"" + failedQuery.group(1) + "\",\"requestId\""));
    // Splitting on the key yields one more piece than it has occurrences, so this means exactly
    // two entries carry a requestId.
    assertEquals(request, 2, request.split("\"requestId\"").length - 1);
  }
}
