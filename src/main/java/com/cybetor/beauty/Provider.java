/*
 * Constants for the image content provider: the authority, the images URI used for queries and
 * bulk inserts, the table name, the default order and two integer codes.
 */
package com.cybetor.beauty;

import android.net.Uri;

public class Provider {
    public static final String AUTHORITY = "com.cybetor.beauty.storage";
    public static final class BeautyImage {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/images");
        public static final String TABLE_NAME  = "images";
        public static final String DEFAULT_ORDER = "id desc";

        public static final int TABLE = 1;
        public static final int ROW = 2;
    }
}
