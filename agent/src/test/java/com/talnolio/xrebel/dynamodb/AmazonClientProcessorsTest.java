package com.talnolio.xrebel.dynamodb;

import com.talnolio.xrebel.AmazonHttpClientModule;
import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleStub;
import org.junit.Assume;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    // Slash form for reading the resource; the processor map is keyed by the dotted form, hence
    // the replace at 410.
    String executor = "com/amazonaws/http/AmazonHttpClient$RequestExecutor";
    // Both jars are needed: the executor hooks and the CreateTableRequest handling refer to the
    // DynamoDB model.
    Assume.assumeTrue("AWS client core and DynamoDB model on the test class path", client.getResource(executor + ".class") != null
        && client.getResource("com/amazonaws/services/dynamodbv2/model/CreateTableRequest.class") != null);
    Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
    new AmazonHttpClientModule().initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
    byte[] bytes = ModuleTestSupport.read(client, executor + ".class");
    // The processors are chained, and each one receives the bytes the previous one returned.
    for (BytecodeProcessor processor : processors.get(executor.replace('/', '.'))) {
      bytes = processor.process(client, executor, bytes);
    }
    // ISO-8859-1 turns each byte into one char, so the names of the called methods in the constant
    // pool appear as plain substrings.
    String code = new String(bytes, "ISO-8859-1");
    assertTrue(code.contains("bindExceptionToQuery"));
    assertTrue(code.contains("invalidateMapEntry"));
    // a CreateTableRequest's failure is kept as a query of its own, from the request the executor holds
    assertTrue(code.contains("createQueryMapEntry"));
  }
}
