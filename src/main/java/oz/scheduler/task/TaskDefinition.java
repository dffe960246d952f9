/*
 * Holds one scheduled task's configuration. On execute, it builds run-time copies of the command,
 * the input and output parameters and the report export names by passing each through
 * expandDateTokens. When an executable is set, that program is run, and each line of its standard
 * output is logged and scanned by parseOutputLine for the four markers in token. Those markers
 * overwrite a resolved input or output value, the command, or the export name of report entries of
 * a given format. After the program ends, a resolved value still starting with its marker makes
 * the run fail. getInputs, getOutputs and getFilePath then serve the resolved values to callers.
 */
package oz.scheduler.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Parameter;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.AppenderLoader;
import oz.util.SortProperties;

/**
 * Task with a command, input/output parameters and report entries, which an
 * optional external program can rewrite through its output.
 */

public class TaskDefinition extends TaskInfo {

	private String reportFileName;
	private String category;
	private String label;
	private String workDir;
	private String baseDir;
	private String outputPath;
	private Vector inputs;
	/**
	 * Per-run copies of inputs, rebuilt by each execute and then overwritten by program output;
	 * inputs itself keeps the configured values.
	 */
	private Vector resolvedInputs;
	private Vector outputs;
	private Vector resolvedOutputs;
	private String command;
	/**
	 * Set equal to command by setCommand, then replaced by the expanded command in execute and by
	 * the backslash-to-slash conversion in getFilePath.
	 */
	private String resolvedCommand;
	private boolean useScheduledData;
	private String originalCommand;
	private String prefix = "";
	private String separator = "/";

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public void setPrefix(String p) {
		prefix = p;
	}

	@Override
	public String getSeparator() {
		return separator;
	}

	@Override
	public void setSeparator(String s) {
		separator = s;
	}

	private StringBuffer buffer = new StringBuffer();
	private String[] arguments;
	private Vector entries;

	public final String[] getArguments() {
		return arguments;
	}

	public final void setArguments(String[] args) {
		arguments = args;
	}

	public final Vector getEntries() {
		return entries;
	}

	public final void setEntries(Vector e) {
		entries = e;
	}
	
	protected OutputBuffer printopt = null;
	
	public OutputBuffer getPrintOption() { return printopt; }
	public void setPrintOption(OutputBuffer printopt) {
		this.printopt = printopt;
	}
	
	private Vector extraArgs = null;
	
	public void addExtraArg(String arg) {
		extraArgs.add(arg);
	}
	
	public String[] getExtraArgs() {
		// Returns a new empty array rather than null when no argument was added.
		if ((extraArgs == null) || (extraArgs.size() == 0) )
				return (new String[]{});
		else {
			String[] ret = new String[extraArgs.size()];
			extraArgs.copyInto(ret);
			return ret;
		}
	}

	public Hashtable properties = null;

	public void putProperty(String key, String value) {
		// Hashtable throws NullPointerException on a null key or value.
		properties.put(key, value);
	}

	public Hashtable getProperties() {
		return properties;
	}

	/**
	 * initializes an instance.
	 */
	public TaskDefinition() {
		inputs = new Vector();
		resolvedInputs = new Vector();
		outputs = new Vector();
		resolvedOutputs = new Vector();
		extraArgs = new Vector();
		properties = new Hashtable();
		// Mode 0 lets execute resolve report entry names; in execute only mode 3 skips them.
		setMode(0);
	}

	private String executable;

	/**
	 * executes the task defined by this instance.
	 */
	public void execute() throws SchedulerException {

		resolvedCommand = expandDateTokens(command);

		// In every mode but 3 the entries vector must be set, since each ReportEntry gets its
		// export name from its file name here.
		if (getMode() != 3) {
			ReportEntry entry = null;
			for (int idx = 0; idx < entries.size(); idx++) {
				entry = (ReportEntry) entries.elementAt(idx);
				entry.exportName = expandDateTokens(entry.fileName);
			}
		}

		// Cleared first so a repeated execute does not append to the previous run's values.
		resolvedInputs.removeAllElements();
		resolvedOutputs.removeAllElements();

		Parameter newParam = null;
		Parameter oldParam = null;

		int numParams = inputs.size();
		for (int i = 0; i < numParams; i++) {
			// A fresh Parameter per value leaves the configured inputs untouched, so the next run
			// expands them again from scratch.
			newParam = new Parameter();
			oldParam = (Parameter) inputs.elementAt(i);
			newParam.name = oldParam.name;
			newParam.value = expandDateTokens(oldParam.value);

			resolvedInputs.addElement(newParam);
		}

		newParam = null;
		oldParam = null;

		numParams = outputs.size();
		for (int i = 0; i < numParams; i++) {
			newParam = new Parameter();
			oldParam = (Parameter) outputs.elementAt(i);
			newParam.name = oldParam.name;
			newParam.value = expandDateTokens(oldParam.value);

			resolvedOutputs.addElement(newParam);
		}

		try {

			if (executable != null && !executable.equals("")) {
				cat.info("[" + taskFileName + "] attempts to excute : "
						+ executable);
				String program = executable;
				File file = new File(executable);
				if (!file.exists()) {
					// A name not found as given is looked up under the external program directory;
					// the field keeps the name as configured.
					program = PropertiesManager.getExternalProgramDir() + "/" + executable;

				}

				Process process = null;
				// With execWholeCommand the whole path goes to exec as one array element, so
				// spaces stay part of the program name; otherwise exec(String) splits it on
				// whitespace into program and arguments.
				if (AppenderLoader.execWholeCommand) {
					process = Runtime.getRuntime().exec(new String[] {program});
				} else {
					process = Runtime.getRuntime().exec(program);
				}
				drainErrorStream(process);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				String line = null;
				// Each line may change resolved values through parseOutputLine; a malformed marker
				// line throws and ends the run before waitFor is reached.
				while ((line = reader.readLine()) != null) {
					cat.info(line);
					parseOutputLine(line);
				}

				int status = 0;
				status = process.waitFor();
				if (status != 0) {
					throw new SchedulerException(executable
							+ " exited with abnormal status(" + status + ")");
				}
				cat.info("[" + taskFileName + "] " + executable
						+ " : successfully excuted...");
				reader.close();
				
				// tokens still left in values were not replaced by the program output
				String _param = null;
				for (int a=0;a<resolvedInputs.size();a++) {
					Parameter p = (Parameter) resolvedInputs.elementAt(a);
					// Only the last matching value is kept for the error message.
					if (p.value.startsWith(token[0])) _param = p.value;
				}
				
				String _odi = null;
				for (int a=0;a<resolvedOutputs.size();a++) {
					Parameter p = (Parameter) resolvedOutputs.elementAt(a);
					if (p.value.startsWith(token[2])) _odi = p.value;
				}
				
				// resolvedCommand may have been replaced through setCommand from the output; if it
				// still equals the marker itself, it is reported like an unreplaced input and
				// takes precedence over any input found above.
				if ( token[1].equals(resolvedCommand) ) _param = resolvedCommand;
				
				if ( _param != null ) {
					throw new SchedulerException("[Parameter : " + _param + "] This parameter should have replaced with the output of external program."); 
				}
				if ( _odi != null ) {
					throw new SchedulerException("[ODI Parameter : " + _odi + "] This parameter should have replaced with the output of external program.");
				}													
				
			}

		} catch (IOException ie) {
			// Both checked exceptions are rewrapped with only their message.
			throw new SchedulerException(ie.getMessage());
		} catch (InterruptedException ie) {
			throw new SchedulerException(ie.getMessage());
		}
		
	}

	/**
	 * Checks the line for each marker in token order, and every marker found is handled, so one
	 * line can carry several. The key runs from the end of the marker to the first '=' after it,
	 * and the value is everything after that '='. For example, with token[0] written as T, the
	 * line 'T city = Seoul' sets the resolved input named city to the expanded 'Seoul'. Every
	 * parameter with that name changes, and an unknown name changes nothing.
	 */
	private void parseOutputLine(String value) throws SchedulerException {
		int idx = -1;
		int eidx = -1;
		for (int i = 0; i < token.length; i++) {
			idx = value.indexOf(token[i]);
			if (idx == -1)
				continue;
			else {
				// The '=' is searched from the marker onward, so an '=' earlier in the line is
				// ignored.
				eidx = value.indexOf('=', idx);
				if (eidx == -1) {
					throw new SchedulerException(value
							+ " : can't find '='");
				}
			}
			
			if(i==0) {
				String key = value.substring(idx + token[i].length(), eidx).trim();
				for (int k=0; k<resolvedInputs.size(); k++) {
					Parameter p = (Parameter)resolvedInputs.elementAt(k);
					if (p.name.equals(key)) {
						String _v = value.substring(eidx+1).trim();
						p.value = expandDateTokens(_v);
					}
				}
			}else
			if(i==1) {
				// setCommand also changes command and originalCommand, so this replacement
				// outlives the current run.
				this.setCommand( expandDateTokens(value.substring(eidx+1).trim()));
			} else
			if(i==2) {
				String key = value.substring(idx + token[i].length(), eidx).trim();
				for (int k=0; k<resolvedOutputs.size(); k++) {
					Parameter p = (Parameter)resolvedOutputs.elementAt(k);
					if (p.name.equals(key)) {
						String _v = value.substring(eidx+1).trim();
						p.value = expandDateTokens(_v);
					}
				}
			}else
			if(i==3) {
				// three-letter report format directly after the token
				String _format = value.substring(idx + token[i].length(), idx + token[i].length()+3);
				// The format needs at least three characters after the marker, or substring
				// throws. Each entry whose format matches case-insensitively takes the raw text
				// after '=' as its export name, without expandDateTokens.
				ReportEntry entry = null;
				for ( int j = 0; j < entries.size(); j++ ) {
					entry = (ReportEntry) entries.elementAt(j);
					if ( entry.getFormat().equalsIgnoreCase(_format)) {
						entry.exportName = value.substring(eidx+1).trim();
					}
				}
			}
		}
	}

	public final Parameter[] getInputs() {
		Parameter[] array;
		// Before the first execute, or when there were no inputs to resolve, the configured
		// parameters are copied; afterwards the resolved ones are.
		if (resolvedInputs.size() == 0) {
			array = new Parameter[inputs.size()];
			inputs.copyInto(array);
		} else {
			array = new Parameter[resolvedInputs.size()];
			resolvedInputs.copyInto(array);
		}
		return array;
	}

	public final Parameter[] getOutputs() {
		Parameter[] array;
		// Same fallback as getInputs, applied to the output parameters.
		if (resolvedOutputs.size() == 0) {
			array = new Parameter[outputs.size()];
			outputs.copyInto(array);
		} else {
			array = new Parameter[resolvedOutputs.size()];
			resolvedOutputs.copyInto(array);
		}
		return array;
	}

	@Override
	public final String getReportFileName() {
		return reportFileName;
	}

	@Override
	public final String getCategory() {
		return category;
	}

	public final String getWorkDir() {
		return workDir;
	}

	public final String getBaseDir() {
		return baseDir;
	}

	public final String getOutputPath() {
		return outputPath;
	}

	public final String getFilePath() {
		// Null, empty, or the literal text "null" in any case yields an empty path.
		if (resolvedCommand == null || resolvedCommand.equalsIgnoreCase("null") 
				|| "".equals(resolvedCommand)) {
			return "";
			
		}
		// The slash conversion is written back into resolvedCommand. A command with any slash is
		// taken as a path and only given a leading slash, so 'reports\daily.rpt' becomes
		// '/reports/daily.rpt'. A bare name is joined to baseDir, so 'daily.rpt' gives
		// '/data/daily.rpt' with baseDir '/data' and '/daily.rpt' with baseDir '/'.
		resolvedCommand = resolvedCommand.replace('\\', '/');
		if (resolvedCommand.lastIndexOf("/") > -1) {
			if (resolvedCommand.startsWith("/"))
				return resolvedCommand;
			else
				return "/" + resolvedCommand;
		}

		if (baseDir.equals("/"))
			return "/" + resolvedCommand;
		else
			return baseDir + "/" + resolvedCommand;
	}

	public final boolean isUseScheduledData() {
		return useScheduledData;
	}

	/* setters follow */

	public final void setExecutable(String value) {
		executable = value;
	}

	public final void setReportFileName(String aName) {
		reportFileName = aName;
	}

	public final void setCategory(String aCategory) {
		category = aCategory;
	}

	/**
	 * The data module (ODI) the request parameters of the task are given to.
	 */
	public final String getOdiName() {
		return label;
	}

	public final void setLabel(String aLabel) {
		label = aLabel;
	}

	public final void setWorkDir(String aDir) {
		workDir = aDir;
	}

	public final void setBaseDir(String aPath) {
		baseDir = aPath;
	}

	public final void setOutputPath(String aPath) {
		outputPath = aPath;
	}

	public final void setCommand(String aCommand) {
		// resolvedCommand is reset too, so getFilePath reflects a new command even before execute
		// runs.
		command = aCommand;
		resolvedCommand = command;
		originalCommand = aCommand;
	}

	public final void setUseScheduledData(boolean b) {
		useScheduledData = b;
	}

	public final void addInputParameter(String paramName, String paramValue) {
		inputs.addElement(new Parameter(paramName, paramValue));
	}

	public final void addOutputParameter(String paramName, String paramValue) {
		outputs.addElement(new Parameter(paramName, paramValue));
	}

	private String fetchMode = "batch";
	private String clientDmType = "memory";
	private String serverDmType = "memroy";

	public void loadFetchMode(SortProperties taskFileProperty) {
		// Must run before loadClientDmType, which reads the fetch mode loaded here.
		this.fetchMode = taskFileProperty.getProperty("fetch_mode", "batch");
	}

	public String getFetchMode() {
		return this.fetchMode;
	}

	public void loadClientDmType(SortProperties taskFileProperty) {
		this.clientDmType = taskFileProperty.getProperty("client_dm_type",
				"memory");
		// A concurrent fetch mode does not keep the client type 'normal': it is changed to
		// 'memory', and the change is also written back into the task properties.
		if (getFetchMode().equalsIgnoreCase("concurrent")
				&& this.clientDmType.equalsIgnoreCase("normal")) {
			this.clientDmType = "memory";
			taskFileProperty.put("client_dm_type", this.clientDmType);
		}
	}

	public String getClientDmType() {
		return this.clientDmType;
	}

	public void loadServerDmType(SortProperties taskFileProperty) {
		// Falls back to 'memory' when the property is absent; until this runs, the field holds its
		// initial value.
		this.serverDmType = taskFileProperty.getProperty("server_dm_type", "memory");
	}

	public String getServerDmType() {
		return this.serverDmType;
	}
}
