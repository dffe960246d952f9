/*
 * Holds one script event read from the data module definition. setAttr takes its name, event id
 * and multi flag. setParent records the parent's name and target id and registers the event with
 * the parent module's script module. The text callbacks gather the script body. For multi events
 * the reported parent name is the parent's group name.
 */
package oz.dm.meta;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

public class OZScriptEvent implements OZComponent, OZTextable
{
	private StringBuffer textBuffer = new StringBuffer();
	private String text;

	private String parentName;
	private String name;
	private int eventID;
	private int originalTargetID;
	private int targetID;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String val)
	{
		name = val;
	}
	
	public int getEventID()
	{
		return eventID;
	}
	
	public void setEventID(int val)
	{
		eventID = val;
	}
	
	public String getInclude()
	{
		return null;
	}
	
	public void setInclude(String val)
	{
		
	}
	
	public void setTargetID(int val)
	{
		targetID = val;
	}
	
	public int getTargetID()
	{
		return targetID;
	}
	/**
	 * setParent sets this to 3001 for multi and procedure data set parents; otherwise it stays 0
	 * unless set directly.
	 */
	private int childTargetID = 0;
	private boolean isMulti;
	private String groupName;
	public void setChildTargetID(int val) {
			childTargetID = val;
	}
	
	public int getChildTargetID(){
			return childTargetID;
	}
	
	public int getOriginalTargetID()
	{
		return originalTargetID;
	}
	
	public void setIsMulti(boolean val){
		isMulti = val;
	}
	
	public boolean IsMulti(){
		return isMulti;
	}
	
	public OZDataModule getDataModule(){
		return null;
	}
	
	public String getGroupName(){
		return groupName;
	}
	private boolean executed = false;
	public boolean isExeuted(){
		return executed;
	}
	public void setExecute(boolean ex){
		executed = ex;
	}
	
	public String getParentName()
	{
		// Multi events report the group name in place of the parent name; groupName is set only by
		// setParent for those parent types, so otherwise null is returned.
		if(isMulti) return groupName;
		return parentName;
	}
	
	public void setAttr(AttributeList atts)
	{
		name = atts.getValue("NAME");
	    try{
	    	// A missing or non-numeric EVENTID becomes 0 rather than failing the load.
	    	eventID = Integer.parseInt(atts.getValue("EVENTID"));
        }catch(Exception e){
        	eventID = 0;
        }
        // Only the text true, ignoring case, marks the event as multi.
        isMulti = "true".equalsIgnoreCase(atts.getValue("ISMULTI"));	
	}
	
	public AttributeList getAttr()
	{
		return null;
	}
	
	/**
	 * Both target ids start at the parent's event id, for example 2005 for an SAP store;
	 * originalTargetID keeps that value if setTargetID later changes targetID. The parent's data
	 * module must have a script module.
	 */
	public void setParent(OZComponent parent)
	{
		if(parent instanceof OZRDBMultiDataSet||parent instanceof OZProcedureDataSet){
			groupName = ((OZRDBMultiDataSet)parent).getGroupName();
			childTargetID = 3001;
		}
		this.parentName = parent.getName();
		this.originalTargetID = parent.getJavaScriptEventID();
		this.targetID = parent.getJavaScriptEventID();
		
		OZScriptModule sm = parent.getDataModule().getScriptModule();
		// Registration happens only here, so an event that never gets a parent is not registered.
		sm.registEvent(this);
		
		if(parent.getDataModule() instanceof OZDataModule)
		{
			sm.setDataModule(parent.getDataModule());
		}
		
	}
	
	public void endLoading(){}


	public void _write(PrintStream out)
	{
		PrintInfo(out);
	}

	public void PrintInfo(PrintStream out)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<").append(getName());
		sb.append(", EVENT ID:").append(this.eventID);
		sb.append(", PARENT NAME :").append(parentName);
		sb.append(">");

		out.println(sb.toString());
	}

	public int getODI_ClassID()
	{
		return 602;
	}

	public int getJavaScriptEventID(){
		return 0;
	}
	
	
	public final void addChars(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}

	/**
	 * Stores a trimmed copy in text; GetText instead returns the raw buffer, untrimmed and
	 * including anything appended after this call.
	 */
	public final void completeText() {
		text = new String(textBuffer).trim();
	}
	

	public String GetText()
	{
		return textBuffer.toString();
	}
}
