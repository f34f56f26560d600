/* Stand-in for Realm's RealmQuery (stubs/): conditions on the models' field names, null matching unset fields. */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private String sortField;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String field, Condition condition) {
        Realm.field(clazz, field);
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, final Object value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, final Object value) {
        return add(field, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String field, final String value, final Case casing) {
        final String needle = casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
        return add(field, v -> v != null && (casing == Case.INSENSITIVE ? v.toString().toLowerCase(Locale.ROOT) : v.toString()).contains(needle));
    }

    List<E> evaluate() {
        List<E> result = new ArrayList<>();
        for (E object : Realm.all(clazz)) {
            boolean matches = true;
            for (int i = 0; i < conditions.size() && matches; i++) {
                matches = conditions.get(i).matches(Realm.get(object, fields.get(i)));
            }
            if (matches) {
                result.add(object);
            }
        }
        if (sortField != null) {
            Collections.sort(result, (a, b) -> compare(Realm.get(a, sortField), Realm.get(b, sortField)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public RealmResults<E> findAllSorted(String field) {
        Realm.field(clazz, field);
        sortField = field;
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> result = evaluate();
        return result.isEmpty() ? null : result.get(0);
    }
}
