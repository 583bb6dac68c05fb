// Stand-in for Realm's RealmQuery (no registry serves Realm for Android here): filters the
// in-memory store's objects of one class by field value.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conditions are checked only when results are read, so an unknown field name throws
 * IllegalArgumentException then, not at equalTo as in Realm. equalTo(field, null) matches no
 * object here, whereas Realm matches objects whose field is null.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    public E findFirst() {
        List<E> found = find(null);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return new RealmResults<>(this, fieldName);
    }

    @SuppressWarnings("unchecked")
    List<E> find(final String sortField) {
        List<E> found = new ArrayList<>();
        List<RealmObject> table = realm.tables.get(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                boolean matches = true;
                for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                    Object value = read(object, condition.getKey());
                    matches &= value != null && value.equals(condition.getValue());
                }
                if (matches) {
                    found.add((E) object);
                }
            }
        }
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Comparable x = (Comparable) read(a, sortField);
                    Comparable y = (Comparable) read(b, sortField);
                    if (x == null || y == null) {
                        return x == null ? (y == null ? 0 : -1) : 1;
                    }
                    return x.compareTo(y);
                }
            });
        }
        return found;
    }

    Realm getRealm() {
        return realm;
    }

    private Object read(RealmObject object, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz, e);
        }
    }
}
