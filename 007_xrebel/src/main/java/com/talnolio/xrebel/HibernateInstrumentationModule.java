/*
 * Registers bytecode transformers for Hibernate classes at boot. initialize runs two groups of
 * addCBP calls: one for JPA-facing classes such as QueryImpl, AbstractEntityManagerImpl and
 * TransactionImpl, and one for native session classes such as SQLQueryImpl, CriteriaImpl and
 * ProcedureCallImpl. Each call pairs an array of class names with one new transformer instance.
 * Most arrays list the same simple class name under two Hibernate packages, for example ejb and
 * jpa.internal, or impl and internal. Transformers that take the ORM settings get them from the
 * injected configuration, and the rest are built without arguments.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class HibernateInstrumentationModule
  implements CoreModule
{
  /**
   * Used only for its ormSettings, which are passed to four of the transformers when they are
   * constructed.
   */
  private final RebelConfiguration config;
  
  @Inject
  public HibernateInstrumentationModule(RebelConfiguration config) {
    this.config = config;
  }


  
  @Override
  public void initialize(BoottimeServices bootServices) {
    // Both helpers only call addCBP on the given services, so initialize adds thirteen
    // registrations in total, six JPA ones and seven session ones.
    registerJpaCbps(bootServices);
    registerSessionCbps(bootServices);
  }

  
  private void registerJpaCbps(BoottimeServices bootServices) {
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "ejb.QueryImpl"), 
          JavassistNames.dotJoin("org.hibernate", "jpa.internal.QueryImpl")
        }, new QueryInstrumenter());
    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "ejb.AbstractEntityManagerImpl"), 
          JavassistNames.dotJoin("org.hibernate", "jpa.spi.AbstractEntityManagerImpl")
        }, new JpaSessionInstrumenter(this.config.ormSettings));
    
    // SessionImpl itself is handled here in the JPA group, while its inner LockRequestImpl class
    // is registered in the session group below.
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "impl.SessionImpl"), 
          JavassistNames.dotJoin("org.hibernate", "internal.SessionImpl")
        }, new SessionEntityInstrumenter(this.config.ormSettings));
    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "impl.StatelessSessionImpl"), 
          JavassistNames.dotJoin("org.hibernate", "internal.StatelessSessionImpl")
        }, new CrudEntityInstrumenter(this.config.ormSettings));
    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "ejb.TransactionImpl"), 
          JavassistNames.dotJoin("org.hibernate", "jpa.internal.TransactionImpl")
        }, new TransactionInstrumenter());

    
    // Only one name is listed because StoredProcedureQueryImpl is given under jpa.internal alone.
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "jpa.internal.StoredProcedureQueryImpl")
        }, new JpaCallInstrumenter());
  }


  
  private void registerSessionCbps(BoottimeServices bootServices) {
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "internal.QueryImpl"), 
          JavassistNames.dotJoin("org.hibernate", "impl.QueryImpl")
        }, new HibernateHqlQueryInstrumenter());

    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "internal.SQLQueryImpl"), 
          JavassistNames.dotJoin("org.hibernate", "impl.SQLQueryImpl") }, new HibernateQueryWrapper());

    
    // The two LockRequestImpl names are registered in separate calls, each with its own
    // HibernateLockWrapper, rather than as one two-name array.
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "internal.SessionImpl$LockRequestImpl")
        }, new HibernateLockWrapper());

    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "impl.SessionImpl$LockRequestImpl")
        }, new HibernateLockWrapper());

    
    // The abstract query base class gets the settings-aware parameter transformer, separate from
    // the HQL and SQL transformers registered above for the concrete QueryImpl and SQLQueryImpl
    // classes.
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "internal.AbstractQueryImpl"), 
          JavassistNames.dotJoin("org.hibernate", "impl.AbstractQueryImpl")
        }, new HibernateQueryParamsInjector(this.config.ormSettings));

    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "internal.CriteriaImpl"), 
          JavassistNames.dotJoin("org.hibernate", "impl.CriteriaImpl")
        }, new HibernateCallWrapper());

    
    bootServices.addCBP(new String[] { 
          JavassistNames.dotJoin("org.hibernate", "procedure.internal.ProcedureCallImpl")
        }, new HibernateProcedureWrapper());
  }
}
