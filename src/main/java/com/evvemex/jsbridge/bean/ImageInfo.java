/*
 * Public-field holder pairing an image path with its pixel width and height.
 */
package com.evvemex.jsbridge.bean;

public class ImageInfo {

    public String mPath;
    public int mWidth;
    public int mHeight;
}
