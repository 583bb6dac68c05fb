/*
 * Declares four callbacks: running a replication filter on a revision, reporting a document
 * change, reporting the end of a transaction, and generating a revision ID.
 */
package com.allafen.app.Database;

import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.internal.RevisionInternal;

import java.util.Map;

public interface StoreDelegate {

    boolean runFilter(ReplicationFilter filter, Map<String, Object> filterParams, RevisionInternal rev);

    void databaseStorageChanged(DocumentChange change);

    void storageExitedTransaction(boolean committed);

    /**
     * The ID is derived from the JSON body, the deletion flag and the previous revision ID.
     */
    String generateRevID(byte[] json, boolean deleted, String prevRevID);

}
