package nl.fennonix.foksukreader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of layout main. It keeps the activity that shows it.
 */
public class FSGallery extends Gallery {
	FokSukReader env;

	public FSGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnv(FokSukReader fsr) {
		env = fsr;
	}
}
