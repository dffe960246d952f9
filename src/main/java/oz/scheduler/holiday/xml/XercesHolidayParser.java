/*
 * Reads holiday items and groups from an XML file with the Xerces DOM parser and writes them back
 * with the Xerces serializer. load calls makeXml so a missing file starts as an empty
 * TASK-HOLIDAY-ROOT, then parses it and fills taskHolidays from every TASK-HOLIDAY element before
 * filling taskHolidayGroups from every TASK-HOLIDAYGROUP. This order lets each group's ITEM
 * references be checked against loaded items. Any error empties both maps and is rethrown as a
 * SchedulerException. save rebuilds the same layout from the maps and serializes it, indented and
 * UTF-8, over the file.
 */
package oz.scheduler.holiday.xml;

import java.io.FileOutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oz.scheduler.SchedulerException;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;

/**
 * Xerces Parser
 *  
 */
public class XercesHolidayParser extends HolidayXmlParser
{
    public XercesHolidayParser()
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

            // The Xerces factory is instantiated directly rather than looked up through JAXP, so
            // load always parses with Xerces.
            factory = new DocumentBuilderFactoryImpl();

            factory.setValidating( false );
            // Even with namespace awareness on, getElementsByTagName matches the qualified tag
            // name, so unprefixed tags such as TASK-HOLIDAY are found as written.
            factory.setNamespaceAware( true );
            // External DTD loading and external general and parameter entities are turned off, so
            // the parser does not fetch a DTD or resolve entities from outside the file.
            factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", new Boolean( false ));
            factory.setAttribute("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
            factory.setAttribute("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
    
            parser = factory.newDocumentBuilder();
            document = parser.parse(fileName);

            
            TaskHolidayInfo info = null;
            
            // Matches are taken from anywhere below the root in document order, not only from
            // direct children, and the tag comparison is case-sensitive.
            NodeList items = document.getDocumentElement().getElementsByTagName("TASK-HOLIDAY");

            String name;
            int start, end;
            
            Element el = null;
            
            for(int i=0; i<items.getLength(); i++)
            {
                el = (Element)items.item(i);
                
                name = el.getAttribute("name");
                
                
                info = new TaskHolidayInfo(name);

                // Duplicate item names, including names already in the map before this call, and
                // names used by a group abort the whole load through the catch below.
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
                // An absent start reads as an empty string and becomes 0; for example, "-1" parses
                // to -1, while "2.5" or a value beyond the int range fails.
                if(sStart == null || sStart.length() == 0) sStart = "0";
                
                try
                {
                    start = Integer.parseInt(sStart);
                }
                catch(NumberFormatException e)
                {
                    // This is caught by the outer catch, so the caller sees it prefixed with
                    // "Error Occured. holiday function is not used : " after both maps are
                    // cleared.
                    throw new SchedulerException("start value must be integer. [" + name + "]");
                }
	            
                info.setStart( start );
                
                String sEnd = el.getAttribute("end");
                // end follows the same rule as start: empty or missing means 0, and a non-integer
                // aborts the load.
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
            
            // The second pass over the whole document means a group may precede its items in the
            // file and still resolve.
            items = document.getDocumentElement().getElementsByTagName("TASK-HOLIDAYGROUP");
            
            for(int i=0; i<items.getLength(); i++)
            {
                el = (Element)items.item(i);
    
                name = el.getAttribute("name");
                
                groupInfo = new TaskHolidayGroupInfo(name);
                
                // Group names must be unique and must not match any item name, so the two maps
                // never share a key.
                if(taskHolidayGroups.containsKey(name))
                {
                	throw new Exception(name + " group already exists" );
                }
                
				if(taskHolidays.containsKey(name))
				{
					throw new Exception("HolidayGroup name must not be same with HoliydayItem [ " + name + "]" );
				}
				                
                // Every ITEM descendant of the group counts as a reference; el is reassigned to
                // each child, and the group element is not used again in this iteration.
                NodeList childItems = el.getElementsByTagName("ITEM");
                
                String refName;
                
                for(int j=0; j<childItems.getLength(); j++)
                {
                    el = (Element)childItems.item(j);
                    refName = el.getAttribute("ref");
                    
                    // A reference to a name not in taskHolidays, such as ref="B" when only "A" was
                    // loaded, throws; a missing ref reads as an empty string and is checked the
                    // same way.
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
            items = null;

        } catch (Exception e) {
        	// clear() removes all entries, including those present before load was called, so a
        	// failed load leaves both maps empty.
        	taskHolidays.clear();
        	taskHolidayGroups.clear();

            throw new SchedulerException("Error Occured. holiday function is not used : " + e.getMessage(), e);
            
        } finally {
            document = null;
            factory = null;
            parser = null;
        }

        //디버깅
        Iterator it = taskHolidays.keys();
        String key;
        TaskHolidayInfo hi = null;
        // This logging is reached only after a successful load, because the catch always throws;
        // each entry is logged at debug level through its toString.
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
        org.w3c.dom.Document document = null;

        try
        {
            // The document comes from the JAXP default factory, which need not be the Xerces class
            // used by load; only standard DOM calls are made on it.
            document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            
            Iterator it = taskHolidays.keys();
            String key;
            Element root, item;
                
            root = document.createElement( "TASK-HOLIDAY-ROOT" );
            item = null;

            TaskHolidayInfo hi = null;
            // Items are added before groups, each in the order OZMap.keys yields, with start and
            // end written as decimal strings that load reads back as the same ints.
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
            Element ref = null;            
            while(it.hasNext())
            {
                key = (String)it.next();
                hgi = (TaskHolidayGroupInfo)taskHolidayGroups.get(key);

                item = document.createElement("TASK-HOLIDAYGROUP");
                item.setAttribute("name", hgi.getName());
                
                refs = hgi.getReferences();
                // One ITEM child is created per reference, in the order getReferences returns
                // them.
                for(int i=0; i<refs.length; i++)
                {
                    ref = document.createElement("ITEM");
                    ref.setAttribute("ref", refs[i]);
                    
                    item.appendChild( ref );
                }

                root.appendChild(item);
            }

            // The root is attached to the document only after all items and groups are under it.
            document.appendChild(root);

            // The format is derived from the document and then set to UTF-8 with indenting, so the
            // file is written as readable, line-broken XML.
            OutputFormat format = new org.apache.xml.serialize.OutputFormat(document);
            format.setEncoding("UTF-8");            
            format.setIndenting(true);

            // The stream is closed after serializing, which releases the file.
            FileOutputStream stream = new FileOutputStream( fileName );
            try
            {
                // If serialize throws, the finally below still closes the stream and the exception
                // moves on to the outer catch.
                XMLSerializer serializer = new XMLSerializer( stream, format );
                serializer.serialize(document);
            }
            finally
            {
                stream.close();
            }

        } catch(Exception e) {
            // The exception is logged with its stack trace, but only its message is passed on in
            // the SchedulerException.
            cat.error("Error Occured for saving TaskHoliday.xml : " + e.getMessage(), e);
            throw new SchedulerException("Error Occured for saving TaskHoliday.xml : " + e.getMessage());
        } finally {
            document = null;
        }
    }
}
