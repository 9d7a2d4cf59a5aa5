/*
 * Registers ORM instrumentation at boot time: initialize passes the BoottimeServices to two
 * private helpers, and each helper calls bs.addCBP with an array of fully qualified Hibernate
 * class names and a processor instance. The persistence helper targets classes such as QueryImpl,
 * EntityManagerImpl, SessionImpl, StatelessSessionImpl, the transaction implementations and
 * StoredProcedureQueryImpl. The query helper targets HQL and native query classes, the lock and
 * multi-identifier load inner classes of SessionImpl, criteria and procedure calls. The only state
 * is the injected RebelConfiguration, whose ormOption is handed to several processor constructors.
 */
package com.talnolio.xrebel.orm;

import com.talnolio.xrebel.AbstractProducedQueryHandler;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.HibernateCallProcessor;
import com.talnolio.xrebel.HqlQueryProcessor;
import com.talnolio.xrebel.JpaQueryProcessor;
import com.talnolio.xrebel.JpaSessionCallProcessor;
import com.talnolio.xrebel.LockProcessor;
import com.talnolio.xrebel.MultiLoadProcessor;
import com.talnolio.xrebel.OrmSessionCallProcessor;
import com.talnolio.xrebel.ProcedureCallProcessor;
import com.talnolio.xrebel.QueryResultProcessor;
import com.talnolio.xrebel.SessionInternalGetProcessor;
import com.talnolio.xrebel.SessionQueryProcessor;
import com.talnolio.xrebel.HibernateCallProcessor2;
import com.talnolio.xrebel.ProcedureCallProcessor2;
import com.talnolio.xrebel.TransactionCallProcessor;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.JavassistNames;

@Singleton
public class HibernateOrmModule implements CoreModule {

	/**
	 * Read only for its ormOption, which goes to the session, stateless-session, multi-load,
	 * session-query and produced-query processors during registration.
	 */
	private final RebelConfiguration configuration;

	@Inject
	public HibernateOrmModule(RebelConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Persistence registrations are made before query registrations, and every addCBP call gets a
	 * newly constructed processor, so no processor instance is shared between calls.
	 */
	@Override
	public void initialize(BoottimeServices bs) {
		registerPersistenceHandlers(bs);
		registerQueryHandlers(bs);
	}

	private void registerPersistenceHandlers(BoottimeServices bs) {
		// Names go through JavassistNames.dotJoin with "org.hibernate" as the prefix, so they resolve
		// to the application's own Hibernate classes and not to a relocated copy.
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "ejb.QueryImpl"), JavassistNames.dotJoin("org.hibernate", "jpa.internal.QueryImpl") }, new QueryResultProcessor());
		// Each array lists one simple class name under more than one Hibernate package layout (ejb
		// or jpa.spi here), and every name in an array shares the single processor instance passed
		// with it.
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "ejb.AbstractEntityManagerImpl"), JavassistNames.dotJoin("org.hibernate", "jpa.spi.AbstractEntityManagerImpl") }, new JpaSessionCallProcessor(configuration.ormOption));
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "jpa.internal.EntityManagerImpl") }, new SessionInternalGetProcessor());
		// The impl and internal packages hold the SessionImpl of different Hibernate lines, and
		// both map to the same OrmSessionCallProcessor.
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "impl.SessionImpl"), JavassistNames.dotJoin("org.hibernate", "internal.SessionImpl") }, new OrmSessionCallProcessor(configuration.ormOption));
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "impl.StatelessSessionImpl"), JavassistNames.dotJoin("org.hibernate", "internal.StatelessSessionImpl") }, new HibernateCallProcessor2(configuration.ormOption));
		// Five transaction class names from the ejb, engine, jpa and transaction packages all
		// share one TransactionCallProcessor.
		bs.addCBP(
				new String[] {
						JavassistNames.dotJoin("org.hibernate", "ejb.TransactionImpl"),
						JavassistNames.dotJoin("org.hibernate", "engine.transaction.internal.TransactionImpl"),
						JavassistNames.dotJoin("org.hibernate", "jpa.internal.TransactionImpl"),
						JavassistNames.dotJoin("org.hibernate", "engine.transaction.spi.AbstractTransactionImpl"),
						JavassistNames.dotJoin("org.hibernate", "transaction.JDBCTransaction")
				}, new TransactionCallProcessor());

		// StoredProcedureQuery
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "jpa.internal.StoredProcedureQueryImpl") }, new ProcedureCallProcessor2());
	}

	/**
	 * Names of inner classes use the binary form with a $ separator, as in
	 * SessionImpl$LockRequestImpl.
	 */
	private void registerQueryHandlers(BoottimeServices bs) {
		bs.addCBP(
				new String[] {
						JavassistNames.dotJoin("org.hibernate", "query.internal.QueryImpl"),
						JavassistNames.dotJoin("org.hibernate", "internal.QueryImpl"),
						JavassistNames.dotJoin("org.hibernate", "impl.QueryImpl")
				}, new HqlQueryProcessor());
		// Native SQL query classes from the internal, impl and query.internal packages go to a
		// JpaQueryProcessor rather than the HqlQueryProcessor used above.
		bs.addCBP(new String[] {
				JavassistNames.dotJoin("org.hibernate", "internal.SQLQueryImpl"),
				JavassistNames.dotJoin("org.hibernate", "impl.SQLQueryImpl"),
				JavassistNames.dotJoin("org.hibernate", "query.internal.NativeQueryImpl") }, new JpaQueryProcessor());
		// Only the internal-package LockRequestImpl is covered here; the impl-package variant gets
		// a separate registration with its own LockProcessor a few lines below.
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "internal.SessionImpl$LockRequestImpl") }, new LockProcessor());
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "internal.SessionImpl$MultiIdentifierLoadAccessImpl") },
				new MultiLoadProcessor(configuration.ormOption));
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "impl.SessionImpl$LockRequestImpl") }, new LockProcessor());
		// AbstractQueryImpl, the parent of the query classes above, gets its own
		// SessionQueryProcessor with the ORM option.
		bs.addCBP(
				new String[] {JavassistNames.dotJoin("org.hibernate", "internal.AbstractQueryImpl"),
						JavassistNames.dotJoin("org.hibernate", "impl.AbstractQueryImpl")
				}, new SessionQueryProcessor(configuration.ormOption));

		// AbstractProducedQuery has a single package location, so this array holds one name.
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "query.internal.AbstractProducedQuery") }, new
				AbstractProducedQueryHandler(configuration.ormOption));

		// CriteriaImpl under the internal and impl packages maps to HibernateCallProcessor,
		// distinct from HibernateCallProcessor2 used for stateless sessions.
		bs.addCBP(new String[]
				{
						JavassistNames.dotJoin("org.hibernate", "internal.CriteriaImpl"),
						JavassistNames.dotJoin("org.hibernate", "impl.CriteriaImpl") },
				new HibernateCallProcessor());
		// The Hibernate-native ProcedureCallImpl uses ProcedureCallProcessor, while the JPA
		// StoredProcedureQueryImpl registered earlier uses ProcedureCallProcessor2.
		bs.addCBP(new String[] { JavassistNames.dotJoin("org.hibernate", "procedure.internal.ProcedureCallImpl") }, new ProcedureCallProcessor());
	}
}
