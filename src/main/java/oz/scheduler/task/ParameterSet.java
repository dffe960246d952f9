/*
 * Holds the parameters, export entries and optional external program of one scheduled task, and
 * resolves them in execute. Report parameters added through addParameter are copied into
 * outputParameters with expandDateTokens applied, and each export's exportName is derived from its
 * fileName the same way. If a program command is set, it is run and each line of its standard
 * output is parsed for token markers that overwrite matching parameter values or export names.
 * getReportParameters then serves the resolved copies, and setExports must be called before
 * execute.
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

public class ParameterSet extends TaskInfo
{
	private Vector reportParameters;
	private Vector outputParameters;
	private int reportCount;
	private String fileName;
	/**
	 * Child sets keyed by caller-chosen keys; getOrCreateChild creates one on first request and
	 * returns the same object for later calls with that key.
	 */
	private Hashtable children = new Hashtable();
	private Vector commands = null;
	/**
	 * Public and also returned by getVariables, so callers share and can change this same table.
	 */
	public Hashtable variables = null;
	private String programCommand;
	/**
	 * Filled only by appendPath: the directory parts and file names of each appended path, each
	 * list joined by the separator passed on that call.
	 */
	private StringBuffer dirPaths = new StringBuffer();
	private StringBuffer fileNames = new StringBuffer();
	
	private String name ="";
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
	public ParameterSet()
	{
		super();
		reportParameters = new Vector();	
		outputParameters = new Vector();
		commands = new Vector() ;
		variables = new Hashtable() ;
		setMode(5) ;
	}
					
	public final void setReportCount(int reportCount)
	{
		this.reportCount = reportCount;
	}
	public final int getReportCount()
	{
		return reportCount;
	}
	public final void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	public final String getFileName()
	{
		return fileName;
	}
	
	public ParameterSet getOrCreateChild(String key)
	{
		ParameterSet p = (ParameterSet) children.get(key);
		if (p == null)
		{
			p = new ParameterSet();
			children.put(key, p);
		}
		return p;
	}
	public void addCommand(String command){
		commands.add(command);
	}
	public String[] getCommands(){
		// Returns a fresh array, empty rather than null when no command was added.
		if(commands==null||commands.size()==0){
			return new String[0];
		}else{
			String[] commandsArray=new String[commands.size()];
			commands.copyInto(commandsArray);
			return commandsArray;
		}		
	}
	public void addVariable(String name,String value)
	{
		variables.put(name,value);
	}
	public Hashtable getVariables()
	{
		return variables;
	}
	
	@Override
	public final String getDirPaths() {
		return dirPaths.toString();
	}

	@Override
	public final String getFileNames() {
		return fileNames.toString();
	}

	public void appendPath(String fullPath, String separator) {
		String fileName = fullPath;
		String dirPath = "/";
		
		// Splits at the last '/': "reports/daily/sales.ozr" gives dirPath "reports/daily/" with
		// its trailing slash and fileName "sales.ozr"; a path with no '/' keeps dirPath "/" and
		// the whole path as fileName.
		int seperatorPos = fullPath.lastIndexOf("/");				
		if (seperatorPos != -1)
		{
			fileName = fullPath.substring(seperatorPos + 1);
			dirPath = fullPath.substring(0, seperatorPos + 1);
		}
		
		// The separator goes only between entries: appending "a/x.ozr" then "b/y.ozr" with ";"
		// gives dirPaths "a/;b/" and fileNames "x.ozr;y.ozr".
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

	/**
	 * @return Returns the args.
	 */
	public final String[] getArgs() {
		return args;
	}
	/**
	 * @param args The args to set.
	 */
	public final void setArgs(String[] args) {
		this.args = args;
	}

	/**
	 * @return Returns the exports.
	 */
	public final Vector getExports() {
		return exports;
	}
	/**
	 * @param exports The exports to set.
	 */
	public final void setExports(Vector exports) {
		this.exports = exports;
	}
	public final void addParameter(String name, String value) {
		reportParameters.addElement(new Parameter(name, value));
	}

	
	public final void setProgramCommand(String programName) {
		programCommand = programName;		
	}
		    
	/**
	 * @return Returns the parameters.
	 */
	public final Parameter[] getReportParameters() {				
		
		Parameter[] params;
		// outputParameters is filled only by execute, so before execute the raw values of
		// reportParameters are returned and after it the resolved copies; either way the array is
		// a new copy of the vector.
		if(outputParameters.size()==0){ 
			params = new Parameter[reportParameters.size()];
			reportParameters.copyInto(params);
		}else{
			params = new Parameter[outputParameters.size()];
			outputParameters.copyInto(params);
		}
		
		return params;
	}
	private String[] args;
	private Vector exports;
	
	public void execute() throws SchedulerException 
	{
		Process p = null;
		    
		// First of all, calculate the export file names
		//
		for (int i=0 ; i<exports.size() ; i++) 
		{
			ReportEntry re1 = null;	
			re1 = (ReportEntry)exports.elementAt(i);
			
			re1.exportName = expandDateTokens(re1.fileName) ;
		}
	
			// calculate all parameters and prepare parameter array
		this.outputParameters .removeAllElements();
		int paramCount = reportParameters.size() ;
		for (int i=0; i<paramCount; i++)
		{
			Parameter pInner = new Parameter() ;
			Parameter p2 = (Parameter)reportParameters.elementAt(i);
			pInner.name = p2.name ;
			pInner.value = expandDateTokens(p2.value) ;
				
			outputParameters.addElement(pInner);
		}						
			
		   
	    // Try to execute the external program command and get parameters
	    //
	    if (programCommand != null && !programCommand.equals(""))
	    {
	        try
	        {
	            cat.info("["+taskFileName+"] attempts to excute : " + programCommand) ;
				
				// fall back to the external program directory if the command is not found
				String command = programCommand ;
				File f = new File(command) ;
				// A command that is not an existing file is retried relative to the external
				// program directory; the field itself keeps the command as configured.
				if (!f.exists())
					command = PropertiesManager.getExternalProgramDir()+"/"+programCommand ;
				
	        	BufferedReader bReader = null;
				// With useCommandArray the whole command string is one program path with no
				// arguments; otherwise Runtime.exec(String) splits it on whitespace into program
				// and arguments.
				if (AppenderLoader.useCommandArray) 
				{
					p = Runtime.getRuntime().exec(new String[]{command});
				} else
				{
					p = Runtime.getRuntime().exec(command); 
				}
				// Called before standard output is read; the loop below blocks until the program
				// closes its standard output.
				drainErrorStream(p);
	            bReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	            
	            String line;
	            while ((line = bReader.readLine()) != null) 
	            	
	            {
					cat.info(line);
					// Each line can rewrite an output parameter value or an export name.
					parseOutputLine(line) ;
	            }
	            
	            int exitVal = p.waitFor();
	            // A non-zero exit fails the task, but parameters already rewritten by the output
	            // stay in outputParameters.
	            if (exitVal != 0)
					throw new SchedulerException(programCommand + " exited with abnormal status("+exitVal+")") ;
	            
	            cat.info("["+taskFileName+"] " + programCommand + " : successfully excuted...") ;
				bReader.close() ;

				String undereplacedToken = null ;
				// A value still starting with token[0] after the run is a placeholder the program
				// was expected to replace; if several remain, the last one found is reported.
				for (int i=0 ; i<this.outputParameters.size () ; i++) 
				{
					Parameter p3 = (Parameter)outputParameters.elementAt(i) ;
					
					if ( p3.value.startsWith(token[0]) ) {
						undereplacedToken = p3.value ;
					}
				}
				
				if ( undereplacedToken != null ) {
					throw new SchedulerException("[Parameter : " +undereplacedToken +"] This parameter should have replaced with the output of external program." ) ;
				}
	        	
	        }
	        catch(IOException e)
	        {
	        	// Both failures are rewrapped as SchedulerException carrying only the original
	        	// message.
	        	throw new SchedulerException(e.getMessage());
	        }
	        catch(InterruptedException e)
	        {
	        	throw new SchedulerException(e.getMessage());
	        }
	        
	    }	    	    	    
	}

	/**
	 * Checks the line against each entry of the inherited token array in turn, so one line can
	 * match more than one token; for each match a '=' must follow the token, otherwise execute
	 * fails.
	 */
	private void parseOutputLine(String line) throws SchedulerException 
	{    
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
					// The name is the trimmed text between the token and '='; each output
					// parameter with exactly that name gets the trimmed text after '=', run
					// through expandDateTokens, and a name matching no parameter is ignored.
					String paramName = line.substring(index1 + token[i].length(), index2).trim();
											
					for (int k=0 ; k<this.outputParameters .size() ; k++)
					{
						Parameter p = (Parameter)outputParameters.elementAt(k) ;
						if ( p.name .equals(paramName) )
						{
							p.value = expandDateTokens(line.substring(index2+1).trim()) ;
						}						
					}
					
				}
				else if (i == 1)
				{			
					// this token is not used here
				}
				else if (i == 2)
				{				
					// this token is not used here
				}
				else if (i == 3)
				{				
					
					// The format is the three characters after token[3]'s length counted from the
					// start of the line, so the line is expected to begin with that token; exports
					// whose format matches case-insensitively take the raw text after '=' as
					// exportName.
					String mode = line.substring(token[i].length(), token[i].length()+3);
					ReportEntry re1 = null ;
					
					for (int k=0 ; k<exports.size() ; k++) 
					{
						re1 = (ReportEntry)exports.elementAt(k);
						if ( re1.getFormat() .equalsIgnoreCase(mode)) 
						{	
							re1.exportName = line.substring(index2+1).trim();
						}
					}
					
				}
			}
		}	    
	}							
}
