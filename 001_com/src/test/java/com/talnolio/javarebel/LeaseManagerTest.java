package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backend.Backend;
import stubs.backend.IdeLicenseServerHandler;

/** Leases from the backend stand-in, which refuses every lease. */
public class LeaseManagerTest {

  private static HttpServer backend;

  @BeforeClass
  public static void startBackend() throws Exception {
    // Port 0 takes any free port.
    backend = Backend.start(0);
    // A fresh metadata path for each run, so the null check below starts from an empty store.
    System.setProperty("rebel.metadata.path", Files.createTempDirectory("prefs").toString());
  }

  @AfterClass
  public static void stopBackend() {
    backend.stop(0);
    System.clearProperty("rebel.metadata.path");
  }

  @Test
  public void refusedAtEveryStepTheFailureReachesTheCaller() throws Exception {
    LicenseServerClient client = new LicenseServerClient(
        "http://127.0.0.1:" + backend.getAddress().getPort() + IdeLicenseServerHandler.PATH, "guid-1", "ann@example.com");
    try {
      new LeaseManager(client).acquireLease(null);
      fail("a lease from a server that refuses");
    }
    catch (LicenseServerException e) {
      // The refusal's status reaches the caller unchanged.
      assertEquals(LeaseManager.LicenseClient.SEATS_EXHAUSTED, e.getStatusCode());
    }
    // Nothing is stored when every request is refused.
    assertNull(Lease.loadFromStorage());
  }
}
