package nl.fennonix.foksukreader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, with Robolectric as the host: mvn -q test -Dtest=FokSukReaderLaunch [-Dfoksuk.feed=URL].
 * It prints what the gallery shows once loading is done.
 */
@RunWith(RobolectricTestRunner.class)
public class FokSukReaderLaunch {
	/** Idles the main looper until the progress dialog is gone. */
	static FokSukReader load(FokSukReader fsr) throws InterruptedException {
		while (fsr.dialog.isShowing()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the loading thread posts the adapter right after the dismissal
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return fsr;
	}

	@Test
	public void launch() throws Exception {
		ActivityController<FokSukReader> controller = Robolectric.buildActivity(FokSukReader.class);
		// a phone makes the app's data folder at install
		new File(controller.get().intern).mkdirs();
		FokSukReader fsr = load(controller.setup().get());
		System.out.println("The gallery shows " + fsr.fsg.getCount() + " item(s):");
		if (fsr.strips.isEmpty()) System.out.println("the cover");
		for (FSStripje s : fsr.strips) {
			Bitmap b = s.loadBitmap();
			System.out.println(s.getTitle() + ": " + (b == null ? "no bitmap" : b.getWidth() + "x" + b.getHeight()));
		}
	}
}
