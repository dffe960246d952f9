/*
 * Carries a scheduler reply whose only typed body, for SET_USDM, is a data module that serializes
 * itself. write sends the class name, environment and type, then delegates the body to the module;
 * read mirrors this from the environment onward, building the module through the factory before
 * letting it decode itself. Other types carry just the header.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseScheduler extends OZCPResponseAbstract
		implements
			OZFrameworkConst {

	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".FrameworkResponseScheduler");

	private IDataModule dataModule;

	protected int type;

	public FrameworkResponseScheduler() {
		this.setClassName("oz.framework.cp.message.FrameworkResponseScheduler");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			this.setType(in.readInt());
			switch (type) {
				case SET_USDM :
					// A new module is created on each read and then fills itself from the stream.
					dataModule = IDataModuleFactory
							.GetInstance(1);
					dataModule.Read(in);
					break;
			}
		} catch (IOException ex) {
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(getType());
			switch (type) {
				case SET_USDM :
					// Needs setDataModule to have been called first for this type.
					dataModule.Write(out);
					break;
			}
			out.flush();
		} catch (IOException ex) {
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}

	public IDataModule getDataModule() {
		return dataModule;
	}

	public void setDataModule(IDataModule dataModule) {
		this.dataModule = dataModule;
	}

}
