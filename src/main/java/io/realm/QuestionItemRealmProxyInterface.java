/*
 * Accessor contract for the stored fields of a question item: each field has a realmGet$ reader
 * and a realmSet$ writer, covering string keys and ids, user and item type, base64 image text,
 * content and a Date timestamp.
 */
package io.realm;

import java.util.Date;

public interface QuestionItemRealmProxyInterface {
    public String realmGet$key();
    public void realmSet$key(String value);
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public String realmGet$userType();
    public void realmSet$userType(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$imageBase64();
    public void realmSet$imageBase64(String value);
    public String realmGet$content();
    public void realmSet$content(String value);
    public Date realmGet$timestamp();
    public void realmSet$timestamp(Date value);
    public String realmGet$questionId();
    public void realmSet$questionId(String value);
}
