// Stand-in for Couchbase Lite's Revision (no registry serves Couchbase Lite for Android here):
// a bare type, named only by the app's Database interfaces.
package com.couchbase.lite;

public class Revision {
}
