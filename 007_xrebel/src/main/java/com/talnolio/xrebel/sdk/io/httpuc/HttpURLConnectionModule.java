/*
 * Registers processors with BoottimeServices, by class name, for the JDK's HttpURLConnection
 * internals and for WebLogic's HTTP and HTTPS connection and message header classes. The JDK
 * classes covered are the java.net and sun.net.www connection classes, the connection's nested
 * input and streaming output stream classes, and the message header class. Only the
 * java.net.HttpURLConnection registration also loads its class. A failure to load that class is
 * logged, and the registrations after it still run.
 */
package com.talnolio.xrebel.sdk.io.httpuc;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.JavaNetHttpURLConnectionProcessor;
import com.talnolio.xrebel.SunHttpURLConnectionProcessor;
import com.talnolio.xrebel.SunHttpInputStreamProcessor;
import com.talnolio.xrebel.SunStreamingOutputStreamProcessor;
import com.talnolio.xrebel.SunMessageHeaderProcessor;
import com.talnolio.xrebel.WeblogicHttpURLConnectionProcessor;
import com.talnolio.xrebel.WeblogicHttpsURLConnectionProcessor;
import com.talnolio.xrebel.WeblogicMessageHeaderProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class HttpURLConnectionModule implements CoreModule {

  private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());

  @Override
  public void initialize(BoottimeServices services) {
    // JDK
    try {
      // This call goes through addCBPAndLoadClass and so can throw ClassNotFoundException, unlike
      // the plain addCBP calls. Catching it here means the sun.net.www and WebLogic registrations
      // still happen if this one fails.
      services.addCBPAndLoadClass("java.net.HttpURLConnection", new JavaNetHttpURLConnectionProcessor());
    }
    catch (ClassNotFoundException e) {
      log.error("HttpURLConnection class could not be loaded", e);
    }
    // Nested classes are named in binary form with '$' (HttpURLConnection$HttpInputStream), the
    // form the JVM uses for class names.
    services.addCBP("sun.net.www.protocol.http.HttpURLConnection", new SunHttpURLConnectionProcessor());
    services.addCBP("sun.net.www.protocol.http.HttpURLConnection$HttpInputStream", new SunHttpInputStreamProcessor());
    services.addCBP("sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream", new SunStreamingOutputStreamProcessor());
    services.addCBP("sun.net.www.MessageHeader", new SunMessageHeaderProcessor());

    // WebLogic
    services.addCBP("weblogic.net.http.HttpURLConnection", new WeblogicHttpURLConnectionProcessor());
    // The HTTPS connection and the message header each get their own processor, separate from the
    // plain WebLogic connection processor.
    services.addCBP("weblogic.net.http.HttpsURLConnection", new WeblogicHttpsURLConnectionProcessor());
    services.addCBP("weblogic.net.http.MessageHeader", new WeblogicMessageHeaderProcessor());
  }

}
