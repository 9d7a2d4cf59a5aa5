package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;

public class CouchbaseClusterInstrumentation extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // pool.get throws NotFoundException if the environment type cannot be found in the pool, and
    // that aborts the whole transformation.
    CtClass envClass = pool.get("com.couchbase.client.java.env.CouchbaseEnvironment");
    CtClass hostsClass = pool.get("java.util.List");
    CtMethod create1 = ctClass.getDeclaredMethod("create", new CtClass[] {
        envClass, hostsClass
    });

    // Finds both create overloads of the processed class and appends code to their ends. After
    // create(environment, hosts) returns, the hosts list goes to ServerSettings.registerHosts and
    // the environment's bootstrapHttpDirectPort() goes to ServerSettings.registerPort. After
    // create(hosts) returns, only the hosts are registered. In Javassist, "$2" is the second
    // parameter; "$1" in the single-argument overload is the hosts list.
    registerHosts2(create1, "$2");
    registerPort2(create1);
    registerHosts2(ctClass.getDeclaredMethod("create", new CtClass[] {
      hostsClass
    }), "$1");
  }

  private void registerPort2(CtMethod method) throws CannotCompileException {
    // Inside this overload $1 is the CouchbaseEnvironment, so the port is read from the
    // environment that was passed in. Code added by insertAfter runs only when the method returns
    // normally.
    method.insertAfter("{ " + " " + ServerSettings.class.getName() + ".registerPort($1.bootstrapHttpDirectPort());" + "}");
  }

  private void registerHosts2(final CtMethod method, final String hostsParameter) throws CannotCompileException {
    method.insertAfter("{ " + " " + ServerSettings.class.getName() + ".registerHosts(" + hostsParameter + ");" + "}");
  }
}
