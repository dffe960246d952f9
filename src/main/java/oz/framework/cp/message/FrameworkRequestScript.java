/*
 * Checks report scripts by compiling them and returns whether they compile. SCRIPT_CHECK_RCOMP
 * first compiles each companion script and then the main script, passing the DB field list only to
 * the main script. SCRIPT_CHECK_CALFIELD compiles a single calculated-field script. Parse and
 * token errors become a failed response with line, column, position, message and the name of the
 * component being compiled; a response is written for both success and failure.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.script.node.ParseException2;
import oz.script.node.ScriptCompiler;
import oz.script.node.ScriptTokenError;

public class FrameworkRequestScript extends FrameworkRequestScriptCM {

	@Override
	public void fetchMessage(OZDataOutputStream o,
			HttpServlet servlet,
			HttpServletRequest request) throws OZCPException {

		try {
			cat.debug("Reading Message is successfully completed");

			FrameworkResponseScript r = new FrameworkResponseScript();
			cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
			r.setType(getType());
			
			translateEnv(r.getEnvironment());
			// compname holds the component compiled most recently, so an error response names the
			// script that failed.
			String compname="";
			try {
				switch (getType()) {
				case SCRIPT_CHECK_RCOMP:
					// The same table is passed to every compile call in this case, so entries
					// placed by the companion scripts are present when the main script is
					// compiled. One flag is true only for a component named "Init Script".
					Hashtable varlist = new Hashtable();
					for ( int i=0; i< compNames.length; i++ ){
						compname = compNames[i];
						ScriptCompiler.compile(scriptcodes[i],null,compNames[i],varlist,false,false,true,false,(compNames[i].equals("Init Script"))?true:false,false,parameterFlag);
					}
					compname = compName;
					ScriptCompiler.compile(scriptcode,dbFieldList,compName,varlist,true,false,true,false,(compName.equals("Init Script"))?true:false,false,parameterFlag);
					break;
				case SCRIPT_CHECK_CALFIELD:
					compname = compName;
					ScriptCompiler.compile(scriptcode,dbFieldList,compName,null,false,true,false,true,false,true,parameterFlag);
				break;
				default:
					throw new OZCPException(10903000,
							"Requested service is not supported in this version");
				}
				// This is reached only when no compile call threw.
				r.setSuccess(true);
				
			} catch ( ParseException2 e ){
				r.setSuccess(false);
				r.set_error_beginLine(e.currentToken.beginLine);
				r.set_error_beginColumn(e.currentToken.beginColumn);
				r.set_error_pos(e.currentToken.pos);
				r.set_error_msg(e.getMessage());
				r.set_error_compname(compname);
			} catch ( ScriptTokenError e ) {
				r.setSuccess(false);
				r.set_error_beginLine(e.beginLine);
				r.set_error_beginColumn(e.beginColumn);
				r.set_error_pos(e.errorPos);
				// The message comes from the static ScriptTokenError.errorMessage field, not from
				// the caught instance.
				r.set_error_msg(ScriptTokenError.errorMessage);
				r.set_error_compname(compname);
			} 
			// An unsupported type throws OZCPException from the inner try; the inner catches don't
			// handle it, so no response is written in that case.
			r.write(o);
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e
			.getMessage());
		}
	}

}
