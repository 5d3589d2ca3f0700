package com.evvemex.jsbridge.bean;

/**
 * The config's update: read by Gson from the reply's "update" object.
 */
public class Update {

    /**
     * True when the update must be installed: the dialog can't be cancelled.
     */
    private boolean coerce;
    private String desc;
    private String url;
    private String md5;

    public boolean isCoerce() {
        return coerce;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
