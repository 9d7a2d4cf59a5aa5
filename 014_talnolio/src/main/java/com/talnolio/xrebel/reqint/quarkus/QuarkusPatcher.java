/*
 * Registers three bytecode processors for Quarkus classes. One adjusts the RESTEasy Vert.x
 * response, and two reused from the Micronaut and Vert.x integrations target the same request
 * wrapper class.
 */
package com.talnolio.xrebel.reqint.quarkus;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.micronaut.XrHttpServerRequestCBP;
import com.talnolio.xrebel.reqint.vertx.XrHttpServerRequestSetContentCBP;

public class QuarkusPatcher implements ServletContainerPatcher {

  @Override
  public void patch(final RebelConfiguration configuration, final BoottimeServices services) {
    services.addCBP("io.quarkus.resteasy.runtime.standalone.VertxHttpResponse", new VertxHttpResponseCBP());

    // Both processors are registered for ResumingRequestWrapper, one after the other.
    services.addCBP("io.quarkus.vertx.http.runtime.ResumingRequestWrapper", new XrHttpServerRequestCBP());
    services.addCBP("io.quarkus.vertx.http.runtime.ResumingRequestWrapper", new XrHttpServerRequestSetContentCBP());
  }
}
