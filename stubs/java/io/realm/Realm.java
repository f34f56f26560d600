/*
 * Stand-in for Realm (stubs/): Realm's native store runs only on Android devices, so this is a small
 * in-memory store of just the members the reader calls. One store per process; one write
 * transaction at a time (a lock), and a second beginTransaction on a thread already in one throws
 * IllegalStateException; cancelTransaction restores what beginTransaction saw.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> fieldCache = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static Map<Class<?>, List<RealmObject>> savedTables;
    private static Map<RealmObject, Object[]> savedValues;

    private Realm() {
    }

    /**
     * Needs no Realm.init here, unlike Realm, which throws when it was not called first.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * Does nothing in this stub and the instance stays usable; Realm's close releases the
     * instance, after which using it throws IllegalStateException.
     */
    public void close() {
    }

    // ----- transactions -----

    public void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        writeLock.lock();
        synchronized (tables) {
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject object : table.getValue()) {
                    List<Object> values = new ArrayList<>();
                    for (Field field : fields(table.getKey()).values()) {
                        values.add(read(field, object));
                    }
                    savedValues.put(object, values.toArray());
                }
            }
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (tables) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    object.deleted = true;
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                for (RealmObject object : table.getValue()) {
                    object.deleted = false;
                    Object[] values = savedValues.get(object);
                    int i = 0;
                    for (Field field : fields(table.getKey()).values()) {
                        write(field, object, values[i++]);
                    }
                }
            }
        }
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
    }

    public boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    private static void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction");
        }
    }

    // ----- objects -----

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        if (find(clazz, primaryKeyValue) != null) {
            // A duplicate key throws IllegalArgumentException here, whereas Realm throws
            // RealmPrimaryKeyConstraintException.
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = newObject(clazz);
        write(primaryKey(clazz), object, primaryKeyValue);
        return object;
    }

    /** JSON keys are the model's field names; an existing object with the same primary key is updated in place. */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        checkInTransaction();
        try {
            Field key = primaryKey(clazz);
            Object keyValue = convert(key.getType(), json.get(key.getName()));
            E object = find(clazz, keyValue);
            if (object == null) {
                object = newObject(clazz);
            }
            for (Field field : fields(clazz).values()) {
                if (json.has(field.getName())) {
                    write(field, object, convert(field.getType(), json.get(field.getName())));
                }
            }
            return object;
        } catch (Exception e) {
            // Any mapping failure becomes IllegalArgumentException here; Realm wraps JSON errors
            // in RealmException.
            throw new IllegalArgumentException("Could not map JSON to " + clazz.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    @SuppressWarnings("unchecked")
    private Object convert(Class<?> type, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (RealmObject.class.isAssignableFrom(type)) {
            return createOrUpdateObjectFromJson((Class<RealmObject>) type, (JSONObject) value);
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        Number number = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        return number.doubleValue();
    }

    private static <E extends RealmObject> E newObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            object.managed = true;
            synchronized (tables) {
                tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static <E extends RealmObject> E find(Class<E> clazz, Object primaryKeyValue) {
        Field key = primaryKey(clazz);
        for (E object : all(clazz)) {
            if (primaryKeyValue != null && primaryKeyValue.equals(read(key, object))) {
                return object;
            }
        }
        return null;
    }

    static void delete(RealmObject object) {
        checkInTransaction();
        synchronized (tables) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                table.remove(object);
            }
        }
        object.deleted = true;
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (tables) {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) (List<?>) table);
        }
    }

    // ----- fields -----

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    static Map<String, Field> fields(Class<?> clazz) {
        synchronized (fieldCache) {
            Map<String, Field> fields = fieldCache.get(clazz);
            if (fields == null) {
                fields = new LinkedHashMap<>();
                for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                            field.setAccessible(true);
                            fields.put(field.getName(), field);
                        }
                    }
                }
                fieldCache.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
        }
        return field;
    }

    static Object get(RealmObject object, String name) {
        return read(field(object.getClass(), name), object);
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            // A null for a primitive field is skipped and the old value kept; Realm rejects null
            // for a non-nullable field with IllegalArgumentException.
            if (value != null || !field.getType().isPrimitive()) {
                field.set(object, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
