// A stand-in for io.realm.RealmObject (Realm Java), because the served Realm needs a device's native library and can't run here.
package io.realm;

/** Base class of the model classes a {@link Realm} stores; its subclasses need a no-argument constructor. */
public abstract class RealmObject {
}
