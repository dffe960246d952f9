/*
 * Carries the server's reply to a repository archive request. For a zip upload it holds only a
 * success flag; for the category, item, item-by-datetime and group-user distribution types it
 * holds an item stream. write sends the class name, environment, type and then that payload, and
 * read takes back the environment, type and payload in the same order. The type decides which
 * payload is present, so both switches must list the same types.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryArchive;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseArchive extends OZCPResponseAbstract {

	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseArchive");

	/**
	 * Kept in this class instead of the base class, and used by both switches to choose the
	 * payload.
	 */
	private int type;
	/**
	 * Filled by read from StreamUtil.readItem for distribution types and passed to
	 * StreamUtil.writeItem by write; this class does not close it.
	 */
	private InputStream itemStream;
	private boolean successable;

	public OZRepositoryResponseArchive() {
		super();

		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseArchive");
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public void setItemStream(InputStream itemStream) {
		this.itemStream = itemStream;
	}

	public InputStream getItemStream() {
		return itemStream;
	}

	public void setSuccessable(boolean successable) {
		this.successable = successable;
	}

	public boolean isSuccessable() {
		return successable;
	}

	/**
	 * Any type not listed leaves both successable and itemStream unchanged, as write sends no
	 * payload for it either.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case IOZRepositoryArchive.ACCESS_UPLOAD_ZIP_ITEM:
				successable = in.readBoolean();
				break;
			case IOZRepositoryArchive.ACCESS_DISTRIBUTE_CATEGORY:
			case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS:
            case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME:
                itemStream = StreamUtil.readItem(in);
                break;

            // Group-user distribution uses the same item encoding as the other distribution types,
            // only in its own case.
            case IOZRepositoryArchive.ACCESS_DISTRIBUTE_GROUP_USER:
                itemStream = StreamUtil.readItem(in);
                break;
			}

		} catch (IOException ioe) {
			logger.error("Error occured during reading Message via network", ioe);
			throw ioe;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {

		try {
			// The class name comes first on the wire; read begins at the environment.
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
			case IOZRepositoryArchive.ACCESS_UPLOAD_ZIP_ITEM:
				out.writeBoolean(successable);
				break;
			case IOZRepositoryArchive.ACCESS_DISTRIBUTE_CATEGORY:
			case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS:
            case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME:
                StreamUtil.writeItem(out, getItemStream());
                break;
            case IOZRepositoryArchive.ACCESS_DISTRIBUTE_GROUP_USER:
				StreamUtil.writeItem(out, getItemStream());
				break;
			}

			// Flushing sends the whole response, including a possibly large item stream, before
			// the method returns.
			out.flush();
		} catch (IOException ioe) {
			logger.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}
}
