/*
 * Carries the result of a group admin check: after the shared envelope comes an int type code,
 * followed by one boolean only when the code is 116. read and write handle these fields in the
 * same order, with write also putting the class name in front of the envelope.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Group admin response pack
 * 
 */
public class OZRepositoryResponseGroupAdmin extends OZCPResponseAbstract
		implements OZRepositoryConst {
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".OZRepositoryResponseGroupAdmin");
	private int type;
	private boolean checkAdmin;

	public OZRepositoryResponseGroupAdmin() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseGroupAdmin");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getCheckAdmin() {
		return checkAdmin;
	}

	public void setCheckAdmin(boolean checkAdmin) {
		this.checkAdmin = checkAdmin;
	}

	/**
	 * Read CP data from the stream.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);

			// Stored before the switch, which tests the field; other codes read no flag, leaving
			// checkAdmin false on a fresh object.
			this.setType(in.readInt());
			switch (type) {
			case 116:
				// For example the stream type 116 then true sets checkAdmin to true, while type
				// 117 alone stops after the int.
				this.setCheckAdmin(in.readBoolean());
				break;
			}

		} catch (IOException ioe) {
			logger.error("Error occured during reading Message via network", ioe);
			throw ioe;
		}
	}

	/**
	 * Write CP data to the stream.
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// read starts at the envelope, so the reader must have consumed this name before
			// calling read.
			out.writeString(getClassName());

			env.write(out);

			out.writeInt(this.getType());
			switch (type) {
			case 116:
				out.writeBoolean(getCheckAdmin());
				break;
			}
			out.flush();
		} catch (IOException ioe) {
			logger.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}
}
