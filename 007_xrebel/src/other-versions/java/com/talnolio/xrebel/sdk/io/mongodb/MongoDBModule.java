/*
 * Sets up MongoDB support at boot. initialize registers class patches for MongoDB driver classes
 * by fully qualified name and adds MongoDBStub, built with this module, as a dependent module. The
 * module also holds the JSON serializers used to render queries. They are keyed by user code class
 * loader in a WeakHashMap, so an entry can be dropped once its loader is otherwise unreachable.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.MongoCollectionNameAdder;
import com.talnolio.xrebel.DBApiLayerWritePatch;
import com.talnolio.xrebel.DBCollectionAggregatePatch;
import com.talnolio.xrebel.DBCollectionWritePatch;
import com.talnolio.xrebel.DBInsertRequestPatch;
import com.talnolio.xrebel.DBPortCommandPatch;
import com.talnolio.xrebel.DBRemoveRequestPatch;
import com.talnolio.xrebel.DBTCPConnectorPatch;
import com.talnolio.xrebel.MongoDBCursorEnhancer;
import com.talnolio.xrebel.MongoDBMessageDefaults;
import com.talnolio.xrebel.MongoDBMessageEnhancer;
import com.talnolio.xrebel.MongoDBStub;
import com.talnolio.xrebel.MongoDBUpdateEnhancer;
import com.talnolio.xrebel.MongoJsonSerializer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

import java.util.WeakHashMap;

@Singleton
public class MongoDBModule implements CoreModule {

	private final WeakHashMap<ClassLoader, JSONSerializer> serializers = new WeakHashMap<ClassLoader, JSONSerializer>();

	@Inject
	public MongoDBCollector mongoDBCollector;

	@Override
	public void initialize(BoottimeServices services) {
		// register class patches for the MongoDB driver classes
		services.addCBP("com.mongodb.DBApiLayer$MyCollection", new DBCollectionWritePatch());

		services.addCBP("com.mongodb.OutMessage", new MongoDBMessageEnhancer());
		services.addCBP("com.mongodb.DBTCPConnector", new DBTCPConnectorPatch());

		// intercept write commands
		services.addCBP("com.mongodb.DBCollection", new DBCollectionAggregatePatch());
		services.addCBP("com.mongodb.RequestMessage", new MongoDBMessageDefaults());
		services.addCBP("com.mongodb.BaseWriteCommandMessage", new MongoCollectionNameAdder());
		services.addCBP("com.mongodb.InsertCommandMessage", new DBInsertRequestPatch());
		services.addCBP("com.mongodb.UpdateCommandMessage", new MongoDBUpdateEnhancer());
		services.addCBP("com.mongodb.DeleteCommandMessage", new DBRemoveRequestPatch());

		services.addCBP("com.mongodb.DBCollectionImpl", new DBApiLayerWritePatch());
		services.addCBP("com.mongodb.DBPort", new DBPortCommandPatch());

		// The same cursor enhancer class is registered for both result classes, each with its own
		// instance.
		services.addCBP("com.mongodb.QueryResultIterator", new MongoDBCursorEnhancer());
		services.addCBP("com.mongodb.DBApiLayer$Result", new MongoDBCursorEnhancer());
		services.addDependentModule(new MongoDBStub(this));
	}

	/**
	 * A second call for the same loader replaces the earlier serializer.
	 */
	public void addSerializer(ClassLoader userCodeClassLoader, JSONSerializer serializer) {
		serializers.put(userCodeClassLoader, serializer);
	}

	public JSONSerializer getSerializer(ClassLoader userCodeClassLoader) {
		JSONSerializer serializer = serializers.get(userCodeClassLoader);
		// The fallback is neither stored nor cached, so every lookup for an unregistered loader
		// builds a new MongoJsonSerializer.
		return serializer != null ? serializer : new MongoJsonSerializer(userCodeClassLoader);
	}
}
