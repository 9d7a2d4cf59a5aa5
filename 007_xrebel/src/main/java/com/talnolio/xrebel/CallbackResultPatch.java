/*
 * Patches a callback class with Javassist so that its onResult runs in the context of the query
 * that was current when the callback was built. A new final field holds that query and is filled
 * by the super-calling constructors. onResult becomes a wrapper that links the thread to the
 * stored query and reports the first argument through onReturn. It then calls a copy of the
 * original body, reports any exception with onError and rethrows it, and always finishes with
 * onEndCall.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class CallbackResultPatch
  extends AbstractMongoDBInstrumentor
{
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass target)
    throws CannotCompileException, NotFoundException
  {
    target.addField(CtField.make("private final Object __xr__currentQuery;", target));
    for (CtConstructor constructor : target.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so the field is assigned once per
      // object.
      if (constructor.callsSuper()) {
        // remember the query that was active when the callback was created
        String prepare = "{  __xr__currentQuery = " + registryAccessor + ".getCurrentQuery();" + "}";

        constructor.insertAfter(prepare);
      }
    }
    
    CtMethod method = target.getDeclaredMethod("onResult");
    CtMethod copy = JavassistNames.copyMethod(method);

    method.setBody("{  try {    " + registryAccessor + ".linkThreadToQuery(__xr__currentQuery);" + "    " + registryAccessor + ".onReturn($1);" + "    " + copy.getName() + "($$);" + "  } catch (Exception __xr__ex) {" + "    " + registryAccessor + ".onError(__xr__ex, \"onResult\");" + "    throw __xr__ex;" + "  } finally {" + "    " + registryAccessor + ".onEndCall();" + "  }" + "}");
  }
}
