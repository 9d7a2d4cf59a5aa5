package com.talnolio.javarebel.idea.plugin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;

import stubs.backend.Backend;
import stubs.backend.UpdateSiteHandler;

/**
 * The IDE's part before the plug-in starts in a test: a fresh home for the plug-in's files
 * (rebel.user.home.dir, rebel.metadata.path) and the vendor servers' stand-in, stubs/backend, as
 * the plug-in repository that the start asks (rebel.ide.plugins_url).
 */
public final class TestIde {

  private TestIde() {
  }

  /** Returns the running backend; the home is the property rebel.user.home.dir. */
  public static HttpServer prepare() throws IOException {
    // A new directory per call, so no files carry over from earlier runs; both properties point to
    // it.
    String home = Files.createTempDirectory("rebel-home").toString();
    System.setProperty("rebel.user.home.dir", home);
    System.setProperty("rebel.metadata.path", home);
    // Port 0: the backend takes a free port, which the plug-ins URL then carries.
    HttpServer backend = Backend.start(0);
    System.setProperty("rebel.ide.plugins_url", "http://127.0.0.1:" + backend.getAddress().getPort() + UpdateSiteHandler.PATH);
    // The caller stops the backend and clears the three properties.
    return backend;
  }
}
