package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cassandra.sdk.CassandraCollector;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Records a query when the application takes its result from the driver's future (Session.execute waits through
 * getUninterruptibly on the application's thread): the request handler registered with the future carries the
 * statement and the time (StopwatchTimedProcessor); the rows are those of the first page, a failure is recorded
 * with its exception and rethrown unchanged.
 */
public class DefaultResultSetFutureProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // collector is source text naming the injected collector, spliced into the Javassist code
    // below.
    String collector = inject(CassandraCollector.class);
    CtMethod getUninterruptibly = clazz.getDeclaredMethod("getUninterruptibly", new CtClass[0]);
    // insertAfter runs only on normal return. $_ is the returned result set, and null counts as 0
    // rows.
    getUninterruptibly.insertAfter(collector + ".registerTimedRequest(handler, $_ == null ? 0 : $_.getAvailableWithoutFetching(), null);");
    // Only RuntimeException is recorded, with 0 rows. $e is rethrown, so the caller sees the same
    // exception.
    getUninterruptibly.addCatch("{ " + collector + ".registerTimedRequest(handler, 0, $e); throw $e; }", cp.get(RuntimeException.class.getName()));
  }
}
