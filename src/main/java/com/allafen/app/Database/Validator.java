package com.allafen.app.Database;

import com.couchbase.lite.Revision;

/**
 * Implementations receive every proposed revision together with a context for comparing against it
 * and rejecting it.
 */
public interface Validator {

    /**
     * Validates a proposed new Revision, optionally against the current revision
     * (context.getCurrentRevision()) and the changed keys (context.getChangedKeys()).
     * To reject the revision, call context.reject().
     */
    void validate(Revision newRevision, ValidationContext context);

}
