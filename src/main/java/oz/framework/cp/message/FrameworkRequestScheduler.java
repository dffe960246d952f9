/*
 * Serves a scheduling request of type SET_USDM. It loads the named report's data module from the
 * repository, binds it with the request parameters, fills it and serializes it into a byte buffer.
 * The bytes are then stored in one of two places: through the scheduled-data manager, keyed by
 * category, report and parameters, or as a file at a path built from the user's result file name
 * once ".." segments are rejected. A response carrying the data module is written to the output
 * stream. The fields used here are set by read in the parent class, so read must come before
 * fetchMessage.
 */
package oz.framework.cp.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.Address;
import oz.dm.DMConst;
import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.PoolManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.schedule.ScheduledDataException;
import oz.framework.schedule.ScheduledDataManager;
import oz.util.archive.PathNormalizer;

public class FrameworkRequestScheduler extends FrameworkRequestSchedulerCM {

	@Override
	public void fetchMessage(OZDataOutputStream o, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
		
		try {
			cat.debug("Reading Message is successfully completed");
			
			// m_bcDataModule 는 각각의 case 안에서 초기화된다.
			OZRepositoryAdapterManager dm = OZRepositoryAdapterFactory.getInstance();
			IDataModule m_bcDataModule = null;
			
			FrameworkResponseScheduler r = new FrameworkResponseScheduler();
			
			r.setType(getType());
			
			translateEnv(r.getEnvironment());
			
			switch (getType()) {
			case SET_USDM :	//스케쥴 중입니다.
				ScheduledDataManager sdm = ScheduledDataManager.getInstance();
				dm.getOZRepository().updateSesssionState(sID, 2);
				
				// The repository item path is category and report joined by a slash; for example,
				// category "sales" and report "m.ozr" give "sales/m.ozr", and the same normalized
				// path becomes the module's ODI file name.
				OZDataModule d = DataModuleLoaderFactory.getLoader(sID).getDataModule(dm.getItem(sID, categoryName + '/' + reportName, env.getViewerType()), false);
				d.setODIFilename(PathNormalizer.normalize(categoryName + '/' + reportName));
				d.setCacheType(DMConst.DM_SERVER_USE_MEMORY);
				
				m_bcDataModule = d.getBCDataModule(PoolManager.getInstance(null, null), this.params);
				m_bcDataModule.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
				
				// FillUp runs before Write, and the single byte array in bo feeds whichever
				// storage branch is taken below.
				m_bcDataModule.FillUp();
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				OZDataOutputStream oo = new OZDataOutputStream(bo);
				
				m_bcDataModule.Write(oo);
				
				// A null or empty result name means server-side scheduled storage. This needs
				// use_scheduled_data enabled; otherwise the ScheduledDataException with code
				// 15001003 is turned into an OZCPException by the catch below.
				if (userResultFileName == null || userResultFileName.equals("")) {
					if (!sdm.isUseScheduledData()) {
						throw new ScheduledDataException(15001003,
							"User Error: Can't leave data module in server side. " +
							"use_scheduled_data in srmmgr.properteis is false.");
					}
					sdm.writeDataModule(categoryName, reportName, params, bo.toByteArray());
				} else {
					// Backslashes become slashes so that Windows-style names follow the same
					// rules, and ".." segments are rejected before any directory is created.
					String resultFileName = userResultFileName.replace('\\', '/');
					checkNoParentSegment(resultFileName);
					// For an absolute name, the directory is everything before the last slash:
					// "/a/b/r.dat" creates "/a/b", while "/r.dat" has index 0 and creates nothing.
					if (resultFileName.startsWith("/")) {	//start with / 
						int idx = resultFileName.lastIndexOf("/");
						if (idx > 0) {
							sdm.createSdmDirectory(resultFileName.substring(0, idx));							
						}
						// if / already in head, then do not add another one
					} else {
						// A relative name never has a slash at index 0, so this branch covers
						// either a slash further in or no slash at all. "a/r.dat" creates "/a" and
						// becomes "/a/r.dat"; "r.dat" goes under the category, as "sales/r.dat",
						// after the category is checked too.
						int idx = resultFileName.lastIndexOf("/");
						if (idx > 0) {
							sdm.createSdmDirectory("/" + resultFileName.substring(0, idx));
							resultFileName = "/" + resultFileName;
						} else {
							checkNoParentSegment(categoryName);
							sdm.createSdmDirectory(categoryName);
							resultFileName = categoryName + '/' + resultFileName;
						}
					}
					sdm.writeFile(resultFileName, bo.toByteArray());
				}
				
				r.setDataModule(m_bcDataModule);
				r.write(o);
				
				cat.debug("FrameworkRequestDataModule fetching process is completed");			
				
				break;
			default:
				throw new OZCPException(10903000,
									"Requested service is not supported in this version");
			}

		} catch (OZBindException e) {
			cat.error("Bind Error occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());		
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (OZRepositoryException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ScheduledDataException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());	
		} 
	}

	/**
	 * Backslashes are normalized and each segment is trimmed before comparison, so "a/../b",
	 * "a\..\b" and "a/ .. /b" are all rejected, while "a/..b" passes and null is allowed.
	 */
	private static void checkNoParentSegment(String path) throws IOException {
		if (path == null) {
			return;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.trim().equals("..")) {
				throw new IOException("Invalid result file name: " + path);
			}
		}
	}
}
