/*
 * Patches a Vert.x connection class so that sendFileRegion writes a Netty DefaultFileRegion, built
 * from the file channel, offset and length, through writeToChannel and then returns before its
 * original body runs. Any failure is logged as a warning and processing continues.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ConnectionBaseCBP extends JavassistClassBytecodeProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionBaseCBP.class);

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc)
            throws CannotCompileException, NotFoundException {
        // The import lets the inserted source name DefaultFileRegion without its package.
        pool.importPackage("io.netty.channel.DefaultFileRegion");
        try {
            CtMethod m = cc.getDeclaredMethod("sendFileRegion");
            // The if(true) guard keeps the original body compilable after the inserted return. The
            // names file, offset, length and writeFuture must resolve inside the patched method.
            m.insertBefore("if(true) {" +
                     "  writeToChannel(new DefaultFileRegion(file.getChannel(), offset, length), writeFuture);" +
                     "  return;" +
                    "}");
        } catch (Exception e) {
            // Catching Exception covers both a missing method and a compile error, so neither
            // stops class loading.
            logger.warn("Failed to patch sendFileRegion", e);
        }
    }
}
