/*
 * Turns the image file whose path is passed as message into a downscaled JPEG copy and a tiny
 * Base64 thumbnail, then passes both to the app controller for upload. The background step decodes
 * and compresses the image, writes the copy through the controller, adds the thumbnail to the
 * shared JSON object and packs everything into a Bundle under the key constants. onPostExecute
 * then runs on the main thread, reads the same keys back and calls uploadFile. Any failure in the
 * background step yields a null Bundle, so nothing is uploaded.
 */
package com.allafen.app.Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.allafen.app.SocketChat.AppController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllafenImageHelper extends AsyncTask<Void, Void, Bundle> {
    private static final Logger LOGGER = Logger.getLogger(AllafenImageHelper.class);
    public static final String JSON_RESPONSE = "jsonResponse";
    public static final String FILE_URI = "uri";
    public static final String SESSION_ID = "sessionId";
    public static final String UPLOAD_TO = "uploadTo";
    public static final String MESSAGE_ID = "messageId";
    public static final String MESSAGE_TYPE = "type";
    public static final String MESSAGE_GROUP = "messageGroup";
    public static final String THUMBNAIL = "thumbnail";
    public static final String ID = "id";
    public static final String IMAGE_EXTENSION = ".jpg";
    private AppController mAppController;
    private String message;
    private Map<String, Object> mResponseMap;
    private JSONObject jsonResponse;

    public AllafenImageHelper(AppController mAppController, String message, Map<String, Object>
            mResponseMap, JSONObject jsonResponse) {
        this.mAppController = mAppController;
        this.message = message;
        this.mResponseMap = mResponseMap;
        this.jsonResponse = jsonResponse;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {
        ByteArrayOutputStream stream = null;
        Uri fileUri = null;
        // Both values must be Strings in the map; the id also names the written file and forms
        // part of the session id.
        String messageId = (String) mResponseMap.get(ID);
        String messageType = (String) mResponseMap.get(MESSAGE_TYPE);
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message, opt);
            int height = opt.outHeight;
            int width = opt.outWidth;
            float density = getAppController().getResources().getDisplayMetrics().density;
            int h;
            // A zero width would make the division below fail, so the height falls back to the
            // full 150.
            if (width == 0) {
                h = 150;
            } else {
                // Height for a 150-wide box at the same aspect ratio, capped at 150: a 2000x1000
                // (w x h) image gives 75, and a 1000x2000 one gives 300, capped to 150.
                h = (150 * height) / width;
                if (h > 150) {
                    h = 150;
                }
            }
            switch (messageType) {
                case "1":
                    // Only type "1" scales the height by the density, truncated to an int: density
                    // 2.75 multiplies by 2, so 75 becomes 150. Other types keep the unscaled
                    // height while the width below is scaled.
                    h *= Float.valueOf(density).intValue();
                    break;
                default:
            }
            // These targets only choose a power-of-two sample size, so the decoded bitmap is
            // usually larger than the target.
            Bitmap imageBm = decodeSampledBitmapFromResource(message, (int) (150 * density), h);
            if (imageBm == null) {
                return null;
            }
            stream = new ByteArrayOutputStream();
            // The quality-50 copy is the image that is uploaded, saved under the message id with a
            // .jpg extension.
            imageBm.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] byteArray = stream.toByteArray();
            File imageFile = getAppController().convertByteArrayToFileToUpload(byteArray,
                    messageId, IMAGE_EXTENSION);
            fileUri = Uri.fromFile(imageFile);
            if (fileUri != null) {
                // A fresh stream at quality 1 yields the smallest bytes, embedded in the caller's
                // jsonResponse as the thumbnail.
                stream = new ByteArrayOutputStream();
                imageBm.compress(Bitmap.CompressFormat.JPEG, 1, stream);
                byte[] thumbnailBytes = stream.toByteArray();
                jsonResponse.put(THUMBNAIL, Base64.encodeToString(thumbnailBytes, Base64.DEFAULT));
                Bundle bundle = new Bundle();
                bundle.putParcelable(FILE_URI, fileUri);
                bundle.putString(SESSION_ID, getAppController().userIdSession +
                        messageId);
                bundle.putString(JSON_RESPONSE, jsonResponse.toString());
                // String.valueOf turns a missing "to" or "messagegroup" entry into the text
                // "null".
                bundle.putString(UPLOAD_TO, String.valueOf(mResponseMap.get("to")));
                bundle.putString(MESSAGE_GROUP, String.valueOf(mResponseMap.get("messagegroup")));
                bundle.putString(MESSAGE_ID, messageId);
                return bundle;
            }
        } catch (OutOfMemoryError e) {
            LOGGER.error(e.getMessage(), e);
        } catch (JSONException e) {
            LOGGER.error("Unable to parse response : ", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    stream.flush();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Two passes: the first reads only the dimensions so the sample size can be computed, the
     * second decodes pixels at that reduced size.
     */
    private Bitmap decodeSampledBitmapFromResource(String path, int width, int height) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the factor while both half-dimensions, divided by it, stay above the request. For a
     * 4000x3000 (w x h) photo and a 450x150 request, halves 2000 and 1500 let it grow 1, 2, 4, 8,
     * and at 8 the width test 250 > 450 fails, so 8 is returned and a 500x375 bitmap is decoded.
     * An image already within both limits keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int requestWidth,
                                      int requestHeight) {
        int inSampleSize = 1;
        int photoHeight = options.outHeight;
        int photoWidth = options.outWidth;
        if (photoHeight > requestHeight || photoWidth > requestWidth) {
            int halfHeight = photoHeight / 2;
            int halfWidth = photoWidth / 2;
            while ((halfHeight / inSampleSize) > requestHeight
                    && (halfWidth / inSampleSize) > requestWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        super.onPostExecute(bundle);
        if (bundle != null) {
            try {
                // The JSON is rebuilt from the string that the background step stored in the
                // Bundle.
                JSONObject jsonResponse = new JSONObject(bundle.getString(JSON_RESPONSE));
                Uri fileUri = bundle.getParcelable(FILE_URI);
                getAppController().uploadFile(fileUri, bundle.getString(SESSION_ID), 1,
                        jsonResponse, bundle.getString(UPLOAD_TO), bundle.getString(MESSAGE_ID),
                        bundle.getString(MESSAGE_GROUP));
            } catch (JSONException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Falls back to the shared AppController instance when none was passed to the constructor.
     */
    public AppController getAppController() {
        if (mAppController == null) {
            mAppController = AppController.getInstance();
        }
        return mAppController;
    }
}
