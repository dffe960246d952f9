/*
 * Reads holiday items and holiday groups from an XML file into two caller-supplied OZMap
 * instances, and writes them back, using the Crimson DOM implementation. load first calls makeXml,
 * which creates a file holding only an empty TASK-HOLIDAY-ROOT when none exists. It then parses
 * the file and fills the maps in two passes: every TASK-HOLIDAY element first, then every
 * TASK-HOLIDAYGROUP. This order lets each group reference be checked against items already loaded.
 * Any failure empties both maps and surfaces as a SchedulerException, while save rebuilds the same
 * element layout from the maps and overwrites the file.
 */
package oz.scheduler.holiday.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.apache.crimson.jaxp.DocumentBuilderFactoryImpl;
import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oz.scheduler.SchedulerException;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;

/**
 * Crimson Holiday Parser
 *  
 */
public class CrimsonHolidayParser extends HolidayXmlParser 
{

    public CrimsonHolidayParser()
    {
        super();
    }

    @Override
    public void load(OZMap taskHolidays, OZMap taskHolidayGroups, String fileName) throws SchedulerException
    {
        DocumentBuilderFactoryImpl factory = null;
        DocumentBuilder parser = null;
        Document   document = null;

        // TaskHoliday Load
        try
        {
            makeXml(fileName);

            Class c = Class.forName( "org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");
            factory = ( DocumentBuilderFactoryImpl ) c.newInstance();
            // No DTD validation and no namespace processing are requested, so elements are matched
            // below by their plain tag strings.
            factory.setValidating( false );
            factory.setNamespaceAware( false );
    
            parser = factory.newDocumentBuilder();
            document = parser.parse(fileName);


            TaskHolidayInfo info = null;
            
            // getElementsByTagName returns matching elements anywhere below the root in document
            // order, not just direct children, and the tag match is exact and case-sensitive.
            NodeList items = document.getDocumentElement().getElementsByTagName("TASK-HOLIDAY");

            String name;
            int start, end;
            
            Element el = null;
            
            for(int i=0; i<items.getLength(); i++)
            {
                el = (Element)items.item(i);
                
                name = el.getAttribute("name");
                
                info = new TaskHolidayInfo(name);

                // These checks reject an item whose name is already in taskHolidays, including
                // entries the map held before this call, and an item named like an existing group;
                // both throws land in the catch below, which empties both maps.
                if(taskHolidays.containsKey(name))
                {
                    throw new Exception(name + " item already exists" );
                }

                if(taskHolidayGroups.containsKey(name))
                {
                    throw new Exception("HolidayTask name must not be same with HoliydayGroup [ " + name + "]" );
                }
                                
                info.setBaseDay( el.getAttribute("baseday") );
                info.setType( el.getAttribute("type") );
                
                String sStart = el.getAttribute("start");
                // DOM reports a missing attribute as an empty string, so an absent start becomes
                // 0. For example, start="" gives 0 and start="-2" gives -2, while "1.5" or a value
                // beyond the int range makes parseInt fail.
                if(sStart == null || sStart.length() == 0) sStart = "0";
                
                try
                {
                    start = Integer.parseInt(sStart);
                }
                catch(NumberFormatException e)
                {
                    // This SchedulerException is caught by the outer catch like any other
                    // exception, so the caller sees it wrapped, e.g. "Error Occured. holiday
                    // function is not used : start value must be integer. [x]".
                    throw new SchedulerException("start value must be integer. [" + name + "]");
                }
                info.setStart( start );
                
                String sEnd = el.getAttribute("end");
                // Same defaulting and parsing rule as for start: empty or missing means 0, and
                // anything parseInt rejects aborts the whole load.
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
            items = null;

            // TaskHolidayGroup Load
            TaskHolidayGroupInfo groupInfo = null;
            // Groups are read in a second pass over the whole document, so a group that appears in
            // the file before the items it refers to still resolves.
            items = document.getDocumentElement().getElementsByTagName("TASK-HOLIDAYGROUP");
            
            for(int i=0; i<items.getLength(); i++)
            {
                el = (Element)items.item(i);
                
                name = el.getAttribute("name");
                
                groupInfo = new TaskHolidayGroupInfo(name);
                    
                // A repeated group name or a group named like an item aborts the load, keeping
                // item and group names in one shared namespace.
                if(taskHolidayGroups.containsKey(name))
                {
                    throw new Exception(name + " group already exists" );
                }

                if(taskHolidays.containsKey(name))
                {
                    throw new Exception("HolidayGroup name must not be same with HoliydayItem [ " + name + "]" );
                }
                                
                // Every ITEM element anywhere under the group is taken as a reference; el is
                // reassigned to each child here, and the group element is not read again in this
                // iteration.
                NodeList childItems = el.getElementsByTagName("ITEM");
                String refName;                
                for(int j=0; j<childItems.getLength(); j++)
                {
                    el = (Element)childItems.item(j);
                    refName = el.getAttribute("ref");
    
                    // A reference must name an item already in taskHolidays. For example, a group
                    // with ref="B" when only "A" was loaded throws, and the whole load is
                    // discarded; a missing ref attribute reads as an empty string and is checked
                    // the same way.
                    if(taskHolidays.containsKey(refName))
                    {
                        groupInfo.addReference(refName);
                    }
                    else
                    {
                        throw new Exception( "HolidayGroup'ref Item is not exists ["+ refName + "]");
                    }                    
                }
                // The group is stored only after all of its references resolved.
                taskHolidayGroups.put(name, groupInfo);
            }
            items = null;

        } catch (Exception e) {
            // clear() removes every entry, including any the maps held before load was called, so
            // a failed load leaves no holidays or groups at all.
            taskHolidays.clear();
            taskHolidayGroups.clear();

            throw new SchedulerException("Error Occured. holiday function is not used : " + e.getMessage(), e);

        } finally {
            document = null;
            factory = null;
            parser = null;
        }


        //디버그깅
        Iterator it = taskHolidays.keys();
        String key;
        TaskHolidayInfo hi = null;
        // This logging runs only after a successful load, because the catch always throws; each
        // item and group is written at debug level through its toString.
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
     * @param taskHolidays TaskHolidayItem Map
     * @param taskHolidayGroups TaskHolidayGroup Map 
     * @param fileName file name
     */
    @Override
    public void save(OZMap taskHolidays, OZMap taskHolidayGroups, String fileName) throws SchedulerException
    {
        XmlDocument document = null;
        
        try
        {
            // Elements are created from this document and attached under a root that is itself
            // appended to the document only after all children are built.
            document = new XmlDocument();

            Element root, item, ref;
            root = document.createElement("TASK-HOLIDAY-ROOT");

            // Items are written first and groups second, each in the order OZMap.keys yields.
            // start and end are written as decimal strings such as "-2", which load parses back to
            // the same int.
            Iterator it = taskHolidays.keys();
            String key;
            TaskHolidayInfo hi = null;
            while(it.hasNext())
            {
                key = (String)it.next();
                hi = (TaskHolidayInfo)taskHolidays.get(key);

                item = document.createElement("TASK-HOLIDAY");

                item.setAttribute("name", hi.getName());
                item.setAttribute("baseday", hi.getBaseDay());
                item.setAttribute("type", hi.getType());
                item.setAttribute("start", String.valueOf(hi.getStart()));
                item.setAttribute("end", String.valueOf(hi.getEnd()));

                root.appendChild(item);
            }

            it = taskHolidayGroups.keys();
            TaskHolidayGroupInfo hgi = null;
            String[] refs = null;
            while(it.hasNext())
            {
                key = (String)it.next();
                hgi = (TaskHolidayGroupInfo)taskHolidayGroups.get(key);

                item = document.createElement("TASK-HOLIDAYGROUP");
                item.setAttribute("name", hgi.getName());
                
                refs = hgi.getReferences();
                // One ITEM child is added per reference, in the order getReferences returns them.
                for(int i=0; i<refs.length; i++)
                {
                    ref = document.createElement("ITEM");
                    ref.setAttribute("ref", refs[i]);
                    
                    item.appendChild( ref );
                }
                root.appendChild(item);                
            }
            
            document.appendChild(root);
    
            FileOutputStream stream = null;
            try
            {
                // Opening a FileOutputStream on an existing file truncates it, so the previous
                // contents are gone once this line runs, even if the write then fails.
                stream = new FileOutputStream(new File(fileName));
                // Write failures are logged here and passed on, so save reports them to the caller.
                document.write(stream);
            }
            catch (Exception e)
            {
                cat.error("Problem turning XML document into text string", e);
                throw e;
            }
            finally
            {
                // Errors from close are ignored so they cannot replace an exception already thrown
                // by the write.
                try { stream.close(); } catch (Exception ign) {}
            }
    

       } catch(Exception e) {
            // A write error is logged twice, once above and once here, and only its message, not
            // the exception itself, is carried into the SchedulerException.
            cat.error("Error Occured for saving TaskHoliday.xml : " + e.getMessage(), e);
            throw new SchedulerException("Error Occured for saving TaskHoliday.xml : " + e.getMessage());
        } finally {
            document = null;
        }
    }
}
