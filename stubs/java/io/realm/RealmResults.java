// Stand-in for Realm's RealmResults (no registry serves Realm for Android here): a live view of
// a query, evaluated again on each read so that it shows later commits.
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;

    RealmResults(RealmQuery<E> query, String sortField) {
        this.query = query;
        this.sortField = sortField;
    }

    @Override
    public E get(int location) {
        return query.find(sortField).get(location);
    }

    @Override
    public int size() {
        return query.find(sortField).size();
    }

    Realm getRealm() {
        return query.getRealm();
    }
}
