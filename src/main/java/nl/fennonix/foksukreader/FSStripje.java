/*
 * Holds one strip's title and image URL and produces its Bitmap on demand. On first load it
 * downloads the image into a file cache under the static prefix local, unless a cached file is
 * already there. It then decodes that file scaled toward the static target size. Callers must set
 * local, TARGET_WIDTH and TARGET_HEIGHT before the first loadBitmap. unloadBitmap drops only the
 * in-memory image, so a later load decodes from the cached file without network.
 */
package nl.fennonix.foksukreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class FSStripje {

	/**
	 * Set true after the full decode has run, even if that decode returned null, and never reset
	 * by unloadBitmap.
	 */
	private boolean mLoaded = false;
	private boolean valid = true;
	/**
	 * Screen size in pixels, shared by every strip; the decode scale is derived from these two
	 * fields.
	 */
	public static double TARGET_HEIGHT;
	public static double TARGET_WIDTH;
	private Bitmap mBitmap;
    private String mTitle;
    private String mUrl;
    /**
     * Concatenated directly with a file name, so it has to end with a path separator.
     */
    public static String local;


    public FSStripje(String title, String url) {
        mTitle = title;
        mUrl = url;

   }

    public void setInvalid(){
    	valid = false;
    }

    public boolean isValid(){
    	return valid;
    }

	public String getUrl() {
        return mUrl;
	}

	public String getTitle() {
        return mTitle;
	}
	public boolean isBitmapLoaded(){
		return mLoaded;
	}

	/**
	 * Loading is synchronous on the calling thread; the result is null when the download or decode
	 * failed.
	 */
	public Bitmap loadBitmap() {
		if (mBitmap == null) {
			getBitmap();
		}
        return mBitmap;
	}
	public void unloadBitmap() {
		if (mBitmap != null) {
			mBitmap = null;
		}
	}

    private void getBitmap() {
    	getaBitmap();
    }

    /**
     * The cache file is the last URL path segment, e.g. ".../a/b.gif" gives local + "b.gif", so
     * URLs ending in the same name share one file.
     */
    private void getaBitmap() {
        File fileself;

        String url = mUrl;
        String naam = url.substring(url.lastIndexOf("/") + 1);
        fileself = new File(local + naam);
        if (!fileself.exists()) {
        	try {
	            URL link = new URL(url);
	            URLConnection ucon = link.openConnection();
	            ucon.setConnectTimeout(10000);
	            InputStream is = ucon.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);

	            ByteArrayBuffer baf = new ByteArrayBuffer(50);
	            int current = 0;
	            while ((current = bis.read()) != -1) {
	                baf.append((byte) current);
	            }
	            bis.close();

	            FileOutputStream fos = new FileOutputStream(fileself);
	            fos.write(baf.toByteArray());
	            fos.close();
        	}
        	catch (Exception e) {
        		System.out.println(e.toString());
        		// a partial file would be reused as the cache
        		fileself.delete();
        	}
        }
        if (fileself.exists()) {
            try {
                InputStream is = new FileInputStream(fileself.getAbsolutePath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This bounds-only pass fills outWidth and outHeight without allocating pixels;
                // the stream is consumed, so it is reopened before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                double scalew = TARGET_WIDTH/options.outWidth;
                double scaleh = TARGET_HEIGHT/options.outHeight;
                // The smaller ratio makes the image fit both ways. Example: on a 480x800 target, a
                // 960x600 image gives 0.5 and 1.33, so scale is 0.5, inSampleSize is 2 and the
                // decode is 480x300; scale 0.4 gives floor(2.5) = 2, so the result stays above
                // target size.
                double scale = scalew <= scaleh ? scalew : scaleh;
                double fneww = (scale * options.outWidth);
                double fnewh = (scale * options.outHeight);
                int neww = (int) Math.ceil(fneww);
                int newh = (int) Math.ceil(fnewh);
                // The decoder overwrites outWidth and outHeight, so only inSampleSize shapes the
                // result; a scale above 1 gives 0, which BitmapFactory treats as 1.
                options.outWidth = neww;
                options.outHeight = newh;
                options.inSampleSize = (int) Math.floor(1/scale);

                options.inJustDecodeBounds = false;
                is.close();
                is = new FileInputStream(fileself.getAbsolutePath());

                mBitmap = BitmapFactory.decodeStream(is, null, options);
                mLoaded = true;
                is.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
				e.printStackTrace();
			}
        }
    }


}
