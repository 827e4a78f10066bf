// A stand-in for io.realm.RealmQuery (Realm Java), because the served Realm needs a device's native library and can't run here:
// conditions on field values, evaluated over the in-memory store of the Realm stand-in.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object fieldValue);
    }

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                // A field that does not hold a String just fails this condition in this stub,
                // unlike Realm Java, which rejects the type mismatch with an
                // IllegalArgumentException.
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                // A non-numeric field also just fails here, where Realm Java throws
                // IllegalArgumentException for the type mismatch.
                return fieldValue instanceof Number && ((Number) fieldValue).longValue() <= value;
            }
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Number && ((Number) fieldValue).longValue() >= value;
            }
        });
    }

    /** The first stored object (in insertion order) meeting every condition, or null. */
    public E findFirst() {
        for (E object : Realm.all(clazz)) {
            if (matchesAll(object)) {
                return object;
            }
        }
        return null;
    }

    private boolean matchesAll(E object) {
        try {
            for (int i = 0; i < conditions.size(); i++) {
                if (!conditions.get(i).matches(fields.get(i).get(object))) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        Field field = Realm.findField(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
        }
        fields.add(field);
        conditions.add(condition);
        return this;
    }
}
