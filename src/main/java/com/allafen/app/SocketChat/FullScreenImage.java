/*
 * Shows chat images full screen with swipe navigation, forwarding and a gallery scan. onCreate
 * first loads the image-type messages of the chat named by ChatMessagesScreen.documentId into
 * ImgPathList and snapshots them into ImgPath. It then shows the "imagePath" extra and sets
 * ImgPosition to that image's index. Horizontal swipes move ImgPosition, reload the picture with
 * Glide and update the title. The forward and download menu items both act on
 * ImgPath[ImgPosition]. ImgPath is built once in onCreate, so later changes to the static list do
 * not reach this screen.
 */
package com.allafen.app.SocketChat;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.allafen.app.R;
import com.allafen.app.SocketChat.messageforward.ForwardMessageBO;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.Utilities.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FullScreenImage extends AppCompatActivity {
    /**
     * A zoomable image view. Swipes are handled by the listener set in onCreate.
     */
    TouchImageView imgDisplay;
    /**
     * Static, so the chat's adapter can set it too; onCreate sets it to the opened image's place
     * in ImgPath.
     */
    public static int ImgPosition;
    /**
     * getMediaRecords replaces this with a new list each time it runs. Because it is static, the
     * list outlives the activity instance.
     */
    public static ArrayList<String> ImgPathList = new ArrayList<String>();
    /**
     * Array snapshot that indexing, the title and the menu actions use. It may differ from
     * ImgPathList when the opened path is not in it.
     */
    private String[] ImgPath;
    /**
     * Touch x-coordinates: x is recorded on ACTION_DOWN and x1 on ACTION_UP. Their difference
     * decides the swipe direction.
     */
    float x = 0, x1=0;
    /**
     * Number of image messages found by the last getMediaRecords run.
     */
    public int image_count = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fullscreen_image);

        String path = "";
        getMediaRecords();
        ImgPath = ImgPathList.toArray(new String[ImgPathList.size()]);

        imgDisplay = (TouchImageView) findViewById(R.id.imgDisplay);

        imgDisplay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Horizontal swipes of more than 250px move between the chat's images
        imgDisplay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    x1 = event.getX();
                    float deltax = x1 - x;
                    // A rightward swipe over 250 px moves to the next index. With 5 images, going
                    // from index 1 to index 2 changes the title from "4/5" to "3/5".
                    if (deltax > 250) {
                        // The bounds checks keep ImgPosition between 0 and length-1, so a swipe at
                        // either end does nothing.
                        if (ImgPosition < ImgPath.length-1) {
                            ImgPosition += 1;
                            try {
                                Glide.with(FullScreenImage.this)
                                        .load(ImgPath[ImgPosition])
                                        .crossFade()
                                        .fitCenter()
                                        .placeholder(R.drawable.orca_attach_photo_pressed)
                                        .into(imgDisplay);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            // The title counts from the end of the array, so index 0 shows "n/n"
                            // and the last index shows "1/n".
                            setTitle((ImgPath.length - ImgPosition) + "/" + ImgPath.length);
                        }
                    } else if (deltax < -250) {
                        // A leftward swipe of more than 250 px moves to the previous index. At
                        // index 0 nothing changes.
                        if (ImgPosition > 0) {
                            ImgPosition -= 1;
                            try {
                                Glide.with(FullScreenImage.this)
                                        .load(ImgPath[ImgPosition])
                                        .crossFade()
                                        .fitCenter()
                                        .placeholder(R.drawable.orca_attach_photo_pressed)
                                        .into(imgDisplay);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            setTitle((ImgPath.length-ImgPosition) + "/" + ImgPath.length);
                        }
                    }
                }

                // Returning true for ACTION_DOWN is what lets this listener receive the matching
                // ACTION_UP.
                return true;
            }
        });

        try {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#186985")));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.Statusbar));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The image is shown from this path before the index lookup, so it appears even when
            // it is not among the chat's images.
            path = extras.getString("imagePath");

            Log.i("extras",path);
            try {
                Glide.with(this)
                        .load(path)
                        .crossFade()
                        .fitCenter()
                        .placeholder(R.drawable.orca_attach_photo_pressed)
                        .into(imgDisplay);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // If the path appears more than once, the last match wins. If it is not found, the
            // shown image is the only one, so that forward and download act on it.
            if (!ImgPathList.contains(path)) {
                ImgPath = new String[]{path};
            }
            // Every match overwrites ImgPosition and the title. If the path is not found and no
            // extras arrive, ImgPosition keeps its previous static value.
            for (int i = 0; i < ImgPath.length; i++) {
                if (ImgPath[i].equals(path)) {
                    ImgPosition = i;
                    setTitle((ImgPath.length-ImgPosition) + "/" + ImgPath.length);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.full_image_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            // Forwarding breaks out of the switch, so the item also falls through to the
            // superclass handler.
            case R.id.nav_forward: {
                forwardMessage(new ForwardMessageBO("Image", ImgPath[ImgPosition]));
            }
            break;
            case R.id.nav_download: {
                // Nothing is copied. The media scanner is only asked to index the file at its
                // current path.
                galleryAddPic(new File(ImgPath[ImgPosition]));
            }
            break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void getMediaRecords() {
        // Messages are read for the chat whose id ChatMessagesScreen.documentId currently holds.
        // This must run before ImgPath is built in onCreate.
        ArrayList<Map<String, Object>> arrMessage = AppController.getInstance().getDbController().retrieveAllMessages(ChatMessagesScreen.documentId);

        image_count = 0;

        ImgPathList=new ArrayList<String>();
        // Walking backwards stores the images in the reverse of the order retrieveAllMessages
        // returns them.
        for (int i = arrMessage.size() - 1; i >= 0; i--) {
            Map<String, Object> mapMessage = arrMessage.get(i);

            // A message without a "message" key adds an empty path if its type matches.
            String path = "";

            if (mapMessage.containsKey("message")) {
                path = mapMessage.get("message").toString();
            }

            // Only messages of type "1", "2" or "7" are added and counted.
            if (mapMessage.get("messageType").equals("1") ||
                    mapMessage.get("messageType").equals("2") ||
                    mapMessage.get("messageType").equals("7")) {
                ImgPathList.add(path);
                image_count++;
            }
        }
    }

    /**
     * Asks the media scanner to index the file, then shows a toast 2 s later on the main thread.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        // The Timer runs the task on its own background thread. That is why the toast is posted
        // back with runOnUiThread.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            public void run() {
                // The toast goes to the main thread's looper; the timer runs only once, so it is
                // cancelled and its thread ends.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(FullScreenImage.this, R.string.message_image_added_to_gallery, Toast.LENGTH_SHORT).show();
                    }
                });
                timer.cancel();
                timer.purge();
            }
        }, 2000);
    }

    private void forwardMessage(ForwardMessageBO forwardMessageBO) {
        // The message travels to MessageForwardActivity as the "message" extra. The intent's type
        // is set from the object's type, which is "Image" for the forward menu item.
        Intent nextScreenIntent = new Intent(this, MessageForwardActivity.class);
        nextScreenIntent.putExtra("message", forwardMessageBO);
        nextScreenIntent.setType(forwardMessageBO.getType());
        startActivityForResult(nextScreenIntent, 0);
    }
}
