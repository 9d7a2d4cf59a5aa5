package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which form of EntityPersister.getIdentifier the ORM processors inject: Hibernate 5.2+ takes a
 * SharedSessionContractImplementor (its SessionImpl has no getEntityMode() to pass instead); only a persister with no
 * two-argument form is the pre-3.5 one.
 */
public class HibernateVersionDetectorTest {

  private static ClassPool persisterTakingSessionOf(String sessionType) throws Exception {
    // Uses the system class path, so java.lang.Object and java.io.Serializable resolve.
    ClassPool pool = new ClassPool(true);
    CtClass persister = pool.makeInterface("org.hibernate.persister.entity.EntityPersister");
    // A null session type builds the one-argument getIdentifier of a pre-3.5 persister.
    CtClass[] params = sessionType == null ? new CtClass[] {pool.get("java.lang.Object")}
        : new CtClass[] {pool.get("java.lang.Object"), pool.makeInterface(sessionType)};
    persister.addMethod(CtNewMethod.abstractMethod(pool.get("java.io.Serializable"), "getIdentifier", params, null, persister));
    return pool;
  }

  @Test
  public void hibernate52PersisterIsNotLegacy() throws Exception {
    // Only the parameter's type name matters: the session interface is an empty one made in the
    // pool.
    assertFalse(HibernateVersionDetector.isLegacyHibernate(persisterTakingSessionOf("org.hibernate.engine.spi.SharedSessionContractImplementor")));
    assertTrue(HibernateVersionDetector.isLegacyHibernate(persisterTakingSessionOf(null)));
  }
}
