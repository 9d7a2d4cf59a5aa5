package com.talnolio.xrebel.orm.sdk;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.orm.ORMInfoBuilder;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;

import java.io.Serializable;
import java.util.List;

/**
 * Registers JPA and Hibernate calls as ORM contexts in {@link CurrentSinks}.
 */
@Singleton
public final class ORMCollector {

    private static Logger logger = LoggerFactory.getLogger("ORM");
    private final ORMInfoBuilder infoBuilder;

    private final IOManager underlying;
    private final RequestFinisher requestFinisher;

    @Inject
    public ORMCollector(IOManager underlying, ORMInfoBuilder infoBuilder, RequestFinisher requestFinisher, RebelConfiguration config) {
        this.underlying = underlying;
        this.infoBuilder = infoBuilder;

        // the finisher is only used when the configuration enables it
        this.requestFinisher = config.requestFinisherEnabled ? requestFinisher : null;
    }

    /**
     * Register a JPA query -> store the resulting {@link OrmContext} into the {@link CurrentSinks}
     *
     * @param query      - query string
     * @param className  - the class name
     * @param methodName - the method name
     * @param params     - the extracted positional and named query parameter values
     * @return {@code true} if a new context was started
     */
    @SuppressWarnings("unchecked")
    public boolean registerJPAQuery(final String query, final String className, final String methodName, final XrORMQueryParams params) {
        // The supplier defers building the query info until CurrentSinks decides to start a
        // context, so no info is built when start returns null and the method returns false.
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createQuery(IOEvent.EventType.jpa, query, className, methodName, params));
            }
        }) != null;
    }

    /**
     * Register a JPA call -> store the resulting {@link OrmContext} into the {@link CurrentSinks}
     *
     * @return {@code true} if a new context was started
     */
    @SuppressWarnings("unchecked")
    public boolean registerJPACall(final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createMethodCallQuery(IOEvent.EventType.jpa, object, className, methodName, args, entityId));
            }
        }) != null;
    }

    /**
     * Register a Hibernate query -> store the resulting {@link OrmContext} into the {@link CurrentSinks}.
     *
     * @param query
     * @param className
     * @param methodName
     * @param params
     * @return {@code true} if a new context was started
     */
    @SuppressWarnings("unchecked")
    public boolean registerHQLQuery(final String query, final String className, final String methodName, final XrORMQueryParams params) {
        return (CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createQuery(IOEvent.EventType.hibernate, query, className, methodName, params));
            }
        }) != null);
    }

    /**
     * Same as the JPA and HQL query variants, with the event type picked by the flag instead of
     * fixed.
     */
    @SuppressWarnings("unchecked")
    public boolean registerJPAOrHQLQuery(final boolean isJPA, final String query, final String className, final String methodName, final XrORMQueryParams params) {
        final IOEvent.EventType eventType = isJPA ? IOEvent.EventType.jpa : IOEvent.EventType.hibernate;

        return (CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createQuery(eventType, query, className, methodName, params));
            }
        }) != null);
    }

    /**
     * Register a Hibernate multi-load call -> store the resulting {@link OrmContext} into the {@link CurrentSinks}.
     *
     * @param object
     * @param className
     * @param methodName
     * @param args
     * @return {@code true} if a new context was started
     */
    @SuppressWarnings("unchecked")
    public boolean registerHibernateMultiLoadCall(final Object object, final String className, final String methodName, final List<Serializable> args) {
        // A null list is passed on as a null array rather than an empty one.
        return registerHibernateMultiLoadCall(object, className, methodName, args != null ? args.toArray(new Serializable[0]) : null);
    }

    /**
     * {@link #registerHibernateMultiLoadCall(Object, String, String, List)} variant.
     */
    @SuppressWarnings("unchecked")
    public boolean registerHibernateMultiLoadCall(final Object object, final String className, final String methodName, final Serializable[] args) {
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createVarargsCallQuery(IOEvent.EventType.hibernate, object, className, methodName, args));
            }
        }) != null;
    }

    /**
     * Register a Hibernate call -> store the resulting {@link OrmContext} into the {@link CurrentSinks}.
     *
     * @param object
     * @param className
     * @param methodName
     * @param args
     * @param entityId
     * @return {@code true} if a new context was started
     */
    @SuppressWarnings("unchecked")
    public boolean registerHibernateCall(final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createMethodCallQuery(IOEvent.EventType.hibernate, object, className, methodName, args, entityId));
            }
        }) != null;
    }

    /**
     * Same as the JPA and Hibernate call variants, with the event type picked by the flag.
     */
    @SuppressWarnings("unchecked")
    public boolean registerJPAOrHibernateCall(final boolean isJPA, final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
        final IOEvent.EventType eventType = isJPA ? IOEvent.EventType.jpa : IOEvent.EventType.hibernate;

        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createMethodCallQuery(eventType, object, className, methodName, args, entityId));
            }
        }) != null;
    }

    /**
     * The procedure name is not recorded and no entity id is passed, so the info matches a plain
     * call with a null id.
     */
    @SuppressWarnings("unchecked")
    public boolean registerJPAProcedureCall(final Object object, final String className, final String methodName, final Object[] args, final String procedureName) {
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createMethodCallQuery(IOEvent.EventType.jpa, object, className, methodName, args, null));
            }
        }) != null;
    }

    @SuppressWarnings("unchecked")
    public boolean registerHibernateProcedureCall(final Object object, final String className, final String methodName, final Object[] args, final String procedureName) {
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createMethodCallQuery(IOEvent.EventType.hibernate, object, className, methodName, args, null));
            }
        }) != null;
    }

    /**
     * The object and args are accepted but not passed on; only entity, id and role describe the
     * collection access.
     */
    @SuppressWarnings("unchecked")
    public boolean registerHibernatePersistentCollectionCall(final Object object, final String className, final String methodName, final Object[] args, final Object entity, final Object entityId,
            final String role) {
        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createCollectionQuery(IOEvent.EventType.hibernate, className, methodName, entity, entityId, role));
            }
        }) != null;
    }

    @SuppressWarnings("unchecked")
    public boolean registerJPAOrHibernatePersistentCollectionCall(final boolean isJPA, final Object object, final String className, final String methodName, final Object[] args, final Object entity, final Object entityId,
            final String role) {
        final IOEvent.EventType eventType = isJPA ? IOEvent.EventType.jpa : IOEvent.EventType.hibernate;

        return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {

            @Override
            public OrmContext get() {
                return new OrmContext(infoBuilder.createCollectionQuery(eventType, className, methodName, entity, entityId, role));
            }
        }) != null;
    }

    /**
     * Must pair with a register call that returned true; otherwise there is no ORM context and
     * only an error is logged.
     */
    public void doneCall() {
        OrmContext context = (OrmContext) CurrentSinks.get(ContextType.ORM);

        if (context == null) {
            logger.error("OrmContext is null in doneCall()");
            return;
        }

        // Only contexts that saw IO reach the IO manager, but every context is finished and
        // stopped.
        if (context.hasIO) {
            underlying.add(context.ormQuery);
        }

        if (this.requestFinisher != null) {
            this.requestFinisher.finishRequest(context);
        }

        // Stop comes last so the finisher still sees the context as current.
        CurrentSinks.stop(context);
    }
}
