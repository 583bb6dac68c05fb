package com.allafen.app.SocketChat.messageforward;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message on its way to another chat: its type ("Text", "Image", "Video") and its content (the
 * text, or the media file's path).
 */
public class ForwardMessageBO implements Parcelable {

    private final String type;
    private final String content;

    public ForwardMessageBO(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(content);
    }

    public static final Creator<ForwardMessageBO> CREATOR = new Creator<ForwardMessageBO>() {
        @Override
        public ForwardMessageBO createFromParcel(Parcel in) {
            return new ForwardMessageBO(in.readString(), in.readString());
        }

        @Override
        public ForwardMessageBO[] newArray(int size) {
            return new ForwardMessageBO[size];
        }
    };
}
