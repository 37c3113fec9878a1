/*
 * Accepts only names ending in lowercase ".gif", selecting cached strip images.
 */
package nl.fennonix.foksukreader;

import java.io.File;
import java.io.FilenameFilter;

class GIFFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return (name.endsWith(".gif"));
	}
}
