/*
 * Provides a data store that mirrors another data set of the same data module, named by the
 * SUBJECTSET attribute, as a converted hidden-column data set. setAttr records the name, init
 * resolves it and flags the source as a shadow source, and one of the getSubject methods binds the
 * source if needed. That method then converts the bound data, caches the result and moves it to
 * its first row. free drops the source and closes the cached set.
 */
package oz.dm.meta;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;

public final class OZShadowDataStore  extends OZAbstractDataStore
{
  
  private String subjectSetName;
  private OZDataSet sourceSet;
  private HCDataSet hcDataSet;
  /**
   * Starts at -1 and is only changed through SetRowNo and IncRowNo; nothing in this class reads
   * it.
   */
  int rowNo=-1;
  /**
   * Set to true when the converted data set had no first row, and it can also be set by callers.
   */
  private boolean endUp;
  
  public HashMap logTrace;

  public boolean isEndUp(){
	return endUp;
  }
  public void setEndUp(){
	endUp = true;
  }
  
  public void setEndUp(boolean b){
	endUp = b;
  }

  public String getSubjectSetName()
  {
  	return subjectSetName;
  }
  
  public void setSubjectSetName(String name)
  {
    subjectSetName = name;
  }
  
  //클라이언트의 shadow dataset이 사용할 set을 지정
  //사용할 대상은 reading된 set이 될 것, 이름은 subject set의 이름을 사용
  public void init() throws OZBindException
  {
    // Both getSubject methods dereference sourceSet, so this must succeed first; an unknown name
    // is logged and raised as bind error 10106001.
    sourceSet  = getDataModule().getDataSet(subjectSetName);
    
    if(sourceSet == null) {
		String params = "[Source set name : "+subjectSetName+"] Can't find this dataset.";
    	cat.error(Helper.msg(10106001, getDataModule().getODIFilename(), getName(),   params));
       	throw ExceptionFactory.createBindException(10106001, getName(), params);
    }
    
    sourceSet.setShadowSetSource(true);
  }

  public void free()
  {
    sourceSet = null;
    
    // Close failures are swallowed so that free always clears the fields; a later getSubject call
    // needs init again.
    if(hcDataSet != null) 
      try {
        ((HCAbstractDataSet)hcDataSet).Close();
      }
      catch(Exception e) {}
    hcDataSet = null;
    subjectSetName = null;
  }

  //클라이언트용 hidden column dataset을 만든다.
  public HCDataSet getSubjectHCDataSet(IDataModule dmods)  throws OZBindException
  {
  // The result is cached, so later calls return the same object and ignore the dmods argument.
  if(hcDataSet == null) {  

    // State 0 binds the source on demand; state 1 is rejected with error 10106003, which the
    // message describes as the source being in its own master chain.
    if(sourceSet.getState() == 0) {
      cat.info("<"+getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Source-Set diden't bind yet. So bind now.");
      sourceSet.bind(dmods);
    }
    else if(sourceSet.getState() == 1)	{
		String params = "Source-Set and Master-Set (or masterset of masterset, ..) are same. This is not allowed.";
    	cat.error(Helper.msg(10106003, getDataModule().getODIFilename(), getName(),   params));
       	throw ExceptionFactory.createBindException(10106003, getName(), params);
	}

      IDataSetGrp   bcDataSetGrp = dmods.GetDataSetGrp(subjectSetName);
           
      // Only the first data set of the group is converted, together with the group's hidden data.
      if(bcDataSetGrp == null || bcDataSetGrp.GetDataSetSize() == 0)
        throw new RuntimeException("[OZ Internal Error : OZShadowDataStore] BCDataLIst is null.");
        
      IDataSet bcdataSet = bcDataSetGrp.GetDataSet(0);
            
      try {
        hcDataSet = (new ConvertI2HC()).Transe(bcDataSetGrp.GetHidden(),bcdataSet,dmods,bcDataSetGrp.GetDataSetName());
      }
      catch(IOException ex) {
        throw ExceptionFactory.createBindException(10107001, (getName()),   ex.getMessage());
      }

	// The first next() positions the set on its first row; endUp is true when there is none.
	this.endUp = !hcDataSet.next();
  } 	

    return  hcDataSet;  

  }

  /**
   * Real-time variant: it binds through BindRealTimeReport with the output stream and converts the
   * source's bound set directly rather than a group taken from dmods.
   */
  public HCDataSet getSubjectRTHCDataSet(IDataModule dmods, OZDataOutputStream outStream)  throws OZBindException
  {
  	if(hcDataSet == null) {	
	    IDataSet bcdataSet = null;    
	   
	    if(sourceSet.getState() == 0) {	    
	      cat.info("<"+getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Source-Set didn't bind yet. So bind now. ");
	      sourceSet.BindRealTimeReport(dmods,outStream);
	    }  
	    else if(sourceSet.getState() == 1)	{
			String params = "Source-Set and Master-Set (or masterset of masterset, ..) are same. This is not allowed.";
	    	cat.error(Helper.msg(10106003, getDataModule().getODIFilename(), getName(),   params));
	       	throw ExceptionFactory.createBindException(10106003, getName(), params);
		}
		if(bcdataSet==null) bcdataSet = sourceSet.getBindSet();
		try {
	        hcDataSet = (new ConvertI2HC()).TranseRTShadow(bcdataSet,dmods,sourceSet.getName());
	    }
	    catch(IOException ex) {
	       throw ExceptionFactory.createBindException(10107001, (getName()),   ex.getMessage());
	    }
	    this.endUp = !hcDataSet.next();
  	} 	  
    return  hcDataSet;  
  }

  @Override
  public void setAttr(AttributeList attr)
  {
    super.setAttr(attr);
    // Reads the subject set name after the common attributes; init must run afterwards to resolve
    // it.
    subjectSetName = attr.getValue("SUBJECTSET");
  }

  @Override
  public void _write(PrintStream out)
  {
    out.print("  <OZShadowDataStore> [NAME:"+getName()+"]");
    out.println(" [SubjectSet:"+subjectSetName+"] ");
  }
  
  public void SetHCSet(HCDataSet hcds)
  {
  	// Replaces the cached set; passing null makes the next getSubject call rebuild it.
  	hcDataSet = hcds;
  }

  public HCDataSet GetHCSet()
  {
  	return hcDataSet;	
  }

  public void SetRowNo(int rno)
  {
  	rowNo = rno;
  }

  public int GetRowNo()
  {
  	return rowNo;
  }

  public void IncRowNo()
  {
  	rowNo++;
  }
  
  @Override
  public int getODI_ClassID(){
    return 105;
  }
 
  @Override
  public int getJavaScriptEventID(){
	return 2003;
  }
}
