/*
 * Patches the two create factories of a Couchbase cluster class so that, after each returns, its
 * node list is passed to ServerSettings.registerHosts. The overload that also takes a
 * CouchbaseEnvironment additionally records that environment's bootstrapHttpDirectPort through
 * ServerSettings.registerPort.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;

public class CouchbaseClusterCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classAppClassLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    CtClass envType = pool.get("com.couchbase.client.java.env.CouchbaseEnvironment");
    CtClass nodesType = pool.get("java.util.List");

    // Looked up by exact parameter types. If either overload is missing, NotFoundException
    // propagates out of process and the remaining patching is not done.
    CtMethod withEnvironment = clazz.getDeclaredMethod("create", new CtClass[]{envType, nodesType});
    // In this overload the node list is the second parameter, hence $2. In the one-argument
    // overload it is $1.
    addHostRegistration(withEnvironment, "$2");
    addPortRegistration(withEnvironment);

    CtMethod withoutEnvironment = clazz.getDeclaredMethod("create", new CtClass[]{nodesType});
    addHostRegistration(withoutEnvironment, "$1");
  }

  private void addPortRegistration(CtMethod method) throws CannotCompileException {
    // $1 is read as a CouchbaseEnvironment, which holds only for the two-argument overload, so
    // this is applied to that overload alone.
    method.insertAfter("{" +
        "  " + ServerSettings.class.getName() + ".registerPort($1.bootstrapHttpDirectPort());" +
        "}");
  }

  private void addHostRegistration(CtMethod method, String param) throws CannotCompileException {
    method.insertAfter("{" +
        "  " + ServerSettings.class.getName() + ".registerHosts(" + param + ");" +
        "}");
  }
}
