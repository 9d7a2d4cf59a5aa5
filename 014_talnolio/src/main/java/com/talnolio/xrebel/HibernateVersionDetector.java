/*
 * Probes Hibernate classes visible to a Javassist ClassPool to tell which API generation is
 * present. Each check asks the pool for a class, then for a declared method with an exact
 * parameter list. A NotFoundException at either step is treated as the negative answer, and the
 * outcome is logged. The query processors use the resulting booleans to decide which generated
 * code to emit against the target classes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

public class HibernateVersionDetector {
    /**
     * Shared by both static checks; the debug lines trace which probe decided each result.
     */
    static final Logger log = LoggerFactory.getLogger("HibernateVersion");

    /**
     * Returns true only when EntityPersister exists but no getIdentifier(Object, session) variant
     * (SessionImplementor in either package, or 5.2's SharedSessionContractImplementor) is
     * declared; a missing EntityPersister is taken as new Hibernate.
     */
    public static boolean isLegacyHibernate(ClassPool pool) {
        CtClass entityPersister;
        try {
            entityPersister = pool.get("org.hibernate.persister.entity.EntityPersister");
        } catch (NotFoundException e1) {
            log.error("Entity persister not found. Assuming new Hibernate (3.5+) is used");
            return false;
        }
        // The three getIdentifier probes run in order, and the first one found returns false. Only
        // when all three throw does control fall through to return true.
        try {
            // pool.get(String[]) resolves every parameter type first, so a missing session class
            // throws NotFoundException here just as a missing method would.
            entityPersister.getDeclaredMethod(
              "getIdentifier",
              pool.get(new String[] {
                "java.lang.Object",
                "org.hibernate.engine.SessionImplementor"
              })
            );
            log.debug("Found session implementor. New Hibernate (3.5+) is used");
            return false;
          } catch (NotFoundException e1) {
            log.debug("SessionImplementor not found in initial package");
            try {
              entityPersister.getDeclaredMethod(
                "getIdentifier",
                pool.get(
                  new String[] { 
                    "java.lang.Object", "org.hibernate.engine.spi.SessionImplementor"
                  }
                )
              );
              log.debug("Found SessionImplementor in spi package. New Hibernate (3.5+) is used.");
              return false;
            } catch (NotFoundException e2) {
              // From 5.2 on the session argument is a SharedSessionContractImplementor.
              try {
                entityPersister.getDeclaredMethod("getIdentifier",
                    pool.get(new String[] { "java.lang.Object", "org.hibernate.engine.spi.SharedSessionContractImplementor" }));
                return false;
              } catch (NotFoundException e3) {
                log.debug("Didn't find spi.SessionImplementor. Assuming old Hibernate (pre 3.5) is used");
              }
            }
          }
          return true;
    }
    
    /**
     * Returns true only when SessionFactory declares a no-argument getSessionFactoryOptions and
     * boot.spi.SessionFactoryOptions declares a no-argument isJpaBootstrap. Any missing class or
     * method gives false. The query processors emit the
     * getProducer().getFactory().getSessionFactoryOptions().isJpaBootstrap() chain only when this
     * returns true.
     */
    public static boolean isHibernate52OrLater(ClassPool pool) {
        CtClass sessionFactory;
        try {
          sessionFactory = pool.get("org.hibernate.SessionFactory");
        } catch (NotFoundException nf) {
          log.debug("org.hibernate.SessionFactory not found");
          return false;
        }
        try {
          // new CtClass[0] matches only the zero-argument overload.
          sessionFactory.getDeclaredMethod("getSessionFactoryOptions", new CtClass[0]);
          log.debug("Found SessionFactory.getSessionFactoryOptions");
        } catch (NotFoundException nf) {
          log.debug("Didn't find SessionFactory.getSessionFactoryOptions assuming pre 5.2 hibernate");
          return false;
        }
        CtClass sfo;
        try {
          sfo = pool.get("org.hibernate.boot.spi.SessionFactoryOptions");
        } catch (NotFoundException nf) {
          log.debug("org.hibernate.boot.spi.SessionFactoryOptions not found");
          return false;
        }
        try {
          // Reached only after both classes and getSessionFactoryOptions were found, so a true
          // result requires all four lookups to succeed.
          sfo.getDeclaredMethod("isJpaBootstrap", new CtClass[0]);
          log.debug("Found SessionFactoryOptions.isJpaBootstrap assuming Hibernate 5.2 or later");
          return true;
        } catch (NotFoundException nf) {
          log.debug("Didn't find SessionFactoryOptions.isJpaBootstrap assuming pre 5.2 hibernate");
          return false;
        }
      }
}
