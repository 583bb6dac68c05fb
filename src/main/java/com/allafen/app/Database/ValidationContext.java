/*
 * Gives a validator the current saved revision and the changed keys, lets it check the changes
 * with a ChangeValidator, and lets it reject, with or without a message.
 */
package com.allafen.app.Database;

import com.couchbase.lite.SavedRevision;

import com.couchbase.lite.ChangeValidator;

import java.util.List;

public interface ValidationContext {

    SavedRevision getCurrentRevision();

    List<String> getChangedKeys();

    boolean validateChanges(ChangeValidator changeValidator);

    void reject();

    void reject(String message);

}
