package com.talnolio.xrebel.dynamodb;

import com.talnolio.xrebel.AgentTestInjector;
import com.talnolio.xrebel.AmazonHttpClientModule;
import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBExceptionBinder;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import org.junit.Assume;
import org.junit.Test;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * DynamoDB: the core module DynamoDBPlugin binds hooks the AWS client's request executor, so that a service error
 * is bound to the DynamoDB query of its request (the query itself comes from the HTTP client, HttpClient4ProfilingTest).
 * Its hooks are each optional and skipped silently when they do not fit; here they must fit the real client 1.12
 * (core and DynamoDB model).
 */
public class AmazonClientProcessorsTest {

  @Test
  public void requestExecutorHooksBindErrorsToQueries() throws Exception {
    ClassLoader client = AmazonClientProcessorsTest.class.getClassLoader();
    String executor = "com/amazonaws/http/AmazonHttpClient$RequestExecutor";
    Assume.assumeTrue("AWS client core and DynamoDB model on the test class path", client.getResource(executor + ".class") != null
        && client.getResource("com/amazonaws/services/dynamodbv2/model/CreateTableRequest.class") != null);
    Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
    new AmazonHttpClientModule().initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
    byte[] bytes = ModuleTestSupport.read(client, executor + ".class");
    for (BytecodeProcessor processor : processors.get(executor.replace('/', '.'))) {
      bytes = processor.process(client, executor, bytes);
    }
    String code = new String(bytes, "ISO-8859-1");
    assertTrue(code.contains("bindExceptionToQuery"));
    assertTrue(code.contains("invalidateMapEntry"));
    // a CreateTableRequest's failure is kept as a query of its own, from the request the executor holds
    assertTrue(code.contains("createQueryMapEntry"));
  }

  @Test
  public void aRetriedCreateTableFailureIsReportedAfterAGarbageCollection() throws Exception {
    AgentTestInjector.get();
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("amz-sdk-invocation-id", "invocation-11");
    URI endpoint = URI.create("https://dynamodb.eu-west-1.amazonaws.com");
    IOException last = new IOException("Connection refused");
    RequestContext request = startRequest();
    try {
      // the executor's hooks for two failed attempts of one CreateTableRequest, a collection meanwhile, the last reset
      // and the error
      DynamoDBExceptionBinder.createQueryMapEntry("POST", endpoint, "/", headers, "{TableName: orders}", new IOException("Connection refused"));
      DynamoDBExceptionBinder.createQueryMapEntry("POST", endpoint, "/", headers, "{TableName: orders}", last);
      WeakReference<Object> collected = new WeakReference<Object>(new Object());
      while (collected.get() != null) {
        System.gc();
      }
      DynamoDBExceptionBinder.handleMockRequests();
      DynamoDBExceptionBinder.invalidateMapEntry("invocation-11");
    } finally {
      CurrentSinks.stop(request);
    }
    Collection<IOQuery> queries = request.getElements(IOQuery.class);
    assertEquals(1, queries.size());
    assertSame(last, queries.iterator().next().exception);
  }
}
