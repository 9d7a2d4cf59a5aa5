/*
 * Probes EntityPersister for getIdentifier(Object, SessionImplementor), first with the engine
 * package and then with engine.spi. A match in either means newer Hibernate and gives false, and a
 * missing EntityPersister gives false too. Only when both probes fail does it return true.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

/**
 * Determines if old Hibernate (before version 3.5) is used.
 *
 */
public class HibernateVersionDetector {
  static final Logger log = LoggerFactory.getLogger("HibernateVersion");

  public static boolean isOldHibernate(ClassPool classPool) {
    CtClass persisterClass;
    try {
      persisterClass = classPool.get("org.hibernate.persister.entity.EntityPersister");
    } catch (NotFoundException e) {
      log.error("Entity persister not found. Assuming new Hibernate (3.5+) is used");
      return false;
    }
    try {
		// A NotFoundException from loading SessionImplementor itself, not only from a missing
		// method, lands in the same catch.
		persisterClass.getDeclaredMethod("getIdentifier", classPool.get(new String[] {"java.lang.Object", "org.hibernate.engine.SessionImplementor"}));
		log.debug("Found session implementor. New Hibernate (3.5+) is used");
		return false;
	} catch (NotFoundException e1) {
		log.debug("SessionImplementor not found in initial package");
	}

    // Same probe with the spi package; its failure is the sole path to true.
    try {
		persisterClass.getDeclaredMethod("getIdentifier", classPool.get(new String[] {"java.lang.Object", "org.hibernate.engine.spi.SessionImplementor"}));
		log.debug("Found SessionImplementor in spi package. New Hibernate (3.5+) is used.");
		return false;
	} catch (NotFoundException e) {
		log.debug("Didn't find spi.SessionImplementor. Assuming old Hibernate (pre 3.5) is used");
		return true;
	}
  }

}
