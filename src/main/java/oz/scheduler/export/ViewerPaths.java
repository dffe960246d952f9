/*
 * Builds per-request export folders inside the SVG viewer repository. buildExportPaths returns the
 * folder path and, for types 3, 4, 7 and 8, a unique id from newUniqueId that also names the last
 * folder. The uid segment is checked against the repository root before any type-specific part is
 * added.
 */
package oz.scheduler.export;

import java.io.File;
import java.io.IOException;
import java.rmi.dgc.VMID;

import oz.scheduler.main.PropertiesManager;

public class ViewerPaths {
	public static String filePathKey = "filePath";
	public static String fileNameKey = "fileName";
	
	/**
	 * Takes the VMID text after its last colon and puts the current millisecond time in front of
	 * it.
	 */
	public static String newUniqueId() {
		String instanceId = new VMID().toString() ;
		instanceId = instanceId.substring(instanceId.lastIndexOf(":") + 1) ;
		instanceId = System.currentTimeMillis() + instanceId ;
		return instanceId ;
	}

	public static String[] buildExportPaths(int dataType, String uid) {
		String[] paths = new String[2] ;
		StringBuffer sbPath = new StringBuffer() ;
		String base = PropertiesManager.getSVGViewerRepositoryPath() ;
		sbPath.append(base) ;
		sbPath.append(File.separator) ;
		sbPath.append(uid) ;
		// Rejects a uid such as ../x with IllegalArgumentException, which is unchecked, unlike the
		// JsonUtils check.
		ensureInsideRepository(base, sbPath.toString()) ;
		sbPath.append(File.separator) ;
		// the sub-folder and file name depend on the conversion type
		switch(dataType) {
		// Type 4 with uid abc gives <repository>/abc/svgs/<id>/ and sets paths[1] to that id.
		// Types 5 and 6 use the fixed names pdf and export. Any other type leaves paths[1] null,
		// and the path ends at <repository>/abc/.
		case 3:
			paths[1] = newUniqueId() ;
			sbPath.append("exports") ;
			sbPath.append(File.separator) ;
			sbPath.append(paths[1]) ;
			sbPath.append(File.separator) ;
			break ;
		case 4:
			paths[1] = newUniqueId() ;
			sbPath.append("svgs") ;
			sbPath.append(File.separator) ;
			sbPath.append(paths[1]) ;
			sbPath.append(File.separator) ;
			break ;
		case 5:
			paths[1] = "pdf" ;
			sbPath.append("exports") ;
			sbPath.append(File.separator) ;
			sbPath.append(paths[1]) ;
			sbPath.append(File.separator) ;
			break ;
		case 6:
			paths[1] = "export" ;
			sbPath.append("exports") ;
			sbPath.append(File.separator) ;
			sbPath.append(paths[1]) ;
			sbPath.append(File.separator);
			break;
		case 7:
			paths[1] = newUniqueId() ;
			sbPath.append("mht") ;
			sbPath.append(File.separator) ;
			sbPath.append(paths[1]) ;
			sbPath.append(File.separator) ;
			break ;
		case 8:
			paths[1] = newUniqueId() ;
			sbPath.append("pdfs") ;
			sbPath.append(File.separator) ;
			sbPath.append(paths[1]) ;
			sbPath.append(File.separator) ;
			break ;
		}
		paths[0] = sbPath.toString() ;
		return paths ;
	}

	private static void ensureInsideRepository(String base, String path) {
		try {
			String root = new File(base + File.separator).getCanonicalPath() ;
			String target = new File(path).getCanonicalPath() ;
			String prefix = root.endsWith(File.separator) ? root : root + File.separator ;
			if (!target.equals(root) && !target.startsWith(prefix))
				throw new IllegalArgumentException(path + ": invalid path") ;
		} catch (IOException e) {
			throw new IllegalArgumentException(path + ": invalid path") ;
		}
	}
}
