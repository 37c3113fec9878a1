/*
 * Shows the strips in a full-screen gallery that displays a cover image until the strips are
 * known. onCreate picks a cache directory and shows a progress dialog, then starts a background
 * thread that runs loadAll. loadAll downloads and parses the RSS feed into strips, deletes cached
 * images the feed no longer lists, and downloads missing ones while advancing the dialog. It then
 * preloads the first three bitmaps, drops the strips whose download failed and hands the list to
 * the adapter. The adapter keeps bitmaps decoded only near the position being shown. The menu
 * offers an info toast and sharing the selected strip.
 */
package nl.fennonix.foksukreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FokSukReader extends Activity {
    ImageAdapter Ia;
    ProgressDialog dialog;

    FSGallery fsg;
    /**
     * Written by the loader thread, then read by delen and shared by reference with the adapter.
     */
    public ArrayList<FSStripje> strips;

    ArrayList<Bitmap> startbms;


    /**
     * With true, the primary bar counts steps through progressHandler and the secondary bar shows
     * bytes of the current download; false swaps the two.
     */
    boolean inv = true;

    /**
     * Name of the file in progress, shown as the dialog message; progressHandler shortens it in
     * place.
     */
    String flnm = "foksuk.xml";
    boolean error = false;

    /**
     * Chosen in onCreate; both choices end with a slash, which FSStripje.local needs.
     */
    String storage = "";
    /**
     * Fixed internal app directory, holding the feed file and serving as the fallback cache.
     */
    String intern = "/data/data/nl.fennonix.foksukreader/";

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Over...").setIcon(R.drawable.info);
        menu.add(0, 1, 1, "Delen...").setIcon(R.drawable.delen);

		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
			case 0:
			{
		        String over = "\u00a9 Reid, Geleijnse en van Tol";
		        over = over + "\nSoftware door Jan Jansen";

                Toast msg = Toast.makeText(this, over,Toast.LENGTH_LONG);
                // Centres the toast, shifted by half of its default offsets.
                msg.setGravity(Gravity.CENTER,(msg.getXOffset() / 2), (msg.getYOffset() / 2));
                msg.show();
                handled = true;
			}
			break;
            case 1:
            {
                delen();
                handled = true;
            }
		}
		return handled;
	}

    public void delen() {
    	// The attachment is the cached copy, named the same way FSStripje names it. The selected
    	// gallery position indexes strips, which the adapter shares. Before loading ends, or with no
    	// strips, there is nothing to share.
    	if (strips == null || strips.isEmpty()) return;
    	String path = strips.get(fsg.getSelectedItemPosition()).getUrl();
    	path = FSStripje.local + path.substring(path.lastIndexOf("/") + 1);
    	Intent share = new Intent(Intent.ACTION_SEND);
    	share.setType("image/gif");
        // The receiving app reads the image straight from the cache path.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
    	share.putExtra(Intent.EXTRA_SUBJECT, strips.get(fsg.getSelectedItemPosition()).getTitle());
    	share.putExtra(Intent.EXTRA_TEXT, "Ik heb vandaag deze Fokke en Sukke gelezen en vond dat jij hem ook moest zien!");
    	share.putExtra(Intent.EXTRA_TITLE, strips.get(fsg.getSelectedItemPosition()).getTitle());
    	startActivity(Intent.createChooser(share, "Fokke en Sukke delen..."));

    }

    public static boolean isSDaanwezig() {
    	String state = Environment.getExternalStorageState();

    	// Read-only media also counts as present here; isSDschrijfbaar narrows this to
    	// MEDIA_MOUNTED.
    	if (Environment.MEDIA_MOUNTED.equals(state) ||
    	    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    return true;
    	}
    	return false;
    }

    public static boolean isSDschrijfbaar() {
    	boolean schrijfbaar = false;

    	boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;

    	if (isSDaanwezig()) {
	    	String state = Environment.getExternalStorageState();

	    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	    // We can read and write the media
	    	    mExternalStorageAvailable = true;
	    	    mExternalStorageWriteable = true;
	    	} else {
	    	    // Something else is wrong. It may be one of many other states, but all we need
	    	    //  to know is we can neither read nor write
	    	    mExternalStorageAvailable = false;
	    	    mExternalStorageWriteable = false;
	    	}

	    	// Both flags are always set together, so the result is true exactly when the state is
	    	// MEDIA_MOUNTED.
	    	schrijfbaar = mExternalStorageAvailable & mExternalStorageWriteable;
    	}

    	return schrijfbaar;
    }

    public static boolean isSDgrootGenoeg() {
    	boolean grootGenoeg = false;

    	if (isSDschrijfbaar()) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Multiplied as doubles so the block count times block size cannot overflow; the
			// threshold is 5,242,880 bytes.
			double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
			grootGenoeg = (sdAvailSize > 5*1024*1024);
    	}

    	return grootGenoeg;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // directory
        if (isSDgrootGenoeg())
        	storage = Environment.getExternalStorageDirectory() + "/fokkeensukke/";
        else
        	storage = intern;

        // memory sizes
        Runtime rt = Runtime.getRuntime();
    	// These memory figures are only logged.
    	long maxMemory = rt.maxMemory();
    	Log.v("onCreate", "maxMemory:" + Long.toString(maxMemory));

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	int memoryClass = am.getMemoryClass();
    	Log.v("onCreate", "memoryClass:" + Integer.toString(memoryClass));

        fsg = (FSGallery) findViewById(R.id.gallery);
        fsg.setEnv(this);
        Ia = new ImageAdapter(this);
        // Setting the cover before the adapter makes getCount return 1, so the gallery shows the
        // cover while loading runs.
        Ia.setKaft(BitmapFactory.decodeResource(getResources(),R.drawable.kaft));
        fsg.setAdapter(Ia);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setTitle("Fokke en Sukke komen er aan ...");
        dialog.setMessage(" ");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setSecondaryProgress(0);
        // A starting maximum only; loadAll replaces it with the strip count plus two.
        dialog.setMax(25);

        dialog.show();
        // The first strips are decoded by loadAll, so they need the screen size before it runs.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FSStripje.TARGET_HEIGHT = metrics.heightPixels;
        FSStripje.TARGET_WIDTH = metrics.widthPixels;
        // loadAll runs off the UI thread. The adapter is set again on the UI thread so the gallery
        // queries the new count after setStrips; with no strips the cover stays.
        final Thread thread = new Thread(new Runnable() {
		    public void run() {
	            int aantalstrips = loadAll();
	    		// now we try to hide the "progress" widget
	            dialog.dismiss();

                if (aantalstrips > 0) {
                    fsg.post(new Runnable() {
                         public void run() {
                             fsg.setAdapter(Ia);
                         }
                    });
                }
		    }
         });
        // fine, let's start it.
        thread.start();
    }

    @Override
	protected void onDestroy() {
    	// Ends the whole process before the usual teardown, so a next launch starts with fresh
    	// static fields and a new loader.
    	android.os.Process.killProcess(android.os.Process.myPid());
    	super.onDestroy();
    }

    @SuppressWarnings("unused")
	private int reLoadAll() {
    	String local = storage;
    	FSStripje.local = local;
    	File dir = new File(local);
        dir.mkdirs();

        FilenameFilter ff = new GIFFilter();
        String files[] = dir.list(ff);
        for (int j = 0; j < files.length; j++) {
	        File old = new File(local + files[j]);
	        old.delete();
        }

        return loadAll();
    }

    /**
     * Returns the number of strips left after failed downloads are dropped, which is also what the
     * adapter receives.
     */
    private int loadAll() {
        File fileself;

    	// the progressbar
        progressHandler.sendMessage(progressHandler.obtainMessage());
        // downloads the feed
        try {
        	// The feed address can be replaced through the system property foksuk.feed; any
        	// failure leaves an empty list.
        	strips = DownloadRSS(System.getProperty("foksuk.feed", "https://rss.feeds.example/foksuk.php"));
        }
        catch (Exception e) {
        	strips = new ArrayList<FSStripje>();
        }
        int aantal = strips.size();
        // One step was sent before the feed, one follows here and one goes per strip, hence count
        // plus two.
        dialog.setMax(aantal + 2);
        progressHandler.sendMessage(progressHandler.obtainMessage());

    	String local = storage;
    	FSStripje.local = local;
    	File dir = new File(local);
        dir.mkdirs();

        FilenameFilter ff = new GIFFilter();
        // Names of all cached .gif files, without the directory.
        String files[] = dir.list(ff);
        // opruimen file die we niet meer nodig hebben
        int jc = files.length;
        int kc = strips.size();
        // Deletes each cached .gif whose name matches no strip URL in the feed. A feed without
        // strips deletes none.
        for (int j = 0; j < jc; j++) {
        	String in = files[j];
        	boolean keep = false;
        	for (int k = 0; k < kc; k++) {
        		String uit = strips.get(k).getUrl();
        		uit = (uit.substring(uit.lastIndexOf("/") + 1));
        		if (in.equals(uit)) {
        			keep = true;
        			// Ends the inner loop at the first match.
        			k = kc;
        		}
        	}
    		if (!keep && kc > 0) {
    			fileself = new File(local + files[j]);
    			fileself.delete();
    		}
        }
        // Without a feed, the loop walks the cached file names instead; each file already exists,
        // so only progress steps are sent.
        if (aantal == 0) aantal = jc;

        for (int i = 0; i < aantal; i++) {
            String url;
            if (kc > 0)
            	url = strips.get(i).getUrl();
            else
            	url = files[i];
            String naam = url.substring(url.lastIndexOf("/") + 1);
            flnm = naam;
            fileself = new File(local + naam);
            if (!fileself.exists()) {
	        	try {
		            URL link = new URL(url);
		            URLConnection ucon = link.openConnection();
		            ucon.setConnectTimeout(10000);
		            // Negative when the length is unknown; the sz >= 10 check also keeps sz / 10
		            // from being zero. Example: sz = 2000 adds 10 every 200 bytes, 100 in total.
		            int sz = ucon.getContentLength();
		            InputStream is = ucon.getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(is);
	
		            ByteArrayBuffer baf = new ByteArrayBuffer(50);
		            int current = 0;
		            int ct = 0;
		            // The byte bar is reset per file.
		            if (inv) dialog.setSecondaryProgress(0);
		            else dialog.setProgress(0);
		            while ((current = bis.read()) != -1) {
		                baf.append((byte) current);
		                ct++;
		                if (sz >= 10 && ct % (sz / 10) == 0) { if (inv) dialog.incrementSecondaryProgressBy(10); else dialog.incrementProgressBy(10); }
		            }
		            bis.close();
	
		            FileOutputStream fos = new FileOutputStream(fileself);
		            fos.write(baf.toByteArray());
		            fos.close();
	        	}
	        	catch (Exception e) {
	        		// No partial file stays as the cache, and the strip without its image is dropped
	        		// below, so the gallery never waits on it.
	        		fileself.delete();
	        		if (kc > 0) strips.get(i).setInvalid();
	        	}
            }
            // the progressbar
            progressHandler.sendMessage(progressHandler.obtainMessage());
        }

        // Decodes the first three strips while the dialog is still up, so the first gallery views
        // need no download or decode; the indexes refer to the list before invalid strips are
        // removed.
        for (int g = 0; g < 3 && g < strips.size(); g++) {
        	strips.get(g).loadBitmap();
        }

        // remove invalid strips from the list
        ArrayList<FSStripje> geldig = new ArrayList<FSStripje>();
        for (FSStripje s: strips) {
        	if (s.isValid()) geldig.add(s);
        }
        strips.clear();
        strips = geldig;

        // With no strips the adapter keeps the cover.
    	if (strips.size() > 0) Ia.setStrips(strips);

    	return strips.size();
    }

    /**
     * Parsing runs in finally, so when the download fails, a foksuk.xml left by an earlier run is
     * parsed; if there is none, the parse throws and the list comes back empty.
     */
    private ArrayList<FSStripje> DownloadRSS(String feedUrl) {
        ArrayList<FSStripje> strps = new ArrayList<FSStripje>();
        try {
            InputStream in = OpenHttpConnection(feedUrl);
            if (in != null) {
                // Overwrites the previous feed file.
                FileOutputStream out = new FileOutputStream(intern + "foksuk.xml");

                byte[] buf = new byte[1024];
                int len = 0;
                // filesize is set by OpenHttpConnection. For example, 102,400 / 51,200 = 2 is
                // added per read of up to 1 KB. An unknown size adds nothing.
                int incx = filesize > 0 ? (100*1024)/filesize : 0;
                while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        if (inv) dialog.incrementSecondaryProgressBy(incx);
                        else dialog.incrementProgressBy(incx);
                }

            	out.close();
        		in.close();
            }
        } catch (Exception ex) {
        } finally {
            //Parsing the XML document with Document Builder.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the downloaded feed may not pull in external entities
            try {
                // A parser that lacks these features throws; that is ignored and parsing goes on.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            try {
                   DocumentBuilder db = factory.newDocumentBuilder();
                   Document doc = db.parse(new File(intern + "foksuk.xml"));
                   doc.getDocumentElement().normalize();

                   // Parsing article by article.
                   NodeList itemNodes = doc.getElementsByTagName("item");
                   for (int i = 0; i < itemNodes.getLength(); i++) {
                          Node itemNode = itemNodes.item(i);
                          if (itemNode.getNodeType() == Node.ELEMENT_NODE){
                                 try {
	                                 Element itemElement = (Element) itemNode;
	                                 NodeList descNodes = itemElement.getElementsByTagName("description");
	                                 NodeList tdescNodes = ((Element) descNodes.item(0)).getChildNodes();
	                                 String strDesc = tdescNodes.item(0).getNodeValue();

	                                 int begin = strDesc.indexOf("src=") + 5;
	                                 int einde = strDesc.indexOf("\" alt=");

	                                 String url = strDesc.substring(begin, einde);

	                                 // The title is the text of the item's first title element.
	                                 descNodes = itemElement.getElementsByTagName("title");
	                                 tdescNodes = ((Element) descNodes.item(0)).getChildNodes();
	                                 strDesc = tdescNodes.item(0).getNodeValue();

	                                 // The item is kept unless this name occurs after the first
	                                 // character of the URL.
	                                 if (url.indexOf("formcartoon_10105_0fb3c7013bc70b3304017291d6b022eb99f1efea.jpg") <= 0)
	                                	 strps.add(new FSStripje(strDesc, url));
                                 }
                                 catch (Exception e) {
                                 }
                          }
                   }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        return strps;
    }




    /**
     * Returns the body stream only for HTTP 200, otherwise null. A URL that is not HTTP fails the
     * cast, and that exception also ends in null.
     */
    private InputStream OpenHttpConnection(String urlString) {
        InputStream in = null;
        int response = -1;
        URL url;
        URLConnection conn;
        try {
            url = new URL(urlString);
            conn = url.openConnection();

            try {
	            HttpURLConnection httpConn = (HttpURLConnection) conn;
	            httpConn.setAllowUserInteraction(false);
	            httpConn.setInstanceFollowRedirects(true);
	            httpConn.setConnectTimeout(10000);
	            httpConn.setRequestMethod("GET");
	            httpConn.connect();
	            response = httpConn.getResponseCode();
	            
	            if (response == HttpURLConnection.HTTP_OK) {
	                in = httpConn.getInputStream();
	            }
	            // Recorded even for a response other than 200; getContentLength gives -1 when the
	            // length is unknown.
	            filesize = conn.getContentLength();
            }
            catch (Exception e) {
            }
        }
        catch (Exception ex)
        {
        }
        return in;
    }
    /**
     * Shared with DownloadRSS, which reads it right after OpenHttpConnection returns.
     */
    int filesize = 0;


    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * An Adapter that creates views from the strips, or from the cover while no strips are known
     */
    public class ImageAdapter extends BaseAdapter {
        /** The parent context */
        private Context mContext;
        /**
         * Null until setStrips runs; until then only the cover is shown.
         */
        private ArrayList<FSStripje> mStrips = null;
        private Bitmap mKaft = null;

        public ImageAdapter(Context c) {
            // Cache the Context
            mContext = c;
            // The styled attribute array has to be recycled once the value is read.
            TypedArray a = c.obtainStyledAttributes(R.styleable.default_gallery);

            mGalleryItemBackground = a.getResourceId(R.styleable.default_gallery_android_galleryItemBackground, 0);

            a.recycle();

        }

        /**
         * The number of strips, or one for the cover while no strips are known.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
        	// For example, no strips with a cover gives 1, and a list of 12 strips gives 12.
        	return mStrips == null ? (mKaft == null ? 0 : 1) : mStrips.size();
        }

        /**
         * Just returns the index.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps decoded only the five positions from visPos - 2 to visPos + 2 and frees all
         * others. With visPos 10, strips 8 to 12 are loaded; each load can download or decode on
         * the calling thread.
         */
        private void saveMemory(int visPos) {
        	int voor = visPos - 2;
        	int achter = visPos + 2;
        	if (mStrips != null) {
                for (int i = 0; i < mStrips.size(); i++) {
                	if (i > -1 && i < mStrips.size()) {
	                	if (i < voor || i > achter) {
	                		mStrips.get(i).unloadBitmap();
	                	}
	                	if (i >= voor && i <= achter) {
	                		mStrips.get(i).loadBitmap();
	                	}
                	}
                }
        	}
        }

        /**
         * Make a view to hold each strip.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // Runs first, so bitmaps outside the window are freed before this view's bitmap is
            // requested.
            saveMemory(position);


            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Refreshed on every call, so after a rotation later decodes use the new screen size.
            FSStripje.TARGET_HEIGHT = metrics.heightPixels;
            FSStripje.TARGET_WIDTH = metrics.widthPixels;


            if (convertView == null) {
                imageView = new ImageView(mContext);
            }
            else {
                imageView = (ImageView) convertView;
            }
            int orgw = 0;
            int orgh = 0;
            if (mStrips != null) {
                // probeer een aantal keren een plaatje in te laden
                Bitmap b;
                FSStripje s = mStrips.get(position);
                int retrycnt = 0;
                b = s.loadBitmap();
                // loadBitmap is synchronous, so this only waits when the attempt ended before
                // decoding, such as on a missing file. It then sleeps 10 ms per retry, up to about
                // ten seconds on the calling thread.
                while (!s.isBitmapLoaded() && retrycnt < 1000) {
                	try {
                		Thread.sleep(10);
                		System.out.println("Fokke en Sukke moesten even wachten op " + s.getUrl() + " - " + retrycnt++);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
                if (b != null) {
                	orgw = b.getWidth();
                	orgh = b.getHeight();
                }
                else {
                	// als de originele bitmaps verwijderd zijn
                	// gebruik dan de kaft om te berekenen
                	orgw = mKaft.getWidth();
	                orgh = mKaft.getHeight();
                }
            }
            else {
            	// alleen de kaft bekend
            	orgw = mKaft.getWidth();
                orgh = mKaft.getHeight();
            }

            double scalew = (double)metrics.widthPixels / (double)orgw;
            double scaleh = (double)metrics.heightPixels / (double)orgh;
            double scale = scalew <= scaleh ? scalew : scaleh;
            double fneww = (scale * orgw);
            double fnewh = (scale * orgh);
            int neww = (int) Math.ceil(fneww);
            int newh = (int) Math.ceil(fnewh);
            // The item always takes the full screen size; fitting the image inside it is left to
            // FIT_CENTER.
            neww = metrics.widthPixels;
            newh = metrics.heightPixels;
	        imageView.setLayoutParams(new Gallery.LayoutParams(neww, newh));

            if (mStrips != null)
            	imageView.setImageBitmap(mStrips.get(position).loadBitmap());
            else
            	imageView.setImageBitmap(mKaft);
            // Set the Image back drop to White
            imageView.setBackgroundColor(Color.WHITE);

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            return imageView;
        }

        public void setStrips(ArrayList<FSStripje> fss) {
            // Keeps the same list object as the activity, so later changes to it show here.
            mStrips = fss;
        }

        public void setKaft(Bitmap bm) {
            mKaft = bm;
        }


        /** Gallery item background from the styled attributes. */
        int mGalleryItemBackground;

    }

    // Need handler for callbacks to the UI thread
    Handler progressHandler = new Handler() {
    	  @Override
    	  public void handleMessage(Message msg) {
    		  // Runs on the UI thread that created this handler, although loadAll posts from its
    		  // own thread. For example, a 30-character name becomes its first 25 characters plus
    		  // "...".
    		  if (flnm.length() > 25) flnm = flnm.substring(0, 25) + "...";
    		  dialog.setMessage(flnm);
    		  // Each message is one step: files, plus the feed start and end.
    		  if (inv) dialog.incrementProgressBy(1);
    		  else dialog.incrementSecondaryProgressBy(1);
    	  }
    	};
}
