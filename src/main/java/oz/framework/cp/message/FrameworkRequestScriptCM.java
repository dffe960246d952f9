/*
 * Defines the network format of script-check requests. read and write mirror each other after the
 * environment and type. Both SCRIPT_CHECK_RCOMP and SCRIPT_CHECK_CALFIELD carry a component name,
 * its script and a count-prefixed DB field list. SCRIPT_CHECK_RCOMP adds a count-prefixed list of
 * name and script pairs, which fetchMessage compiles before the main script.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestScriptCM extends OZCPRequestAbstract implements OZFrameworkConst {
    
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestScriptCM");
    
	protected String[] dbFieldList;
	protected String compName;
	protected String scriptcode;
	/**
	 * compNames and scriptcodes are parallel arrays: entry j of one belongs with entry j of the
	 * other.
	 */
	protected String[] compNames;
	protected String[] scriptcodes;
	
	public FrameworkRequestScriptCM() {
		super();
	
		setClassName("oz.framework.cp.message.FrameworkRequestScript");
	}
	
	public String[] getDBFieldList() {
		return dbFieldList;
	}

	public void setDBFieldList(String[] strings) {
		dbFieldList = strings;
	}

	public String getCompName() {
		return compName;
	}

	public void setCompName(String string) {
		compName = string;
	}

	public String getScriptCode() {
		return scriptcode;
	}

	public void setScriptCode(String string) {
		scriptcode = string;
	}

	public String[] getCompNames() {
		return compNames;
	}

	public void setCompNames(String[] strings) {
		compNames = strings;
	}

	public String[] getScriptCodes() {
		return scriptcodes;
	}

	public void setScriptCodes(String[] strings) {
		scriptcodes = strings;
	}
		
	/**
	 * parameterFlag is neither read nor written, so it keeps whatever was set on this object, "#"
	 * by default, and is passed to every compile call.
	 */
	protected String parameterFlag = "#";

	public void setParameterFlag(String str){
		this.parameterFlag = str;
	}
	public String getParameterFlag(){
		return this.parameterFlag;
	}
	
	@Override
	public void read(OZDataInputStream i) throws IOException {
		try {
			env.read(i);
			setType(i.readInt());
	
			int leapCount = 0;
			switch (type) {
				case SCRIPT_CHECK_RCOMP :
					compName = i.readString();
					scriptcode = i.readString();
					
					// A count of 0 gives an empty field list; a count of 2 is followed by two
					// strings.
					leapCount = i.readInt();
					dbFieldList = new String[leapCount];
					for (int j = 0; j < leapCount; j++)
						dbFieldList[j] = i.readString();
					
					leapCount = i.readInt();
					compNames = new String[leapCount];
					scriptcodes = new String[leapCount];
					// The pairs are interleaved on the wire as name, code, name, code, so both
					// arrays end up with the same length.
					for (int j = 0; j < leapCount; j++){
						compNames[j] = i.readString();
						scriptcodes[j] = i.readString();	
					}
					break;
				case SCRIPT_CHECK_CALFIELD :
					compName = i.readString();
					scriptcode = i.readString();
					
					leapCount = i.readInt();
					dbFieldList = new String[leapCount];
					for (int j = 0; j < leapCount; j++)
						dbFieldList[j] = i.readString();
					
					break;
			}		
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;			
		}
 	}

	@Override
	public void write(OZDataOutputStream o) throws IOException {
		try {
			
			o.writeString(getClassName());
			
			env.write(o);
			
			o.writeInt(getType());
			
			switch (type) {
				case SCRIPT_CHECK_RCOMP :
					o.writeString(compName);
					o.writeString(scriptcode);
					
					// The arrays must be non-null here; scriptcodes is indexed by
					// compNames.length, so it must be at least as long.
					o.writeInt(dbFieldList.length);
					for (int i = 0; i < dbFieldList.length; i++)
						o.writeString(dbFieldList[i]);
					o.writeInt(compNames.length);
					for (int i = 0; i < compNames.length; i++){
						o.writeString(compNames[i]);
						o.writeString(scriptcodes[i]);
					}
					break;
				case SCRIPT_CHECK_CALFIELD :
					o.writeString(compName);
					o.writeString(scriptcode);
					
					o.writeInt(dbFieldList.length);
					for (int i = 0; i < dbFieldList.length; i++)
						o.writeString(dbFieldList[i]);
					break;
			}

			o.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
