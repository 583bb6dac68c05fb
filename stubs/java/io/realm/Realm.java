// Stand-in for Realm (no registry serves Realm for Android here): one in-memory store per
// process that keeps the objects it creates (until delete(Class) drops them all), answers queries
// over their fields, and tells its listeners after each committed transaction.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Realm DEFAULT = new Realm();

    final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    final List<Runnable> listeners = new ArrayList<>();
    private boolean inTransaction;

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        if (!inTransaction) {
            throw new IllegalStateException("createObject needs a write transaction");
        }
        try {
            E object = clazz.newInstance();
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            table.add(object);
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        tables.remove(clazz);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }
}
