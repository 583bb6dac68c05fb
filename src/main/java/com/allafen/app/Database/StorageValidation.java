/*
 * Declares a single validation callback that checks a new revision against the previous revision
 * and a parent revision ID, and returns a Status.
 */
package com.allafen.app.Database;

import com.couchbase.lite.internal.RevisionInternal;

import com.couchbase.lite.Status;

public interface StorageValidation {
    Status validate(RevisionInternal newRev, RevisionInternal prevRev, String parentRevId);
}
