/*
 * File filter that passes existing files whose suffix, taken from the last dot, is not a key in
 * the static excludedExtensions table. Missing files never pass.
 */
package oz.scheduler.export;

import java.io.File;
import java.io.FileFilter;
import java.util.Hashtable;

public class ExcludedExtensionFilter implements FileFilter{
	public static Hashtable excludedExtensions = new Hashtable();
	
	static {
		excludedExtensions.put(".mark", ".mark");
		excludedExtensions.put(".json", ".json");
		excludedExtensions.put(".oz", ".oz");
		
	}
	public boolean accept(File file) {
		boolean r = false ;
		if(file.exists()) {
			int dot = file.getName().lastIndexOf(".") ;
			// A name with no dot gets an empty suffix. Lookup is case-sensitive, so a.JSON passes.
			String suffix = dot >= 0 ? file.getName().substring(dot) : "" ;
			r = (excludedExtensions.get(suffix) == null) ;
		}
		return r;
	}
}
