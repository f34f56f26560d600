/*
 * Stand-in for Realm's RealmResults (stubs/): live, so size() and get() run the query again and see
 * deletions; a for-each walks a snapshot taken when it starts.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.evaluate().get(location);
    }

    @Override
    public int size() {
        return query.evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(query.evaluate()).iterator();
    }
}
