/* Stand-in for Realm's RealmObject (stubs/): stored objects are the model instances themselves. */
package io.realm;

public abstract class RealmObject {

    transient boolean managed;
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final boolean isManaged() {
        return managed;
    }

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
