/*
 * Reads and writes the holiday file with dom4j, using a TASK-HOLIDAY-ROOT element that holds
 * TASK-HOLIDAY items and TASK-HOLIDAYGROUP groups whose children carry ref names. load ensures the
 * file exists through makeXml, then walks the root's direct children twice. The first pass
 * collects items into taskHolidays and the second collects groups into taskHolidayGroups, so group
 * references resolve against loaded items. Any error empties both maps and is rethrown as a
 * SchedulerException. save serializes the maps over the named file as pretty-printed UTF-8.
 */
package oz.scheduler.holiday.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import oz.scheduler.SchedulerException;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;

/**
 * dom4j Parser
 * 
 *  
 */
public class Dom4jHolidayParser extends HolidayXmlParser 
{
    public Dom4jHolidayParser()
    {
        super();
    }


	/**
	 * XML문서를 읽어서 Holiday에 설정한다.
	 *
	 * @param taskHolidays
	 * @param taskHolidayGroups
	 * @param fileName
	 * @exception oz.scheduler.SchedulerException
	 */
    @Override
    public void load(OZMap taskHolidays, OZMap taskHolidayGroups, String fileName) throws SchedulerException 
    {
        SAXReader sax = null;
        Document  document = null;
        
        try
        {
            makeXml(fileName);

            sax = new SAXReader();
            // Validation is off, and external DTD loading and external general and parameter
            // entities are switched off, so the reader does not fetch a DTD or resolve entities
            // from outside the file.
            sax.setValidation(false);
            sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);            
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            File f = new File(fileName);
            document = sax.read(f);

            Element root = document.getRootElement();
            
            // Only direct children of the root are visited, and the tag tests below ignore case,
            // so an element named task-holiday also counts as an item; elements nested deeper are
            // never seen.
            List items = root.elements();
            
            Iterator it = items.iterator();
            
            Element el = null;
            String name;
            int start, end;
            
            TaskHolidayInfo info = null;

            while(it.hasNext())
            {
                el = (Element)(it.next());
                if( el.getName().equalsIgnoreCase("TASK-HOLIDAY") )
                {
                    // dom4j's attributeValue returns null for a missing attribute; the null checks
                    // on start and end below turn that case into 0.
                    name = el.attributeValue("name");
                    info = new TaskHolidayInfo(name);
    
                    // A name already present in either map aborts the load, including names the
                    // maps held before this call, because items and groups share one namespace.
                    if(taskHolidays.containsKey(name))
                    {
                        throw new Exception(name + " item already exists" );
                    }

    				if(taskHolidayGroups.containsKey(name))
    				{
    					throw new Exception("HolidayTask name must not be same with HoliydayGroup [ " + name + "]" );
    				}
    				                
                    info.setBaseDay( el.attributeValue("baseday") );
                    info.setType( el.attributeValue("type") );
                    
                    String sStart = el.attributeValue("start");
                    if(sStart == null || sStart.length() == 0) sStart = "0";
                    
                    try
                    {
                    	start = Integer.parseInt(sStart);
                    }
                    catch(NumberFormatException e)
                    {
                    	// This exception is caught by the outer catch like any other, so the
                    	// caller gets it wrapped with the "holiday function is not used" prefix
                    	// after both maps are cleared.
                    	throw new SchedulerException("start value must be integer. [" + name + "]");
                    }
                    info.setStart( start );
                    
                    String sEnd = el.attributeValue("end");                    
                    // Same rule as start: missing or empty means 0, e.g. end="7" gives 7, while
                    // "seven" or a value beyond the int range aborts the load.
                    if(sEnd == null || sEnd.length() == 0) sEnd = "0";
                    
                    try
                    {
                    	end = Integer.parseInt(sEnd);
                    }
                    catch(NumberFormatException e)
                    {
                    	throw new SchedulerException("end value must be integer. [" + name + "]");
                    }
                                        
                    info.setEnd( end );
                                    
                    taskHolidays.put( info.getName(), info );
                }
            }

            TaskHolidayGroupInfo groupInfo = null;
            
            // A fresh iterator over the same children drives the second pass, so groups see every
            // item regardless of where they appear in the file.
            items = root.elements();
            it = items.iterator();
            
            while(it.hasNext())
            {
                el = (Element)(it.next());
                if( el.getName().equalsIgnoreCase("TASK-HOLIDAYGROUP") )
                {
                    name = el.attributeValue("name");
    
                    groupInfo = new TaskHolidayGroupInfo(name);
                    
                    if(taskHolidayGroups.containsKey(name))
                    {
                        throw new Exception(name + " group already exists" );
                    }

    				if(taskHolidays.containsKey(name))
    				{
    					throw new Exception("HolidayGroup name must not be same with HoliydayItem [ " + name + "]" );
    				}
    				                
                    // Every child element of a group is treated as a reference whatever its tag
                    // name, so each child needs a ref naming a loaded item.
                    List childItems = el.elements();
                    Iterator childIt = childItems.iterator();
                    String refName;
                    Element child = null;
                    
                    while( childIt.hasNext() )
                    {
                        child = (Element)(childIt.next());
    
                        refName = child.attributeValue("ref");
    
                        // For example, a ref of "B" when only "A" was loaded throws, and the catch
                        // then discards everything read so far.
                        if(taskHolidays.containsKey(refName))
                        {
                            groupInfo.addReference(refName);
                        }
                        else
                        {
                            throw new Exception( "HolidayGroup'ref Item is not exists ["+ refName + "]");
                        }
                    }
    
                    taskHolidayGroups.put(name, groupInfo);
                }
            }


        } catch (Exception e) {
            // clear() empties the maps completely, not just the entries added by this call.
            taskHolidays.clear();
            taskHolidayGroups.clear();

            throw new SchedulerException("Error Occured. holiday function is not used : " + e.getMessage(), e);

        } finally {
            document = null;
            sax = null;
        }

        //디버깅
        Iterator it = taskHolidays.keys();
        String key;
        TaskHolidayInfo hi = null;
        // This logging is reached only when loading succeeded, since the catch always throws; each
        // entry is logged at debug level through its toString.
        while(it.hasNext())
        {
            key = (String)it.next();
            hi = (TaskHolidayInfo)taskHolidays.get(key);
			cat.debug( "TaskHoliday=" + hi.toString() );
        }
        
        // 디버깅
        it = taskHolidayGroups.keys();
        TaskHolidayGroupInfo hgi = null;
        while(it.hasNext())
        {
            key = (String)it.next();
            hgi = (TaskHolidayGroupInfo)taskHolidayGroups.get(key);
			cat.debug( "TaskHolidayGroup=" + hgi.toString() );
        }
    }

    /**
     * Holiday 을 변경해 줌.
     * 
     @param taskHolidays TaskHolidayItem Map
     @param taskHolidayGroups TaskHolidayGroup Map 
     @param fileName file name
     */
    @Override
    public void save(OZMap taskHolidays, OZMap taskHolidayGroups, String fileName) throws SchedulerException
    {
        Document document = null;

        document = DocumentHelper.createDocument();        

        try
        {
			// TaskHoliday를 저장한다.
            document = DocumentHelper.createDocument();

            Iterator it = taskHolidays.keys();
            String key;

            Element root, item;

            // The root is attached to the document as it is created, and items and groups are
            // added to it directly, so no final append step is needed.
            Element root2 = document.addElement( "TASK-HOLIDAY-ROOT" );

            root = root2;
            item = null;
            
            
            TaskHolidayInfo hi = null;

            // Items come first, then groups, each in the order OZMap.keys yields; start and end
            // are written as decimal strings that load parses back unchanged.
            while(it.hasNext())
            {
                key = (String)it.next();
                hi = (TaskHolidayInfo)taskHolidays.get(key);

                item = root.addElement("TASK-HOLIDAY");
                
                item.addAttribute("name", hi.getName());
                item.addAttribute("baseday", hi.getBaseDay());
                item.addAttribute("type", hi.getType());
                item.addAttribute("start", String.valueOf(hi.getStart()));
                item.addAttribute("end", String.valueOf(hi.getEnd()));
            }
            
            it = taskHolidayGroups.keys();
            
            TaskHolidayGroupInfo hgi = null;
            String[] refs = null;
            while(it.hasNext())
            {
                key = (String)it.next();
                hgi = (TaskHolidayGroupInfo)taskHolidayGroups.get(key);

                item = root.addElement("TASK-HOLIDAYGROUP");
                item.addAttribute("name", hgi.getName());
                
                refs = hgi.getReferences();
                for(int i=0; i<refs.length; i++)
                {
                    // addElement returns the new ITEM child, so the chained addAttribute sets ref
                    // on that child rather than on the group.
                    item.addElement( "ITEM")
                    .addAttribute("ref", refs[i]);
                }                
            }

            // Pretty printing adds indentation and line breaks, and the UTF-8 setting applies to
            // both the XML declaration and the bytes written.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            
            //XML설정부분의 엔터를 없애자.
            format.setNewLineAfterDeclaration(false);            

            // The writer is closed after writing, which flushes and releases the stream.
            XMLWriter writer = new XMLWriter( new FileOutputStream( fileName ), format );
            try
            {
                // If write throws, the finally still closes the writer and the exception goes on
                // to the catch below.
                writer.write(document);
            }
            finally
            {
                writer.close();
            }
        }
        catch(Exception e)
        {
            // The exception is logged with its stack trace, but only its message is passed on in
            // the SchedulerException.
            cat.error("Error Occured for saving TaskHoliday.xml : " + e.getMessage(), e);
            throw new SchedulerException("Error Occured for saving TaskHoliday.xml : " + e.getMessage());
        }
        finally
        {
            document = null;
        }
    }
}
