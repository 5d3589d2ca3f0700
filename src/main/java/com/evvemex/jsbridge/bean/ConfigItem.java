package com.evvemex.jsbridge.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tab of the main page: its title and the URL of its web page.
 */
public class ConfigItem implements Parcelable {

    private String title;
    private String url;

    public ConfigItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    protected ConfigItem(Parcel in) {
        title = in.readString();
        url = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConfigItem> CREATOR = new Creator<ConfigItem>() {
        @Override
        public ConfigItem createFromParcel(Parcel in) {
            return new ConfigItem(in);
        }

        @Override
        public ConfigItem[] newArray(int size) {
            return new ConfigItem[size];
        }
    };
}
