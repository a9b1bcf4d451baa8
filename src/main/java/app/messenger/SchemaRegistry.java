/*
 * Keeps one process-wide map from each class to its schema, creating a schema with
 * RuntimeSchemaFactory the first time a class is requested. Concurrent first requests may each
 * create a schema, but putIfAbsent makes all of them return the one stored first.
 */
package app.messenger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class SchemaRegistry {
    private static final SchemaRegistry instance = new SchemaRegistry();
    private final ConcurrentMap<Class<?>, Schema<?>> schemas = new ConcurrentHashMap();
    private final SchemaFactory schemaFactory = new RuntimeSchemaFactory();

    private SchemaRegistry() {
    }

    public static SchemaRegistry getInstance() {
        return instance;
    }

    public final <T> Schema<T> getSchema(Class<T> cls) {
        NullChecks.checkNotNull(cls, "messageType");
        Schema<T> schema = (Schema) this.schemas.get(cls);
        if (schema != null) {
            return schema;
        }
        Schema<T> createSchema = this.schemaFactory.createSchema(cls);
        NullChecks.checkNotNull(cls, "messageType");
        NullChecks.checkNotNull(createSchema, "schema");
        // putIfAbsent returns the schema another thread stored first, and that one is returned so
        // that all callers share one instance.
        schema = (Schema) this.schemas.putIfAbsent(cls, createSchema);
        return schema != null ? schema : createSchema;
    }

    public final <T> Schema<T> getSchemaFor(T t) {
        // Looks up by runtime class, so a subclass instance gets the subclass schema; a null
        // argument throws NullPointerException.
        return getSchema((Class<T>) t.getClass());
    }
}
