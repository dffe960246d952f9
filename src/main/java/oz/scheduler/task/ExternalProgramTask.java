/*
 * Runs an external program registered for a prefix and logs each line of its standard output. Each
 * line is parsed into per-prefix parameter and export maps. resolveParameter then uses those maps
 * to replace argument values. setExternalProgram fills programNames from property keys, execute
 * reads it, and both execute and resolveParameter share parameterMaps, so substitutions appear
 * only after execute has run for that prefix. configure separately records owner and job names and
 * queues a ReportEntry.
 */
package oz.scheduler.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.RuntimeOptions;

public class ExternalProgramTask extends TaskInfo{
	private String ownerName = null; 
	private String jobName = null;  

	@Override
	public final String getJobName() {
		return this.jobName;
	}

	@Override
	public final String getOwnerName() {
		return this.ownerName;
	}

	private Vector programs = new Vector();

	public void addProgram(ExternalCommand programInfo) {
		this.programs.add(programInfo);
	}

	public Vector getPrograms() {
		return this.programs;
	}

	private Vector commands = new Vector();

	/**
	 * Each call overwrites the owner and job names and appends one more ReportEntry, typed "ozu",
	 * whose file path is the given parameter.
	 */
	public void configure(String ownerName, String jobName, String parameter) {
		this.ownerName = ownerName;
		this.jobName = jobName;

		ReportEntry r = new ReportEntry();
		r.setTypes("ozu", "ozu");
    	r.setFilePath(parameter);
        commands.add(r);
	}

	public Vector getCommands() {
		return this.commands;
	}
	
	private Vector arguments;
	public ExternalProgramTask(){
		this.arguments = new Vector();
		setMode(2);
	}
	
	public void addArgument(String argument) {
		this.arguments.add(argument);
	}
	
	public Vector getArguments() {
		return this.arguments;
	}

	/**
	 * Keys are prefix + ".parameter" or prefix + ".export", and each value is a HashMap. It stays
	 * null until the first execute that finds a registered program.
	 */
	private HashMap parameterMaps = null;

	
	/**
	 * Names without ".args" pass through unchanged. If the name holds "=", the text after it is
	 * the lookup key and the bare placeholder is returned. Otherwise the key is the value's text
	 * before "=", so the value must contain "=". For example, value "mode=fast" with the map entry
	 * mode -> slow returns "mode=slow".
	 */
	public String resolveParameter(String prefix, String name, String value)
			throws SchedulerException {
		
		if (name.indexOf(".args") < 0)
            return value;
		if (parameterMaps != null) {
			HashMap parameterMap = (HashMap) parameterMaps.get(prefix
					+ ".parameter");
			
			if (parameterMap != null) {	
				int splitIndex = name.indexOf("=");
				if (splitIndex >= 0) {
					String realName = name.substring(splitIndex + 1);
					String placeHolder = (String) parameterMap.get(realName);
					
					if (placeHolder == null) {
						return expandDateTokens(value);
					}
			
					cat.debug("The [" + name
							+ "] parameter has been changed from the " + value + " to the "
							+ placeHolder);
			
					return placeHolder;
				} else {
					String realName = value
							.substring(0, value.indexOf("="));
					String placeHolder = (String) parameterMap.get(realName);

					if (placeHolder == null) {
						return expandDateTokens(value);
					}

					cat.debug("The [" + name
							+ "] parameter has been changed from the " + value + " to the "
							+ placeHolder);

					return realName + "=" + placeHolder;
				}
			}
		}
		
		// Reached when execute has not yet created the maps or nothing was parsed for this prefix;
		// only date tokens are expanded.
		return expandDateTokens(value);
	}

	/**
	 * Every token found in the line is handled, and each requires an '=' somewhere after it.
	 * Tokens 0 and 2 store the trimmed text between the token and '=' as the key, with the
	 * date-expanded remainder as value. A repeated key overwrites the earlier one. Token 1 is only
	 * checked for '='. parameterMaps must be non-null, which execute ensures.
	 */
	private void parseOutputLine(String prefix, String line)
			throws SchedulerException {
		for (int i = 0; i < token.length; i++) {
		
			int index = line.indexOf(token[i]);
			
			if (index != -1) {
				int periodIndex = line.indexOf('=', index);
				
				if (periodIndex == -1) {
					throw new SchedulerException(line
							+ " : can't find '='");
				}

				String name;
				HashMap parameterMap;
				
				if (i == 0) {					
					name = line.substring(index + token[i].length(),
							periodIndex).trim();
					parameterMap = (HashMap) parameterMaps.get(prefix
							+ ".parameter");

					if (parameterMap == null) {
						parameterMap = new HashMap();
						parameterMaps.put(prefix + ".parameter", parameterMap);
					}

					parameterMap.put(name, expandDateTokens(line
							.substring(periodIndex + 1).trim()));
				} else if (i == 1 ) {
					// this token is recognized but nothing is recorded for it
				} else if (i == 2) {
					name = line.substring(index + token[i].length(),
							periodIndex).trim();
					parameterMap = (HashMap) parameterMaps.get(prefix
							+ ".parameter");

					if (parameterMap == null) {
						parameterMap = new HashMap();
						parameterMaps.put(prefix + ".parameter", parameterMap);
					}

					parameterMap.put(name, expandDateTokens(line
							.substring(periodIndex + 1).trim()));

				} else if (i == 3){
					// The three-character code is cut at a fixed offset from the line start, not
					// from index. The token is therefore expected to begin the line, and the line
					// must extend at least three characters past it.
					String exportCode = line.substring(token[i].length(),
							token[i].length() + 3);

					HashMap exportMap = (HashMap) parameterMaps.get(prefix
							+ ".export");

					if (exportMap == null) {
						exportMap = new HashMap();
						parameterMaps.put(prefix + ".export", exportMap);
					}
					exportMap.put(exportCode, line
							.substring(periodIndex + 1).trim());
				}
			}
		}
	}
	/**
	 * Maps prefix ("" for the top-level program) to the raw program name.
	 */
	private HashMap programNames = new HashMap();

	
	/**
	 * Returns silently when no non-empty program is registered for the prefix.
	 */
	public void execute(String prefix) throws SchedulerException {
		if (programNames == null)
			return;
		if (programNames.get(prefix) == null || "".equals(programNames.get(prefix)))
			return;
		if (parameterMaps == null)
			parameterMaps = new HashMap();

		String programName = null;
		try {
			programName = expandDateTokens((String) programNames.get(prefix));
			if (taskFileName == null)
				cat.info("Immediately attempts to excute : " + programName);
			else
				cat.info("[" + taskFileName
						+ "] attempts to excute : " + programName);

			// A name that is not an existing path is taken as relative to the configured external
			// program directory.
			File f = new File(programName);
			if (!f.exists())
				programName = PropertiesManager.getExternalProgramDir() + "/"
						+ programName;

			BufferedReader br = null;
			Process p = null;

			if(RuntimeOptions.execAsArray)
				p = Runtime.getRuntime().exec(new String[] { programName });
			else
				p = Runtime.getRuntime().exec(programName);

			drainErrorStream(p);

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;
			// Output is read to the end before waitFor so the child cannot block on a full pipe;
			// standard error is logged on a separate thread.
			while ((line = br.readLine()) != null) {
				cat.info(line);
				parseOutputLine(prefix, line);
			}

			// A non-zero exit becomes a SchedulerException after all output has been parsed, so
			// parameters read up to that point stay in the maps.
			int exitValue = p.waitFor();
			if (exitValue != 0)
				throw new SchedulerException(programName
						+ " exited with abnormal status(" + exitValue + ")");
			else if (taskFileName == null)
				cat.info("Immediately " + programName + " : successfully excuted...");
			else
				cat.info("[" + taskFileName + "] " + programName
						+ " : successfully excuted...");
			br.close();
		} catch (IOException ex) {
			throw new SchedulerException(ex.getMessage());
		} catch (InterruptedException ex) {
			throw new SchedulerException(ex.getMessage());
		}
	}
	
	/**
	 * Only keys containing either marker count. Keys starting with "child" use the text up to the
	 * first '.' after "child" as prefix, so "child2.scheduler.externalprogram" gives "child2".
	 * Empty values are ignored, and later values for the same prefix replace earlier ones.
	 */
	public void setExternalProgram(String key, String value) {
		if (key.lastIndexOf("scheduler.externalprogram") < 0
				&& key.lastIndexOf("external_program_command") < 0)
			return;

		String prefix = "";

		if (key.startsWith("child"))
			prefix = key.substring(0, key.indexOf(".", "child".length()));

		if (value == null || "".equals(value))
			return;

		if (programNames == null)
			programNames = new HashMap();

		programNames.put(prefix, value);

		cat.debug("[" + prefix
				+ "] Scheduler External Program Name is  " + value);
	}
	private String description2 =""; 
	@Override
	public String getDescription2() {
		return this.description2;
	}
	
	@Override
	public void setDescription2(String value){
		this.description2 = value;
	}
	
	/**
	 * Defaults to "/" until setSeparator replaces it.
	 */
	private String separator="/";
	@Override
	public String getSeparator(){
		return separator;
	}
	
	@Override
	public void setSeparator(String sep){
		this.separator = sep;
	}
	
    }
