package nl.fennonix.foksukreader;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int delen=0x7f020000;
        public static final int icoon=0x7f020001;
        public static final int icoongr=0x7f020002;
        public static final int info=0x7f020003;
        public static final int kaft=0x7f020004;
    }
    public static final class id {
        public static final int gallery=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello=0x7f040001;
    }
    public static final class styleable {
        /** Attributes that can be used with a default_gallery.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #default_gallery_android_galleryItemBackground nl.fennonix.foksukreader:android_galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #default_gallery_android_galleryItemBackground
         */
        public static final int[] default_gallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #default_gallery} array.
          @attr name android:galleryItemBackground
        */
        public static final int default_gallery_android_galleryItemBackground = 0;
    };
}
