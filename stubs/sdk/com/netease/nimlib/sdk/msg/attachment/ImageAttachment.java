// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.attachment): the image of an image message.
package com.netease.nimlib.sdk.msg.attachment;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageAttachment {
    private final File file;
    private String url;

    public ImageAttachment(File file) {
        this.file = file;
    }

    /**
     * Sending uploads the image: the service keeps its own copy under dir, and the copy's address
     * becomes the url (used by the stand-in's MsgService).
     */
    public void upload(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File copy = new File(dir, UUID.randomUUID() + "_" + file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        url = Uri.fromFile(copy).toString();
    }

    /** Where the service keeps the sent image; null before it is sent. */
    public String getUrl() {
        return url;
    }
}
