// A stand-in for io.realm.Realm (Realm Java), because the served Realm needs a device's native library and can't run here:
// an in-memory store shared by every instance of the process, with only the members the app calls.
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements java.io.Closeable {

    /** The work of one write transaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    /** Objects per model class, keyed by primary key, in insertion order. */
    private static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private boolean inTransaction;

    private Realm() {
    }

    /**
     * Unlike Realm, which needs Realm.init first and hands out a cached, reference-counted
     * instance per thread, this gives a new instance on every call and checks for no setup.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes can only be committed inside a write transaction");
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    /** Runs the transaction; the in-memory store can't roll back, so a failure ends it as a commit would. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Realm cancels the transaction when it throws, so its changes are discarded before
            // the exception goes on; here the changes made so far stay in the store.
            commitTransaction();
        }
    }

    /** An instance holds nothing to release. */
    @Override
    public void close() {
    }

    /** Creates an object for every JSON object of the array, or updates the stored one with the same primary key. */
    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        Field keyField = primaryKeyField(clazz);
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                Object key = item.isNull(keyField.getName()) ? null : toFieldValue(keyField, item, keyField.getName());
                synchronized (STORE) {
                    LinkedHashMap<Object, RealmObject> table = table(clazz);
                    RealmObject object = table.get(key);
                    if (object == null) {
                        object = clazz.getDeclaredConstructor().newInstance();
                    }
                    Iterator<String> names = item.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        Field field = findField(clazz, name);
                        if (field != null) {
                            field.set(object, item.isNull(name) ? defaultValue(field) : toFieldValue(field, item, name));
                        }
                    }
                    table.put(key, object);
                }
            }
        } catch (JSONException e) {
            // Realm reports a JSON mapping failure as a RealmException; this stub throws
            // IllegalArgumentException instead.
            throw new IllegalArgumentException("Could not map JSON to " + clazz.getSimpleName(), e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + clazz.getSimpleName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** A snapshot of the stored objects of a class, in insertion order. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (STORE) {
            return new ArrayList<>((java.util.Collection<E>) table(clazz).values());
        }
    }

    static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = STORE.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            STORE.put(clazz, table);
        }
        return table;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey can't be updated: " + clazz.getSimpleName());
    }

    private static Object toFieldValue(Field field, JSONObject item, String name) throws JSONException {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) return item.getInt(name);
        if (type == long.class || type == Long.class) return item.getLong(name);
        if (type == double.class || type == Double.class) return item.getDouble(name);
        if (type == float.class || type == Float.class) return (float) item.getDouble(name);
        if (type == boolean.class || type == Boolean.class) return item.getBoolean(name);
        if (type == String.class) return item.getString(name);
        // Realm maps nested JSON into fields that hold other model objects or lists; this stub
        // throws for any such field.
        throw new IllegalArgumentException("Unsupported field type " + type.getName() + " of " + name);
    }

    private static Object defaultValue(Field field) {
        Class<?> type = field.getType();
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        if (type == boolean.class) return false;
        return null;
    }
}
