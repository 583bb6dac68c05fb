// Stand-in for Realm's RealmObject (no registry serves Realm for Android here): the base of the
// objects the in-memory Realm keeps.
package io.realm;

public abstract class RealmObject {
}
