/*
 * Compiles a data module's script events into one JavaScript program run by Rhino, then dispatches
 * events by id and parent name to the functions that program defines. Events are collected with
 * registEvent, and createScript must run after them and after setDataModule. It builds the source
 * text, compiles and runs it in a per-module scope backed by a class-wide shared scope, and
 * indexes the events. executeScriptEvent finds an event, may first run a related group event,
 * calls the function with a wrapped target object, and passes the result to Event for evaluation.
 * setEventInit clears the per-run execution flags, and release exits the Rhino context.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.SearchOptions;
import oz.script.js.Event;
import oz.script.js.GlobalFunctions;
import oz.script.js.OZJavaScriptException;
import oz.script.js.ObjectCreator;
import oz.script.js.builtin.db.DataFieldTypeConst;
import oz.script.js.constant.ODIClientDMTypeConst;
import oz.script.js.constant.ODIFetchTypeConst;
import oz.script.js.constant.ODIFetchUnitConst;
import oz.script.js.constant.ODIServerDMTypeConst;
import oz.script.js.constant.OZJSBuiltInObjectConst;
import oz.script.js.constant.OZJSResultSetConst;
import oz.script.js.constant.OZServerTypeConst;
import oz.script.js.constant.ProcedureDirectionConst;
import oz.script.js.constant.ProcedureTypeConst;
import oz.script.js.constant.RecipientTypeConst;
import oz.script.js.constant.ShowZeroDecimalPointConst;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class OZScriptModule implements OZComponent{

	/**
	 * Logger name is the version prefix plus ".ScriptModule"; the same object is exposed to
	 * scripts as OZLOG in the shared scope.
	 */
	private static final OZLog log = OZLogManager.getLogger(
    	OZSERVERFRAMEWORKVER.getLogVer() + ".ScriptModule");
	private Context context=null;
	private Script script=null;
	private ScriptableObject scope=null;
	/**
	 * Static, so it is built once by the first createScript in the JVM and then read by every
	 * module's scope through its prototype chain.
	 */
	private static ScriptableObject sharedScope = null;
	private ObjectCreator objectCreator = null;//함수 생성용
	private Event event=null;
	/**
	 * Holds events in registration order; buildScriptText walks this list, so function order in
	 * the compiled text follows it.
	 */
	private Vector scriptEvents=new Vector();
	/**
	 * Keyed by eventKey, so a later event with the same id and parent name replaces an earlier one
	 * here, although both stay in the script text.
	 */
	private Hashtable eventTable=new Hashtable();
	private String scriptText="";
	private Object eventResult;
	public OZDataModule module;

	/**
	 * Has an effect only after createScript, because scope is null until then.
	 */
	protected void setLogWriter(PrintWriter logger) {
		if(null != this.scope)
			ScriptableObject.putProperty(this.scope, "LOGS", logger);
	}

	public boolean isScriptLoad() {
		// True as soon as any event is registered, whether or not createScript has compiled it
		// yet.
		return scriptEvents.size() > 0;
	}

	public void createScript() throws OZJavaScriptException {
		try{
			log.debug("java script complie.");
			// Context.enter binds a Rhino context to the current thread; release() balances it
			// with Context.exit, so both should run on the same thread.
			this.context = Context.enter();
			event=new Event();
			//논리 계산식 쉐어드 스코프 정의
			synchronized(OZScriptModule.class) {
			// The class lock plus the null check ensure that only one thread builds the shared
			// scope; later modules skip the whole block.
			if(this.sharedScope == null) {
				this.sharedScope = context.initStandardObjects();
				ScriptableObject.putProperty(this.sharedScope, "OZLOG", this.log);
				ScriptableObject.putProperty(this.sharedScope, "OZServerTypeConst", Context.javaToJS(new OZServerTypeConst(),sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ODIFetchTypeConst", Context.javaToJS(new ODIFetchTypeConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ODIFetchUnitConst", Context.javaToJS(new ODIFetchUnitConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ODIClientDMTypeConst", Context.javaToJS(new ODIClientDMTypeConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ODIServerDMTypeConst",Context.javaToJS(new ODIServerDMTypeConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ShowZeroDecimalPointConst",Context.javaToJS(new ShowZeroDecimalPointConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "OZBuiltInObject",Context.javaToJS(new OZJSBuiltInObjectConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "DataFieldTypeConst",Context.javaToJS(new DataFieldTypeConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "SearchOptionConst",Context.javaToJS(new SearchOptions(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "RecipientTypeConst",Context.javaToJS(new RecipientTypeConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ProcedureDirectionConst",Context.javaToJS(new ProcedureDirectionConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "ProcedureTypeConst",Context.javaToJS(new ProcedureTypeConst(), this.sharedScope));
				ScriptableObject.putProperty(this.sharedScope, "OZJSResultSetConst",Context.javaToJS(new OZJSResultSetConst(), this.sharedScope));				
				ScriptableObject.defineClass(this.sharedScope,oz.script.js.OZProcedureParameter.class);						
				// Attribute value 2 is Rhino's DONTENUM, so the global functions do not show up
				// when scripts enumerate the scope.
				this.sharedScope.defineFunctionProperties(GlobalFunctions.getFunctions(),GlobalFunctions.class, 2);//전역 함수 등록
				// Set only in the branch that builds the shared scope, so later modules keep
				// objectCreator null and release() skips its Release call.
				this.objectCreator = new ObjectCreator(this.sharedScope);//생성자 함수 초기화
				ScriptableObject.putProperty(this.sharedScope, "OZCreator", Context.javaToJS(objectCreator, this.sharedScope));//새로운 객체 생성하는 함수
				for(int ii=0;ii<event.This_Classes.length;ii++){
					ScriptableObject.defineClass(this.sharedScope,event.This_Classes[ii]);
				}
			}
			}
			//모듈별 스코프는 쉐어드 스코프를 프로토타입으로 가진다.
			this.scope =(ScriptableObject)context.newObject(sharedScope);
			this.scope.setPrototype(this.sharedScope);
			this.scope.setParentScope(null);// 최상위 스코프로 사용

			//compile
			buildScriptText();
			script =context.compileString(this.scriptText, this.module.getODIFilename(), 1, null);
			script.exec(context, this.scope);
			registerEvents();//이벤트와 함수들을 응집
		}catch(WrappedException re){
			throw new OZJavaScriptException(re.lineNumber(), re.columnNumber(), re.toString());
		}catch(EvaluatorException re){
			throw new OZJavaScriptException(re.lineNumber(), re.columnNumber(), re.toString());
		}catch(EcmaError re){
			throw new OZJavaScriptException(re.lineNumber(), re.columnNumber(), re.toString());
		}catch(JavaScriptException re){
			throw new OZJavaScriptException(re.lineNumber(), re.columnNumber(), re.toString());
		}catch(RhinoException re){
			throw new OZJavaScriptException(re.lineNumber(), re.columnNumber(), re.toString());
		}catch(Exception re){
			throw new OZJavaScriptException(-1, -1, re.toString());
		}
	}

	/**
	 * Appends onto the current scriptText, which is empty on a new module. Text for event id 1001,
	 * or text already containing "function ", is copied as is. Other text is wrapped, e.g. an
	 * event named OnRow with body "return 1;" becomes "function OnRow(This) {\nreturn 1;\n}\n".
	 */
	private void buildScriptText(){
		for(int ii=0,ss=this.scriptEvents.size();ii<ss;ii++){
			OZScriptEvent se =(OZScriptEvent)this.scriptEvents.elementAt(ii);
			if(se.getEventID()==1001 ||se.GetText().indexOf("function ")>=0){
				this.scriptText=this.scriptText+se.GetText()+"\n";
			}else{
				this.scriptText=this.scriptText+"function ";
				this.scriptText=this.scriptText+se.getName();
				this.scriptText = new StringBuilder().append(this.scriptText).append(
				"(This) {\n").toString();
				this.scriptText=this.scriptText+se.GetText();
	  this.scriptText =
		  new StringBuilder().append(this.scriptText).append("\n}").toString();
				this.scriptText=this.scriptText+"\n";
			}
		}

		if(this.scriptText!=null){
			this.scriptText.trim();
		}
	}

	private void registerEvents() {
		int ss=this.scriptEvents.size();
		for(int ii=0;ii<ss;ii++){
			OZScriptEvent se =(OZScriptEvent)this.scriptEvents.elementAt(ii);
			//한 계산식에 대응되는 이벤트 발견
			this.eventTable.put(this.eventKey(se.getEventID(),se.getParentName()),
					se);
		}
	}

	/**
	 * After this the instance is spent: executeScriptEvent returns false because eventTable is
	 * null, and getContext and getScriptableObject return null.
	 */
	public void release(){
		if(context!=null){
			Context.exit();
		}
		
		if(objectCreator!=null){
			objectCreator.Release();
		}

		context=null;
		script=null;
		scope=null;
		objectCreator=null;
		event=null;
		scriptEvents=null;
		eventTable=null;
		scriptText=null;
		eventResult=null;
	}

	/**
	 * Joins id and parent name with an underscore, e.g. (3002, "MAIN") gives "3002_MAIN"; a null
	 * parent gives "3002_null".
	 */
	private String eventKey(int event_id, String parentName) {
		return String.valueOf(event_id)+"_"+parentName;
	}


	/**
	 * Undoes what executeScriptEvent changes during a run: clears every execute flag and restores
	 * the original target id that setTargetID may have replaced with the child target id.
	 */
	public void setEventInit(){
		 if(this.eventTable!=null){
			 OZScriptEvent[] events=(OZScriptEvent[])this.eventTable.values().toArray(new OZScriptEvent[0]);
			 for (int ii = 0; ii < events.length; ii++) {
				events[ii].setExecute(false);
				events[ii].setTargetID(events[ii].getOriginalTargetID());
			}
		 }
	}
	/**
	 *
	 * @param event_id
	 * @param parentName
	 * @param targetObject
	 * @return boolean
	 * @throws OZJavaScriptException
	 */
	public boolean executeScriptEvent(int event_id, String parentName,Object targetObject) throws OZJavaScriptException, OZCPException {
		// Returns false when no event matches; otherwise Event.evaluteResult decides from the
		// event id and the function's result. eventResult is reset first, so a call that finds
		// nothing leaves it null.
		try{
			this.eventResult=null;

			if(this.eventTable==null || this.eventTable.size()==0)return false;
			OZScriptEvent se = (OZScriptEvent)this.eventTable.get(this.eventKey(event_id,parentName));
			// No event under this parent, but the target is a multi or procedure data set: each
			// unexecuted multi event with the same id whose group name equals the target's group
			// is run through a recursive call keyed by that group name, and its target id is
			// switched to the child target.
			if(se==null && (targetObject instanceof OZRDBMultiDataSet || targetObject instanceof OZProcedureDataSet)){//바로 아래의 자식 테이블인지 확인
				OZScriptEvent[] events=(OZScriptEvent[])this.eventTable.values().toArray(new OZScriptEvent[0]);
				 for (int ii = 0; ii < events.length; ii++) {
					 if(!StringUtil2.isNullOrEmpty(events[ii].getGroupName())
								&& events[ii].IsMulti()){
						 if(!events[ii].isExeuted() && events[ii].getEventID()==event_id && events[ii].getGroupName().equals(((OZRDBMultiDataSet)targetObject).getGroupName())){
								this.executeScriptEvent(event_id,events[ii].getGroupName(),targetObject);
								events[ii].setTargetID(events[ii].getChildTargetID());
							}
                    }
				}
			}
			if(se==null)return false;
			// A grouped, non-multi event runs its group event first, once. For multi and procedure
			// data set targets this happens only for ids 3001 and 3003; for other targets it
			// happens for any id.
			if(!StringUtil2.isNullOrEmpty(se.getGroupName())
									&& !se.IsMulti()){//자식에서 부모로 올라가는 경우
				if(!se.isExeuted()){
					if(targetObject instanceof OZRDBMultiDataSet || targetObject instanceof OZProcedureDataSet){
						if(se.getEventID()==3001 ||se.getEventID()==3003){
							this.executeScriptEvent(event_id,se.getGroupName(),targetObject);
							se.setTargetID(se.getChildTargetID());
						}
					}else{
						this.executeScriptEvent(event_id,se.getGroupName(),targetObject);
						se.setTargetID(se.getChildTargetID());
					}
				}
			}
			// A multi group event that already ran returns true without calling the function
			// again, which stops the recursive calls above from repeating it; the flag is cleared
			// only by setEventInit.
			if(!StringUtil2.isNullOrEmpty(se.getGroupName())
					&& se.IsMulti()
					&& se.isExeuted()){//실행 했던 그룹이면 실행 안함
				return true;
			}
			// Set before the call so that any recursive call during this run sees the event as
			// executed.
			se.setExecute(true);

			Object[] args=null;
			Object function=null;
			// A null target means the function gets no arguments; otherwise This is a wrapper
			// built with the event's current target id, which the group steps above may have
			// changed.
			if(targetObject==null){
				args=null;
				args=new Object[0];
			}else{
				args=new Object[1];
				args[0] =event.createWrapperClass(se.getTargetID(),targetObject, context, scope);
				}
				// Looked up in the module scope, so a name missing there is still found if the
				// shared scope defines it.
				function=scope.get(se.getName(),this.scope);
				if(!(function instanceof Function)){
					throw new OZJavaScriptException(-1, -1, se.getName()+"is underfined or not a function.");
				}
				Object rawResult=((Function)function).call(this.context,
						this.scope, this.scope, args);//해당 함수 호출


				if(rawResult instanceof Undefined){
					this.eventResult=null;
				}else{
					// Undefined becomes null; any other value is converted to a plain Java object.
					// A ClassNotFoundException from Class.forName is reported below as an unknown
					// result format.
					this.eventResult=Context.jsToJava(rawResult, Class.forName("java.lang.Object"));
				}
				if(!StringUtil2.isNullOrEmpty(se.getGroupName())
						&& !se.IsMulti()
						&& se.isExeuted()
						){//EndRecord 이벤트를 체크용 함수가 제일 마지막 그룹의 setStatement(record)에서 호출되어야 함.
					// For ids 3007 and 3002 the group event runs again only on the last data set
					// of the group. For example, with 3 data sets, index 2 triggers it (3 == 2+1),
					// while indexes 0 and 1 do not. That recursive call resets eventResult, so the
					// value evaluated below is what it left.
					if(targetObject instanceof OZRDBMultiDataSet || targetObject instanceof OZProcedureDataSet ){//멀티레코드 이면( MasterDataSet도 해당됨)
						if(se.getEventID()==3007 || se.getEventID()==3002){
                            int ss=((OZRDBMultiDataSet)targetObject).getGroup().getDataSets().size();
                            int cc=((OZRDBMultiDataSet)targetObject).getIndex();
                            if(ss==(cc+1)){//마지막 그룹이면
                                //이전그룹 만 실행함.
                                this.executeScriptEvent(event_id,se.getGroupName(),targetObject);
                                se.setTargetID(se.getChildTargetID());
                            }
					}
			}
			}
			return this.event.evaluteResult(se.getEventID(),this.eventResult);
		}catch(WrappedException we){
			// Every handler below follows the same pattern: the full stack trace becomes the
			// message. When a module is set and it does not ignore script errors, the message is
			// raised as OZCPException 25001000; otherwise it is raised as the
			// OZJavaScriptException.
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				we.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(we.lineNumber(), we.columnNumber(), out.toString());
			if(this.module != null) {
				if(!this.module.isIgnoreJavaScriptError()) {
					throw new OZCPException(25001000, je.getMessage());

				} else {
					throw je;
				}
			} else {
				throw je;
			}
		}catch(EvaluatorException re){
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				re.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(re.lineNumber(), re.columnNumber(), out.toString());
			if(this.module != null) {
				if(this.module.isIgnoreJavaScriptError()) {
					throw je;
				} else {
					throw new OZCPException(25001000, je.getMessage());
				}
			} else {
				throw je;
			}
		}catch(EcmaError re){
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				re.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(re.lineNumber(), re.columnNumber(), out.toString());
			if(this.module != null) {
				if(this.module.isIgnoreJavaScriptError()) {
					throw je;
				} else {
					throw new OZCPException(25001000, je.getMessage());
				}
			} else {
				throw je;
			}
		}catch(JavaScriptException re){
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				re.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(re.lineNumber(), re.columnNumber(), out.toString());
			if(this.module != null) {
				if(this.module.isIgnoreJavaScriptError()) {
					throw je;
				} else {
					throw new OZCPException(25001000, je.getMessage());
				}
			} else {
				throw je;
			}
		}catch(RhinoException re){
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				re.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(re.lineNumber(), re.columnNumber(), out.toString());
			if(this.module != null) {
				if(this.module.isIgnoreJavaScriptError()) {
					throw je;
				} else {
					throw new OZCPException(25001000, je.getMessage());
				}
			} else {
				throw je;
			}
		}catch(ClassNotFoundException re){//이벤트 처리할수 있는 형이 아님
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				re.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(-1,-1,"Unknown Result format :"+out.toString());
			if(this.module != null) {
				if(this.module.isIgnoreJavaScriptError()) {
					throw je;
				} else {
					throw new OZCPException(25001000, je.getMessage());
				}
			} else {
				throw je;
			}
		}catch(Exception re){//이벤트 처리할수 있는 형이 아님
			ByteArrayOutputStream out=new ByteArrayOutputStream();
				PrintStream writer=new PrintStream(out);
				re.printStackTrace(writer);
				writer.close();
			OZJavaScriptException je=new OZJavaScriptException(-1,-1,"Unknown Result format :"+out.toString());
			if(this.module != null) {
				if(this.module.isIgnoreJavaScriptError()) {
					throw je;
				} else {
					throw new OZCPException(25001000, je.getMessage());
				}
			} else {
				throw je;
			}
		}
	}

	/**
	 * Holds the converted result of the most recent executeScriptEvent, or null if the function
	 * returned undefined or no event ran.
	 */
	public Object getEventResult() {
		return this.eventResult;
	}

	public void registEvent(OZScriptEvent event){
		// Must be called before createScript: events added later are neither in the compiled text
		// nor in eventTable.
		this.scriptEvents.add(event);
	}

// interface 상속
	public String getName() {
		// Most interface members below do nothing or return a fixed null or 0; setDataModule is
		// the only one that stores state.
		return "OZScriptModule";
	}

	public String getInclude() {
		return null;
	}

	public OZDataModule getDataModule() {
		return null;
	}

	public void setAttr(AttributeList attr) {

	}

	public AttributeList getAttr() {
		return null;
	}

	public void setInclude(String fname) {

	}

	public void setParent(OZComponent parent) {

	}

	public void setDataModule(OZDataModule dataModule) {
		// Needed before createScript, which reads the ODI file name from the module; a null module
		// surfaces there as an OZJavaScriptException at -1, -1.
		this.module = dataModule;
	}

	public void endLoading() {

	}

	public void _write(PrintStream out) {

	}

	public void PrintInfo(PrintStream out) {

	}

	public int getODI_ClassID() {
		return 0;
	}

	public Context getContext() {
		// These accessors return null before createScript and after release.
		return this.context;
	}

	public Event getEvent() {
		return this.event;
	}

	public ScriptableObject getScriptableObject() {
		return this.scope;
	}

	public int getJavaScriptEventID(){
		return 0;
	}

}
