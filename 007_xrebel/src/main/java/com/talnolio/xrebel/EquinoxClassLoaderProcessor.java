/*
 * Rewrites an Equinox class loader so that it implements XrClassLoader and gains a
 * __xr__findResourceLocally method, which delegates to the class's own findLocalResource. The
 * superclass step adds the interface first. The new method is then compiled against ctClass, so
 * findLocalResource must be reachable from that class or CtMethod.make throws
 * CannotCompileException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;

public class EquinoxClassLoaderProcessor extends InterfaceAddingCBP {
    
    public EquinoxClassLoaderProcessor() {
        super(XrClassLoader.class.getName(), true);
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
        super.addInterface(pool, ctClass);    
        
        CtMethod callSuperMethod = CtMethod.make(
            "public java.net.URL __xr__findResourceLocally(String name) { " +
            " return findLocalResource(name);" + 
            "}", ctClass);

        ctClass.addMethod(callSuperMethod);
    }

}
