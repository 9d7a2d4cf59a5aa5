/*
 * Records Hibernate and JPA activity as ORM contexts for the current thread's sinks. Each register
 * method opens an ORM context through CurrentSinks.start, with a supplier that builds the stack
 * info through ORMInfoBuilder. registerContextInfo then hands that info to the IOManager, to the
 * context's StackInfo sink and to the optional IOQueryListener. doneCall closes the context opened
 * by the matching register call, so each register that returns true is expected to be followed by
 * doneCall. The constructor stores the Guice-built singleton in a static field that getInstance
 * returns.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.protocol.StackInfo;

@Singleton
public final class ORMCollector {
  private static Logger logger = LoggerFactory.getLogger("ORM");
  /**
   * Set only by the constructor, so getInstance returns null until the injector has built this
   * class.
   */
  private static ORMCollector instance;

  public static ORMCollector getInstance() {
    return instance;
  }

  private final RequestFinisher requestFinisher;
  private final IOManager underlying;
  private final ORMInfoBuilder infoBuilder;

  /**
   * This is an optional binding. It stays null when nothing is bound, and registerContextInfo then
   * skips the notification.
   */
  @Inject(optional = true)
  private IOQueryListener ioListener;

  @Inject
  public ORMCollector(IOManager underlying, ORMInfoBuilder infoBuilder, RequestFinisher requestFinisher, RebelConfiguration rebelConfiguration) {
    instance = this;
    this.underlying = underlying;
    this.infoBuilder = infoBuilder;

    // When the request finisher is disabled in configuration, this field is null and doneCall
    // skips canFinish.
    this.requestFinisher = rebelConfiguration.requestFinisherEnabled ? requestFinisher : null;
  }

  public boolean registerJPAQuery(final String query, final String resolvedClass, final String resolvedMethod, final XrORMQueryParams queryParams) {
    // The supplier builds the query's stack info. The resulting context, which may be null,
    // decides the return value through registerContextInfo.
    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.createORMQuery(StackInfo.StackInfoType.JPA,
            query,
            resolvedClass,
            resolvedMethod,
            queryParams));
      }
    });

    return registerContextInfo(ormContext);
  }

  /**
   * When resultId is non-null, createORMCall renders a non-Class first argument as
   * EntityClass{id=...} instead of its own value.
   */
  public boolean registerJPACall(final Object source, final String resolvedClass, final String resolvedMethod, final Object[] params, final Object resultId) {

    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.createORMCall(StackInfo.StackInfoType.JPA, source, resolvedClass, resolvedMethod, params, resultId));
      }
    });

    return registerContextInfo(ormContext);
  }

  public boolean registerHQLQuery(final String query, final String resolvedClass, final String resolvedMethod, final XrORMQueryParams queryParams) {
    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.createORMQuery(StackInfo.StackInfoType.Hibernate,
            query,
            resolvedClass,
            resolvedMethod,
            queryParams));
      }
    });

    return registerContextInfo(ormContext);
  }

  public boolean registerHibernateCall(final Object source, final String resolvedClass, final String resolvedMethod, final Object[] params, final Object resultId) {

    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.createORMCall(StackInfo.StackInfoType.Hibernate, source, resolvedClass, resolvedMethod, params, resultId));
      }
    });

    return registerContextInfo(ormContext);
  }

  public boolean registerJPAProcedureCall(final Object source,
                                          final String resolvedClass,
                                          final String resolvedMethod,
                                          final Object[] params,
                                          final String callString) {

    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        // No result id is passed, so every argument is rendered as its own value.
        return new OrmContext(infoBuilder.createORMCall(StackInfo.StackInfoType.JPA, source, resolvedClass, resolvedMethod, params, null));
      }
    });

    return registerContextInfo(ormContext);
  }

  public boolean registerHibernateProcedureCall(final Object source,
                                               final String resolvedClass,
                                               final String resolvedMethod,
                                               final Object[] params,
                                               final String callString) {

    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.createORMCall(StackInfo.StackInfoType.Hibernate, source, resolvedClass, resolvedMethod, params, null));
      }
    });

    return registerContextInfo(ormContext);
  }

  public boolean registerHibernatePersistentCollectionCall(final Object source,
                                                           final String resolvedClass,
                                                           final String resolvedMethod,
                                                           final Object[] params,
                                                           final Object entityInstance,
                                                           final Object entityIdentifier,
                                                           final String role) {

    OrmContext ormContext = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        // entityInstance and entityIdentifier are passed as the source and resultId of
        // createPersistentCollectionCall, and role names the collection.
        return new OrmContext(infoBuilder.createPersistentCollectionCall(StackInfo.StackInfoType.Hibernate,
            resolvedClass,
            resolvedMethod,
            entityInstance,
            entityIdentifier,
            role));
      }
    });

    return registerContextInfo(ormContext);
  }

  /**
   * Closes the ORM context opened by the latest successful register call. If there is none, it
   * only logs an error and returns.
   */
  public void doneCall() {
    OrmContext ormContext = CurrentSinks.get(ContextType.ORM);

    if (ormContext == null) {
      logger.error("OrmContext is null in doneCall()");
      return;
    }

    // canFinish receives the context before CurrentSinks.stop closes it.
    if (requestFinisher != null) {
      requestFinisher.canFinish(ormContext);
    }

    CurrentSinks.stop(ormContext);
  }

  /**
   * A null context records nothing and returns false. Otherwise the same StackInfo goes to the
   * IOManager, to the context's StackInfo sink and to any bound listener, and the method returns
   * true.
   */
  private boolean registerContextInfo(OrmContext ormContext) {
    if (ormContext != null) {
      // Pass the stack info to the IO manager.
      underlying.addStackInfo(ormContext.stackInfo.info);

      // Add the stack info to the context's sink.
      ormContext.getSink(StackInfo.class).add(ormContext.stackInfo.info);

      if (ioListener != null) {
        ioListener.registerOrm(ormContext);
      }

      return true;
    } else {
      return false;
    }
  }
}
