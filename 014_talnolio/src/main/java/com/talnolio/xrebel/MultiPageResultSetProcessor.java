/*
 * Times page fetches on the driver's multi-page result set and reports them with the statement
 * that produced them. A field and setter hold the statement, which arrives through the fromMessage
 * hook added by ArrayBackedResultSetProcessor. In prepareNextRow, each getUninterruptibly call is
 * wrapped in a stopwatch and registered with the collector. On success it is registered with the
 * rows now available; on failure it is registered with zero rows and the exception, which is then
 * rethrown.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cassandra.sdk.CassandraCollector;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MultiPageResultSetProcessor extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
        pool.importPackage("com.datastax.driver.core");
        pool.importPackage("com.talnolio.xrebel.sdk.time");

        // Stays null until __xr__setStatement is called; registerQuery receives whatever it holds.
        ctClass.addField(CtField.make("private Statement __xr__statement;", ctClass));

        ctClass.addMethod(CtMethod.make(
                "public void __xr__setStatement(Statement statement) {" +
                "  this.__xr__statement = statement;" +
                "}"
                , ctClass));


        CtMethod prepareNextRow = ctClass.getDeclaredMethod("prepareNextRow", new CtClass[0]);
        prepareNextRow.instrument(new ExprEditor() {

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Only getUninterruptibly calls are rewritten; every other call in prepareNextRow
                // is left unchanged.
                if (m.getMethodName().equals("getUninterruptibly")) {

                    // inject returns source text naming the collector, which is spliced into the
                    // replacement code.
                    String collector = inject(CassandraCollector.class);
                    String rethrower = Rethrower.class.getName();

                    // $_ receives the fetched result and $proceed runs the original call with the
                    // same arguments; after registration, the exception goes back out through
                    // Rethrower.
                    m.replace("{" +
                            "   Stopwatch __xr__watch = new Stopwatch(); " +
                            "   try {" +
                            "     $_ = $proceed($$); " +
                            "   } catch (Exception e) {" +
                            "     e.getStackTrace();" +
                            "     " + collector + ".registerQuery(this.__xr__statement, __xr__watch.stop(), 0, e);" +
                            "     " + rethrower + ".rethrow(e); " +
                            " }" +
                            "   " + collector + ".registerQuery(this.__xr__statement, __xr__watch.stop(), getAvailableWithoutFetching(), null);" +
                            "}");

                }
            }
        });
    }
}
