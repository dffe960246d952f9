package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.ServerException;
import oz.util.PathUtils;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * One repository item fetched by HTTP GET (type=access_repository_item): the servlets read it from
 * the request parameters oz_id and oz_pass (the login, as on the admin login page) and item (the
 * item's path in the repository), log in through the usual session handling, and send the item's
 * bytes back as the response body.
 */
public class OZRepositoryRequestGetItem extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGetItem");

	private String itemID;

	public OZRepositoryRequestGetItem() {
		this.setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestGetItem");
	}

	public void setItemID(String itemID) { this.itemID = itemID; }
	public String getItemID() { return itemID; }

	/**
	 * Takes the login and the item path from the GET request's parameters.
	 */
	public void read(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Both login values come straight from the query parameters; the environment is not read
		// from the stream.
		env.setUser(req.getParameter("oz_id"));
		env.setPasswd(req.getParameter("oz_pass"));
		env.setClientIP(getClientIP());
		itemID = req.getParameter("item");
		// A missing item and an empty one are refused alike, before anything is logged.
		if (itemID == null || itemID.length() == 0) {
			throw new IOException("No item given; the request needs the parameter item.");
		}
		serviceParameter.append("iID=" + itemID);
	}

	public void read(OZDataInputStream in) throws IOException {
		env.read(in);
		this.setType(in.readInt());
		// This mirrors write() after the class name, which the caller reads to pick this class.
		itemID = in.readString();
		serviceParameter.append("iID=" + itemID);
	}

	public void write(OZDataOutputStream out) throws IOException {
		out.writeString(this.getClassName());
		env.write(out);
		out.writeInt(this.getType());
		out.writeString(itemID);
		out.flush();
	}

	/**
	 * Sends the item as an attachment named after it; the bytes go out unchanged.
	 */
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws OZCPException {
		InputStream is = null;
		try {
			is = OZRepositoryAdapterFactory.getInstance().getItem(sID, itemID, env.getViewerType());
			// Both headers are set before the first body byte is written, since the response
			// commits with the body.
			res.setContentType("application/octet-stream");
			res.setHeader("Content-Disposition", "attachment; filename=\"" + PathUtils.getFileName(itemID) + "\"");
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 only at the end; a zero-byte read writes nothing and keeps looping.
			while ((count = is.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} catch (IOException e) {
			cat.error("IOException occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ServerException e) {
			cat.error("ServerException occured during fetching", e);
			throw new OZCPException(e.getMessage());
		} finally {
			// The stream is closed even when copying fails. A close error is dropped so it cannot
			// replace the first exception.
			if (is != null) {
				try { is.close(); } catch (IOException ignore) { }
			}
		}
	}
}
