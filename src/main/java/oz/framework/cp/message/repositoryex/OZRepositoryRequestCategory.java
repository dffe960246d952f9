package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.CategoryAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.server.ServerException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Handles category requests: read() decodes the fields for one function type, fetchMessage() runs
 * it against the repository category adapter and writes an OZRepositoryResponseCategory. The
 * types are 2 create, 4 rename, 8 delete, 16 undelete, 64 item count, 128 item list, 256 category
 * of an item, 512 category info, 1024 deleted items, 2048 search, 4096 sub categories, 8192 move
 * items, 16384 move a category, 65536 change the description.
 */
public class OZRepositoryRequestCategory extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestCategory");

	private String cID;
	private String[] cIDs;
	private String[] cNames;
	private String[] pcIDs;
	private String cComment;
	private String newCName;
	private boolean[] destroys;
	private boolean recursive;
	private String iID;
	private String[] iIDs;
	private String target_cID;
	private String checkOutUser;
	private String startDate;
	private String endDate;
	private int options;
	private String searchText;
	private String fileFilter;
	private String desc;

	public OZRepositoryRequestCategory() {
		this.setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestCategory");
	}

	public void setcID(String cID) { this.cID = cID; }
	public void setcIDs(String[] cIDs) { this.cIDs = cIDs; }
	public void setcNames(String[] cNames) { this.cNames = cNames; }
	public void setpcIDs(String[] pcIDs) { this.pcIDs = pcIDs; }
	public void setcComment(String cComment) { this.cComment = cComment; }
	public void setNewCName(String newCName) { this.newCName = newCName; }
	public void setDestroys(boolean[] destroys) { this.destroys = destroys; }
	public void setRecursive(boolean recursive) { this.recursive = recursive; }
	public void setiID(String iID) { this.iID = iID; }
	public void setiIDs(String[] iIDs) { this.iIDs = iIDs; }
	public void setTarget_cID(String target_cID) { this.target_cID = target_cID; }
	public void setCheckOutUser(String checkOutUser) { this.checkOutUser = checkOutUser; }
	public void setStartDate(String startDate) { this.startDate = startDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	public void setOptions(int options) { this.options = options; }
	public void setSearchText(String searchText) { this.searchText = searchText; }
	public void setFileFilter(String fileFilter) { this.fileFilter = fileFilter; }
	public void setDesc(String desc) { this.desc = desc; }

	/**
	 * Reads the environment, the function type, then only that type's fields, in the order write()
	 * sends them. An unknown type reads nothing more, so its fields stay null. serviceParameter
	 * records counts rather than whole arrays.
	 */
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			this.setType(in.readInt());
			switch (this.type) {
				case 2:
					cNames = readStrings(in);
					pcIDs = readStrings(in);
					cComment = in.readString();
					// readStrings never returns null, so taking the length here is always
					// possible.
					serviceParameter.append("cNames=" + cNames.length + ", comment=" + cComment);
					break;
				case 4:
					cID = in.readString();
					newCName = in.readString();
					cComment = in.readString();
					serviceParameter.append("cID=" + cID + ", newName=" + newCName);
					break;
				case 8:
					cIDs = readStrings(in);
					// The flag count is read on its own and need not match cIDs.length. A negative
					// count ends read() with NegativeArraySizeException, not IOException.
					destroys = new boolean[in.readInt()];
					for (int i = 0; i < destroys.length; i++) destroys[i] = in.readBoolean();
					cComment = in.readString();
					serviceParameter.append("cIDs=" + cIDs.length + ", comment=" + cComment);
					break;
				case 16:
					cIDs = readStrings(in);
					cComment = in.readString();
					serviceParameter.append("cIDs=" + cIDs.length + ", comment=" + cComment);
					break;
				case 64:
				case 128:
				case 512:
				case 1024:
					cID = in.readString();
					serviceParameter.append("cID=" + cID);
					break;
				case 256:
					iID = in.readString();
					serviceParameter.append("iID=" + iID);
					break;
				case 2048:
					cID = in.readString();
					checkOutUser = in.readString();
					startDate = in.readString();
					endDate = in.readString();
					options = in.readInt();
					searchText = in.readString();
					fileFilter = in.readString();
					serviceParameter.append("cID=" + cID + ", options=" + options + ", filter=" + fileFilter);
					break;
				case 4096:
					cID = in.readString();
					recursive = in.readBoolean();
					serviceParameter.append("cID=" + cID + ", isRecursive=" + recursive);
					break;
				case 8192:
					iIDs = readStrings(in);
					target_cID = in.readString();
					serviceParameter.append("iIDs=" + iIDs.length + ", target_cID=" + target_cID);
					break;
				case 16384:
					cID = in.readString();
					target_cID = in.readString();
					serviceParameter.append("cID=" + cID + ", target_cID=" + target_cID);
					break;
				case 65536:
					cID = in.readString();
					desc = in.readString();
					serviceParameter.append("cID=" + cID + ", desc=" + desc);
					break;
				default:
					break;
			}
		} catch (IOException e) {
			// The exception is logged and then rethrown unchanged, so the caller still sees the
			// read failure.
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * Mirror of read(): class name, environment, type, then the per-type fields.
	 */
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(this.getType());
			switch (this.type) {
				case 2:
					writeStrings(out, cNames);
					writeStrings(out, pcIDs);
					out.writeString(cComment);
					break;
				case 4:
					out.writeString(cID);
					out.writeString(newCName);
					out.writeString(cComment);
					break;
				case 8:
					writeStrings(out, cIDs);
					// Without destroys, one false flag is sent per cID, so the reader gets
					// matching counts. For example, 3 cIDs and no destroys give a count of 3
					// followed by three false values.
					boolean[] flags = destroys == null ? new boolean[cIDs == null ? 0 : cIDs.length] : destroys;
					out.writeInt(flags.length);
					for (int i = 0; i < flags.length; i++) out.writeBoolean(flags[i]);
					out.writeString(cComment);
					break;
				case 16:
					writeStrings(out, cIDs);
					out.writeString(cComment);
					break;
				case 64:
				case 128:
				case 512:
				case 1024:
					out.writeString(cID);
					break;
				case 256:
					out.writeString(iID);
					break;
				case 2048:
					out.writeString(cID);
					out.writeString(checkOutUser);
					out.writeString(startDate);
					out.writeString(endDate);
					out.writeInt(options);
					out.writeString(searchText);
					out.writeString(fileFilter);
					break;
				case 4096:
					out.writeString(cID);
					out.writeBoolean(recursive);
					break;
				case 8192:
					writeStrings(out, iIDs);
					out.writeString(target_cID);
					break;
				case 16384:
					out.writeString(cID);
					out.writeString(target_cID);
					break;
				case 65536:
					out.writeString(cID);
					out.writeString(desc);
					break;
				default:
					break;
			}
			// The flush comes once, after the whole message, whatever the type.
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * Runs the decoded request. Creating, renaming, deleting and moving use the adapter's variant
	 * that also records the client's IP when the adapter sets access bit 0x8000, as the item
	 * request does for creating items.
	 */
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			IOZRepositoryCategory rep = adapter.getOZRepositoryCategory();
			OZRepositoryResponseCategory res = new OZRepositoryResponseCategory();
			cat.debug("Function Type [" + getType() + "]");
			res.setType(this.getType());
			this.translateEnv(res.getEnvironment());
			// The access bits are read once for all cases. Casting rep to CategoryAdapter is done
			// only when bit 0x8000 is set.
			boolean withClientIP = (rep.getAccessTypeCategory() & 0x8000) == 0x8000;
			int n;
			int[] errorCode;
			String[] errorMsg;

			switch (this.getType()) {
				case 2:
					// There is one error slot per requested name. Both arrays are handed to the
					// adapter and then returned in the response.
					n = cNames.length;
					errorCode = new int[n];
					errorMsg = new String[n];
					if (withClientIP)
						res.setcIDs(((CategoryAdapter) rep).createCategory(sID, cNames, pcIDs, cComment, errorCode, errorMsg, getClientIP()));
					else
						res.setcIDs(rep.createCategory(sID, cNames, pcIDs, cComment, errorCode, errorMsg));
					res.setErrorCode(errorCode);
					res.setErrorMsg(errorMsg);
					break;
				case 4:
					if (withClientIP)
						res.setcID(((CategoryAdapter) rep).modifyCategoryName(sID, cID, newCName, cComment, getClientIP()));
					else
						res.setcID(rep.modifyCategoryName(sID, cID, newCName, cComment));
					break;
				case 8:
					// There is one error slot per category ID, as in create.
					n = cIDs.length;
					errorCode = new int[n];
					errorMsg = new String[n];
					if (withClientIP)
						res.setSuccessables(((CategoryAdapter) rep).deleteCategory(sID, cIDs, destroys, cComment, errorCode, errorMsg, getClientIP()));
					else
						res.setSuccessables(rep.deleteCategory(sID, cIDs, destroys, cComment, errorCode, errorMsg));
					res.setErrorCode(errorCode);
					res.setErrorMsg(errorMsg);
					break;
				case 16:
					n = cIDs.length;
					errorCode = new int[n];
					errorMsg = new String[n];
					// Undelete has no client IP variant here and always uses the plain call.
					res.setSuccessables(rep.unDeleteCategory(sID, cIDs, cComment, errorCode, errorMsg));
					res.setErrorCode(errorCode);
					res.setErrorMsg(errorMsg);
					break;
				case 64:
					res.setItemCount(rep.getItemCountInCategory(sID, cID));
					break;
				case 128:
					res.setItemInfoList(new OZItemInfoListImpl(rep.getItemListInCategory(sID, cID)));
					break;
				case 256:
					res.setcID(rep.getCategoryIdOfItem(sID, iID));
					break;
				case 512:
					res.setCategoryInfo(new OZCategoryInfoImpl(rep.getCategoryInfo(sID, cID)));
					break;
				case 1024:
					res.setItemInfoList(new OZItemInfoListImpl(rep.getDeletedItemListInCategory(sID, cID)));
					break;
				case 2048:
					// fileFilter matches item names, searchText descriptions and comments
					res.setSearchResults(adapter.searchItem(sID, env.getUser(), cID, checkOutUser, startDate, endDate, options, fileFilter, searchText));
					break;
				case 4096:
					res.setCategoryInfoList(new OZCategoryInfoListImpl(rep.getCategoryListInCategory(sID, cID, recursive)));
					break;
				case 8192:
					if (withClientIP)
						res.setSuccessable(((CategoryAdapter) rep).transferItem(sID, iIDs, target_cID, getClientIP()));
					else
						res.setSuccessable(rep.transferItem(sID, iIDs, target_cID));
					break;
				case 16384:
					if (withClientIP)
						res.setSuccessable(((CategoryAdapter) rep).transferCategory(sID, cID, target_cID, getClientIP()));
					else
						res.setSuccessable(rep.transferCategory(sID, cID, target_cID));
					break;
				case 65536:
					// Changing the description has no plain form; without bit 0x10000 the adapter
					// cannot do it.
					if ((rep.getAccessTypeCategory() & 0x10000) == 0x10000)
						res.setSuccessable(((CategoryAdapter) rep).modifyCategoryDesc(sID, cID, desc));
					else
						throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
					break;
			}
			// An unknown type still gets a response, carrying only its type and environment.
			res.write(out);
		} catch (IOException e) {
			cat.error("IOException occured during fetching", e);
			// IOException maps to the fixed code 10901000; the stack trace goes only to the log.
			throw new OZCPException(10901000, e.getMessage());
		} catch (OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			// The repository's own error code is kept for the client.
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ServerException e) {
			cat.error("ServerException occured during fetching", e);
			throw new OZCPException(e.getMessage());
		}
	}

	/**
	 * A null array is written as count 0, so it reads back as an empty array, not null.
	 */
	private static void writeStrings(OZDataOutputStream out, String[] values) throws IOException {
		int n = values == null ? 0 : values.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) out.writeString(values[i]);
	}

	private static String[] readStrings(OZDataInputStream in) throws IOException {
		// A negative count is refused as IOException. A count of 0 gives an empty array, never
		// null, so callers use .length unchecked.
		int n = in.readInt();
		if (n < 0) throw new IOException("Invalid element count: " + n);
		String[] values = new String[n];
		for (int i = 0; i < n; i++) values[i] = in.readString();
		return values;
	}
}
