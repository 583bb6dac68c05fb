/*
 * Stores one chat message as a Realm object and converts it from and to the JSON the chat
 * exchanges. The static factories create rows inside their own write transactions, find one row by
 * key, or query all rows ordered by timestamp for the adapter. update fills fields from an
 * incoming JSON object and has to run inside a write transaction when the object is managed.
 * toJSON builds the outgoing form, reading an image from a file path and re-encoding it as Base64
 * JPEG.
 */
package com.allafen.app.customerservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import io.realm.QuestionItemRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class QuestionItem extends RealmObject implements QuestionItemRealmProxyInterface {

    /**
     * Primary key, filled by update from the JSON "id" value. getInstanceFor matches on this
     * field.
     */
    @PrimaryKey
    String key;
    String type;
    String questionId;
    String userId;
    /**
     * Holds message text, or Base64 image data for the image user types that the adapter decodes.
     */
    String content;
    /**
     * toJSON reads this value as a file path on the device, not as Base64 data.
     */
    String imageBase64;
    Date timestamp;
    /**
     * The adapter compares this value, ignoring case, with ADMIN, ADMIN_IMAGE, USER and USER_IMAGE
     * to pick a row layout.
     */
    String userType;

    public enum QuestionContentType {
        Text("Text"), Image("Image"), Video("Video");
        private final String label;

        private QuestionContentType(String s) {
            label = s;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Opens and commits its own write transaction, so it must not be called while the caller
     * already holds one on this Realm. The returned object has no fields set.
     */
    public static QuestionItem getInstance(Realm realm) {
        realm.beginTransaction();
        QuestionItem obj = realm.createObject(QuestionItem.class);
        realm.commitTransaction();
        return obj;
    }

    public static QuestionItem getInstanceFor(String key, Realm realm) {
        // Returns null when no row has this key.
        return realm.where(QuestionItem.class).equalTo("key", key).findFirst();
    }

    public static QuestionItem createNewInstance(JSONObject questionItemInfo, Realm realm) {
        realm.beginTransaction();
        QuestionItem obj = realm.createObject(QuestionItem.class);
        if (obj != null) {
            // update runs before the commit because writing fields of a managed object needs an
            // open write transaction.
            obj.update(questionItemInfo);
        }
        realm.commitTransaction();
        return obj;
    }

    public static RealmResults getQuestionItemResults(String userId, Realm realm) {
        // Returns all QuestionItem rows, oldest timestamp first, as a live result set for the
        // adapter.
        return realm.where(QuestionItem.class).findAllSorted("timestamp");
    }

    public String getKey() {
        return realmGet$key();
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getQuestionId() {
        return realmGet$questionId();
    }

    public void setQuestionId(String questionId) {
        realmSet$questionId(questionId);
    }

    public Date getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(Date timestamp) {
        realmSet$timestamp(timestamp);
    }

    public String getContent() {
        return realmGet$content();
    }

    public void setContent(String content) {
        realmSet$content(content);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public String getImageBase64() {
        return realmGet$imageBase64();
    }

    public void setImageBase64(String imageBase64) {
        realmSet$imageBase64(imageBase64);
    }

    public String getUserType() {
        return realmGet$userType();
    }

    public void setUserType(String userType) {
        realmSet$userType(userType);
    }

    public void update(JSONObject questionItemInfo) {
        // optString returns an empty string rather than null for an absent key, so a missing JSON
        // field is stored as an empty string.
        realmSet$key(questionItemInfo.optString("id"));
        realmSet$userType(questionItemInfo.optString("userType"));
        realmSet$content(questionItemInfo.optString("message"));
        realmSet$userId(questionItemInfo.optString("userId"));
        realmSet$imageBase64(questionItemInfo.optString("imageUpload"));
        // dateCreated is read in 24-hour form up to the seconds; a fraction after them (".0") is
        // left unread.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // When parsing fails, the stack trace is printed and timestamp keeps its previous
            // value, which is null on a newly created object.
            realmSet$timestamp(sdf.parse(questionItemInfo.optString("dateCreated")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if an image path is set but the file cannot be decoded. Any exception while
     * filling the object is caught, and the object is returned with the fields filled so far.
     */
    public static JSONObject toJSON(QuestionItem question, Realm realm) {
        JSONObject questionData = new JSONObject();
        try {
            questionData.put("id", question.realmGet$key());
            questionData.put("userId", question.realmGet$userId());
            questionData.put("userType", question.getUserType());
            questionData.put("message", question.getContent());
            // imageUpload is added only when an image path is present; otherwise the key is left
            // out of the output.
            if (question.getImageBase64() != null && !question.getImageBase64().isEmpty()) {
                String imagePath = question.getImageBase64();
                // decodeFile returns null for a path that cannot be read or is not an image, and
                // that null makes the whole result null.
                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                // initialize byte stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (bm == null) {
                    questionData = null;
                } else {
                    // compress Bitmap
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    // Initialize byte array
                    byte[] bytes = baos.toByteArray();
                    // get base64 encoded string
                    String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);
                    questionData.put("imageUpload", encodedImage);
                }
            }
        } catch (Exception e) {

        }
        return questionData;
    }

    @Override
    public String realmGet$content() {
        // These accessors read and write the fields directly in this class, and every public
        // getter and setter above goes through them.
        return content;
    }

    @Override
    public String realmGet$imageBase64() {
        return imageBase64;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public String realmGet$questionId() {
        return questionId;
    }

    @Override
    public Date realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public String realmGet$userType() {
        return userType;
    }

    @Override
    public void realmSet$content(String content) {
        this.content = content;
    }

    @Override
    public void realmSet$imageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$questionId(String questionId) {
        this.questionId = questionId;
    }

    @Override
    public void realmSet$timestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    @Override
    public void realmSet$userType(String userType) {
        this.userType = userType;
    }
}
