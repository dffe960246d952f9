/*
 * Collects the key/value properties of a report task into per-section property sets, where a
 * section is "" for top-level keys or the "childN" prefix of child keys. Values of ozadoc.args
 * keys go into exportArgs instead, from which getReports builds one ReportEntry per export format
 * and strips the save path and name keys. An external program registered per section is run by
 * runExternalProgram, and its output fills parameterMaps, which resolveArgument and applyExport
 * consult before falling back to expandDateTokens, so the program must run before those calls for
 * its values to be seen.
 */
package oz.scheduler.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.AppenderLoader;
import oz.util.SortProperties;

public class ReportConfig extends TaskInfo 
{
	
	/**
	 * Section name to its SortProperties; sectionNames keeps the sections in the order each was
	 * first stored.
	 */
	private Hashtable sectionProperties = new Hashtable();
	private Vector sectionNames = new Vector();

	private StringBuffer dirPaths = new StringBuffer();
	private StringBuffer fileNames = new StringBuffer();
	/**
	 * Section prefix ("" or "childN") to the external program command registered for it.
	 */
	private HashMap externalProgramNames=new HashMap();

	private String name="";
	private String separator="/";
	
	@Override
	public String getName(){
		return name;
	}
	@Override
	public void setName(String name){
		this.name=name;
	}
	@Override
	public String getSeparator(){
		return separator;
	}
	@Override
	public void setSeparator(String separator){
		this.separator=separator;
	}	
	
	public ReportConfig()
	{
		super.setMode(6);
	}
	public void setProperty(String key, String value) throws SchedulerException
	{
		if("export.filename".equals(key))
			throw new SchedulerException("Does not support export.filename");
			
		// A null value is stored as an empty string.
		if (value==null) value="";
		if (key.startsWith("child"))
		{
			// Any child key containing ozadoc.path is recorded, while a top-level key must equal
			// it exactly; paths are joined with ';'.
			if (key.indexOf("ozadoc.path")!=-1)
				appendPath(value, ";");
			// The section is the text up to the first '.' after the "child" prefix:
			// "child1.ozadoc.path" gives section "child1" and name "ozadoc.path"; a child key with
			// no such period makes substring throw.
			int secondPeriodPosition = key.indexOf(".", "child".length()) ;
			
			storeProperty(key.substring(0, secondPeriodPosition), key.substring(secondPeriodPosition+1), value);
			
		}
		else
		{
			if (key.equals("ozadoc.path"))
				appendPath(value, ";");
			storeProperty("", key, value);
		}
	}
		
	/**
	 * Registers an export entry when a mail attachment flag, or the mht mail content flag, is set to true.
	 */
	public void processAttachFlag(String key, String value) 
	{
		
		
		// Only keys containing .mailattach, or .mailcontent for the mht type, with the value
		// "true" in any case go further; anything else returns at once.
		if(key.lastIndexOf(".mailattach")<0){
			if(key.lastIndexOf(".mailcontent")<0){
				return;
			}else{
				if(!"true".equalsIgnoreCase(value)){
					return;
				}				
				String section="";
				if (key.startsWith("child"))
				{
					int secondPeriodPosition = key.indexOf(".", "child".length()) ;
					section = key.substring(0, secondPeriodPosition);
					key=key.substring(secondPeriodPosition+1);
				}
				// For "child2.mht.mailcontent" the section is "child2" and the export type "mht",
				// so the entry gets types "mht" and "child2.mht"; a top-level key gives "mht" for
				// both.
				String exportType=key.substring(0, key.lastIndexOf(".mailcontent"));
				if(exportType.equals("mht")){
					ReportEntry r = new ReportEntry();
					r.setTypes(exportType, (section+(section.startsWith("child")?".":"")+exportType));			
				}	
			}
			return;
		}
		if(!"true".equalsIgnoreCase(value)){
			return;
		}				
		String section="";
		if (key.startsWith("child"))
		{
			int secondPeriodPosition = key.indexOf(".", "child".length()) ;
			section = key.substring(0, secondPeriodPosition);
			key=key.substring(secondPeriodPosition+1);
		}
		// Here any type is accepted: "pdf.mailattach" gives export type "pdf" and types "pdf" and
		// "pdf".
		String exportType=key.substring(0, key.lastIndexOf(".mailattach"));
		ReportEntry r = new ReportEntry();
		r.setTypes(exportType, (section+(section.startsWith("child")?".":"")+exportType));			
		
	}
	/**
	 * Replaces an ozadoc argument with the value reported by the external program, if there is one;
	 * otherwise expands the date tokens of the value.
	 */	
	public String resolveArgument(String section,String key, String value) throws SchedulerException{
		// Keys without .args are returned unchanged, not even passed through expandDateTokens.
		if(key.indexOf(".args")<0){
			return value;
		}
		if(parameterMaps!=null){
			// The map exists only after runExternalProgram reported parameters for this section,
			// so section must be the same "" or "childN" string used there.
			HashMap map=(HashMap)parameterMaps.get(section+".parameter");
			if(map!=null){
				int token;
				
				// With '=' in the key, the text after it names the parameter and the whole value
				// is replaced: key "ozadoc.args1=from" with "from" reported as "A" returns "A".
				if((token=key.indexOf("="))>=0){
					String oldv=key.substring(token+1);
					
					String newv=(String)map.get(oldv);
					
					if(newv==null){
						return expandDateTokens(value);
					}
					cat.debug("The [" + key + "] parameter has been changed from the " + value + " to the " + newv);					
					return newv;
				}else{
					// Otherwise the name comes from the value itself: value "from=B" with "from"
					// reported as "A" returns "from=A"; a value without '=' makes substring throw.
					token=value.indexOf("=");					
					String oldv=value.substring(0, token);
					
					String newv=(String)map.get(oldv);
					if(newv==null){
						return expandDateTokens(value);
					}
					cat.debug("The [" + key + "] parameter has been changed from the " + value + " to the " + newv);					
					return oldv+"="+newv;
				}
			}
		}
		
		return expandDateTokens(value);
	}
	/**
	 * Sets the export file name reported by the external program, if there is one;
	 * otherwise expands the date tokens of the current export name.
	 */	
	public void applyExport(String section, ReportEntry re) throws SchedulerException{
		String newSection="";
		// Reduces a child section such as "child1.pdf" to "child1" and anything else to "",
		// matching the prefixes runExternalProgram keys its maps by.
		if (section.startsWith("child"))
		{
			int secondPeriodPosition = section.indexOf(".", "child".length()) ;
			newSection = section.substring(0, secondPeriodPosition);
		}
		if(parameterMaps!=null){
			HashMap map=(HashMap)parameterMaps.get(newSection+".export");
			if(map!=null){
				Iterator keys=map.keySet().iterator();
				while(keys.hasNext()){
					String next=(String)keys.next();
					// Formats match case-insensitively; the reported name is used as given,
					// without expandDateTokens, and the first match ends the method.
					if(next.equalsIgnoreCase(re.getFormat())){
						re.setFilePath((String)map.get(next));
						re.exportName=re.fileName;
						return;
					}
				}
			}
		}
		// With no reported name, the current exportName is expanded in place, so it must already
		// be set.
		re.exportName=expandDateTokens(re.exportName);
	}
	private HashMap parameterMaps=null; 
	
	public void registerExternalProgram(String section,String line) {
		// Section here is a whole property key; only keys naming an external program register,
		// under their "childN" prefix or "". Empty commands are ignored, and a later registration
		// for the same prefix overwrites the earlier one.
		if(section.lastIndexOf("scheduler.externalprogram")<0
				&&section.lastIndexOf("external_program_command")<0){
			return;
		}
		String newSection="";
		if (section.startsWith("child"))
		{
			int secondPeriodPosition = section.indexOf(".", "child".length()) ;
			newSection = section.substring(0, secondPeriodPosition);
		}
		
		if(line==null||"".equals(line))
			return;
		if(externalProgramNames==null)
			externalProgramNames=new HashMap();
		externalProgramNames.put(newSection,line);
		cat.debug("["+newSection +"] Scheduler External Program Name is  "+line);
		return;
	}
	
	public void runExternalProgram(String section) throws SchedulerException{
		if(externalProgramNames==null)
			return;
		// Does nothing unless a non-empty command was registered for exactly this section string.
		if(externalProgramNames.get(section)==null||"".equals(externalProgramNames.get(section)))
			return;
		if(parameterMaps==null)
			parameterMaps=new HashMap();
		Process p=null;
		try {
			String command = (String)externalProgramNames.get(section);
			
			// The command is expanded before the existence check, and a command that is not an
			// existing file is retried under the external program directory.
			command = expandDateTokens(command);
			
			if(taskFileName==null){
				cat.info("Immediately attempts to excute : "+command);
			}else {
				cat.info("["+taskFileName+"] attempts to excute : "+command);
			}
			
			File f = new File(command);
			if(!f.exists()){
				command = PropertiesManager.getExternalProgramDir()+"/"+command;
			}
			BufferedReader bReader = null;
			// With useCommandArray the command is one program path with no arguments; otherwise
			// Runtime.exec(String) splits it on whitespace.
			if(AppenderLoader.useCommandArray){
				p = Runtime.getRuntime().exec(new String[]{command});
			}else{
				p = Runtime.getRuntime().exec(command);
			}
			drainErrorStream(p);
			bReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String line;
			while((line=bReader.readLine())!=null){
				cat.info(line);
				// Each output line is logged, then parsed into parameterMaps under this section.
				parseParameterLine(section,line);
			}	
			int exitVal = p.waitFor();
			// A non-zero exit throws, but values already parsed stay in parameterMaps and are
			// still used by later resolveArgument and applyExport calls.
			if(exitVal !=0){throw new SchedulerException(command + " exited with abnormal status("+exitVal+")");}
			
			
			if(taskFileName==null){
				cat.info("Immediately "+command+" : successfully excuted...");
			}else {
				cat.info("["+taskFileName+"] "+command+" : successfully excuted...");
			}
			
		
			bReader.close();
			
			
		}catch(IOException e){
			throw new SchedulerException(e.getMessage());
		}catch(InterruptedException e){
			throw new SchedulerException( e.getMessage());			
		}
	}
	/**
	 * A line is checked against each inherited token, so it can feed more than one map; a matched
	 * token with no '=' after it fails the run.
	 */
	private void parseParameterLine(String section,String line) throws SchedulerException{
		for(int i=0; i<token.length; i++)
		{
			int index1 = line.indexOf(token[i]);
			if (index1 != -1)
			{
				int index2 = line.indexOf('=', index1);
				if (index2 == -1)
					throw new SchedulerException(line+" : can't find '='");

				if (i == 0)
				{
					// token[0] and token[2] lines both store name to the expanded text after '='
					// in the section's .parameter map; a repeated name keeps the last value.
					String name = line.substring(index1 + token[i].length(), index2).trim();
					HashMap t=(HashMap)parameterMaps.get(section+".parameter") ;
					if(t==null){
						t=new HashMap();
						parameterMaps.put(section+".parameter",t);
					}			
					t.put(name,expandDateTokens(line.substring(index2+1).trim()));
				}
				else if (i == 1)
				{			
					// this token is not used here
				}
				else if (i == 2)
				{				
					String name = line.substring(index1 + token[i].length(), index2).trim();
					HashMap t=(HashMap)parameterMaps.get(section+".parameter") ;
					if(t==null){
						t=new HashMap();
						parameterMaps.put(section+".parameter",t);
					}			
					t.put(name,expandDateTokens(line.substring(index2+1).trim()));
				}
				else if (i == 3){								
					// The format is the three characters after token[3]'s length from the start of
					// the line, so the line is expected to begin with that token; the text after
					// '=' is stored raw under that format in the .export map.
					String mode = line.substring(token[i].length(), token[i].length()+3);
					HashMap t=(HashMap)parameterMaps.get(section+".export") ;
					if(t==null){
						t=new HashMap();
						parameterMaps.put(section+".export",t);
					}			
					t.put(mode, line.substring(index2+1).trim());
				}
			}
		}
	}
	
	
	private void storeProperty(String section, String name, String value)
	{
		
		// Names in this list are dropped for every section; several of them are names
		// buildDefaultProperties writes.
		if (("viewer.mode".equals(name))
		||	("applet.mode".equals(name))
		||	("viewer.useprogressbar".equals(name))
		||	("applet.useprogressbar".equals(name))
		||	("viewer.allowmultiframe".equals(name))
		||	("applet.allowmultiframe".equals(name))
		||	("export.mode".equals(name))
		||	("print.mode".equals(name))
		||	("export.confirmsave".equals(name))
		||	("information.debug".equals(name))
		||	("viewer.showerrormessage".equals(name))
		||	("applet.showerrormessage".equals(name))
		||	("viewer.printcommand".equals(name))
		||	("print.ignoreerror".equals(name))
		||	("viewer.exportcommand".equals(name))
		||	("ozadoc.schedulemode".equals(name))
		||	("repository_agent.type".equals(name))
		){
			return;
		}		
		// ozadoc.pcount and ozadoc.args names are consumed by storeOzadocArg and never reach the
		// section properties.
		if (storeOzadocArg(section, name, value)==true) 
			return;
						
		
		
		
		// A section's SortProperties is created on first use and its name appended to sectionNames
		// only then, so each section is listed once.
		SortProperties p = (SortProperties) sectionProperties.get(section);
		if (p == null)
		{
			p = new SortProperties();
			sectionProperties.put(section, p);
			sectionNames.add(section);
		}
		
		p.put(name, value);
	}
	
	
	public Vector getSectionNames()
	{
		return sectionNames;
	}
	Vector reports=null;
	
	
	public Vector getReports()
	{
		// Built once and cached; arguments added to exportArgs after the first call are not turned
		// into reports, and callers get the shared cached vector.
		if(reports==null){
			reports=new Vector();
			
			Hashtable reportsHashTable=new Hashtable();
			{
				Enumeration e=exportArgs.keys();
				while(e.hasMoreElements()){
					String key=(String)e.nextElement();
					String value=(String)exportArgs.get(key);
					
					// Keys are matched by format prefix case-insensitively; any recognised key
					// creates its format's entry even if it carries no save setting.
					if(key.toLowerCase().startsWith("csv.")
					 ||key.toLowerCase().startsWith("excel.")
					 ||key.toLowerCase().startsWith("html.") 
					 ||key.toLowerCase().startsWith("jpg.") 
					 ||key.toLowerCase().startsWith("pdf.") 
					 ||key.toLowerCase().startsWith("ppt.") 
					 ||key.toLowerCase().startsWith("svg.")
					 ||key.toLowerCase().startsWith("text.")
					 ||key.toLowerCase().startsWith("tiff.")
					 ||key.toLowerCase().startsWith("word.") 
					 ||key.toLowerCase().startsWith(("han97."))
					 ||key.toLowerCase().startsWith(("hml.")) 
					 ||key.toLowerCase().startsWith(("hdm.")) 
					 ||key.toLowerCase().startsWith(("mht.")) 
					 ||key.toLowerCase().startsWith(("gul.")) 
					 ||key.toLowerCase().startsWith(("png.")) 
					 ||key.toLowerCase().startsWith(("gif.")) 					 
					 ||key.toLowerCase().startsWith("excel.")){
						
						String outputType=key.substring(0,key.indexOf("."));
						
						
						// hml arguments are grouped under output type hwp.
						if("hml".equalsIgnoreCase(outputType)) outputType="hwp";
						
						
						ReportEntry report=null;
						if(!reportsHashTable.containsKey(outputType)){
							report=new ReportEntry();
							report.setTypes(outputType, outputType);
							
							reportsHashTable.put(outputType,report);
							}
						else {
							report=(ReportEntry)reportsHashTable.get(outputType);
						}
						
						
						// Only keys whose rest starts with SaveFilePath or SaveFileName, in any
						// case, change the entry, and they are recorded for removal below:
						// "pdf.SaveFileName"="out.pdf" sets the pdf entry's file path to
						// "out.pdf".
						if(key.toLowerCase().startsWith(key.substring(0,key.indexOf(".")).toLowerCase()+".SaveFilePath".toLowerCase())){
							
							report.setDirectory(value);
							report.addLine(key);
						}else if(key.toLowerCase().startsWith(key.substring(0,key.indexOf(".")).toLowerCase()+".SaveFileName".toLowerCase())){
							
							report.setFilePath(value);
							report.addLine(key);
						}						
					}				
				}
			}			
			
			// Entries follow Hashtable iteration order, not key order; recorded save keys are then
			// removed from exportArgs, so getExportArgs afterwards holds only the remaining
			// arguments.
			ReportEntry[] es=(ReportEntry[])reportsHashTable.values().toArray(new ReportEntry[0]);
			for(int i=0;i<es.length;i++)
			{
				reports.add(es[i]);
				for(int j=0;j<es[i].getLines().size();j++){
					exportArgs.remove(es[i].getLines().elementAt(j));
				}
			}
			
		}
		
		return reports;
	}
	Hashtable exportArgs=new Hashtable();
	
	
	private boolean storeOzadocArg(String section,String name,String value){
		// ozadoc.pcount is swallowed; an ozadoc.args value is split at its first '=', so
		// "pdf.SaveFileName=out.pdf" stores key "pdf.SaveFileName" with value "out.pdf". The
		// section is not part of the key, so equal keys from different sections overwrite each
		// other, and a value without '=' makes substring throw.
		if(name.equalsIgnoreCase("ozadoc.pcount"))
			return true;
		if(name.startsWith("ozadoc.args")){
			int token=value.indexOf("=");
			String key=value.substring(0,token);
			String v=value.substring(token+1);
			exportArgs.put(key,v);
			return true;
		}
		return false;
	}
	public Hashtable getExportArgs(){
		return exportArgs;
	}
	public Hashtable getSectionProperties()
	{
		return sectionProperties;
	}
	
	private void appendPath(String fullPath, String separator)
	{
		// Splits at the last '/' (no '/' gives dir "/" and the whole path as file name) and
		// appends to dirPaths and fileNames, with the separator only between entries.
		String fileName = fullPath;
		String dirPath = "/";
		
		int seperatorPos = fullPath.lastIndexOf("/");				
		if (seperatorPos != -1)
		{
			fileName = fullPath.substring(seperatorPos + 1);
			dirPath = fullPath.substring(0, seperatorPos + 1);
		}
		
		if (dirPaths.length() == 0)
			dirPaths.append(dirPath);
		else							
		{
			dirPaths.append(separator + dirPath);
		}
	
		if (fileNames.length() == 0)
			fileNames.append(fileName);
		else							
		{
			fileNames.append(separator + fileName);
		}
	}
	@Override
	public final String getFileNames() {
		return fileNames.toString();
	}

	@Override
	public final String getDirPaths() {
		return dirPaths.toString();
	}
	/**
	 * Builds the default viewer properties of a section.
	 * 
	 * @return default values in multiple-line properties format
	 */
	public static String buildDefaultProperties(String section) 
	{
		// A non-empty section becomes a prefix, so for "child1" the first line is
		// "child1.viewer.mode=export"; an empty section gives bare names, and each entry ends with
		// '\n'.
		String prefix = "";
		if (section.length() != 0)		
			prefix = section + ".";
			
		StringBuffer p = new StringBuffer();					
		p.append(prefix + "viewer.mode" + '=' + "export" + '\n');
		p.append(prefix + "viewer.useprogressbar" + '=' + "false" + '\n');
		p.append(prefix + "viewer.allowmultiframe" + '=' + "true" + '\n');
		p.append(prefix + "export.mode" + '=' + "silent" + '\n');
		p.append(prefix + "export.confirmsave" + '=' + "false" + '\n');
		p.append(prefix + "information.debug" + '=' + "debug" + '\n');								
		p.append(prefix + "viewer.showerrormessage" + '=' + "true" + '\n');
		p.append(prefix + "viewer.errorcommand" + '=' + "true" + '\n');
		p.append(prefix + "viewer.exportcommand" + '=' + "true" + '\n');
		p.append(prefix + "ozadoc.schedulemode" + '=' + "true" + '\n');
		p.append(prefix + "repository_agent.type=FROM_OZSERVER\n");
		
		return p.toString();
	}
	public ReportEntry selectReport()
	{
		ReportEntry rv=null;
		try{
			ReportEntry override=null;
			// getReports must have built reports first; otherwise the null vector throws, the
			// exception is caught and null is returned.
			for(int i=0;i<reports.size();i++)
			{
				ReportEntry r=(ReportEntry)reports.elementAt(i);
				if(r.included)
				{
					// The first included entry whose output type does not start with "child" wins
					// at once; otherwise the included child entry with the smallest single digit
					// at index 5 is chosen, e.g. "child1.pdf" over "child3.pdf", keeping the
					// earlier one on ties.
					if(!r.getOutputType().startsWith("child")){
						return r;
					}else{
						if( override==null){
							override=r;
						}else{
							if(Integer.parseInt(r.getOutputType().substring(5,6))<Integer.parseInt(override.getOutputType().substring(5,6))){
								override=r;
							}
						}
					}
				}
			}
			rv=override;
		}catch(Exception e){
			rv=null;
		}
		return rv;
		
	}
}
