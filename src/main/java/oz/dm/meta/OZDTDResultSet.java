/*
 * Turns the flat value rows built from an XML document into a JDBC-style cursor over one data-set
 * window, and recursively into detail result sets for the windows nested under it. CreateRows must
 * run before any read. It calls loadFields to copy the window's field names and types and to map
 * each field to its column in the value rows. It then calls createDetailSets, which uses
 * collectRows to group consecutive value rows into one output record and mark them visited. For
 * every nested window name, a new OZDTDResultSet sharing the same valueRows is built from those
 * row numbers and added as a detail, while next, first and getString read the collected rows
 * through a cursor that starts before the first row.
 */
package oz.dm.meta;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.ResultSetMetaData;

import oz.dm.meta.xmldtd.Base64;
import oz.dm.meta.xmldtd.DataSetWindow;
import oz.dm.meta.xmldtd.NodeEntry;
import oz.dm.meta.xmldtd.ValueNode;
import oz.dm.meta.xmldtd.XMLDataSet;
import oz.dm.util.OZLinkedList;
import oz.uds.DetailList;
import oz.uds.OZMSIResultSet;
import oz.uds.ResultSetMetaSkeleton;

/**
 * OZDataResultSet for XML:DTD Multi-Set Data Model
 */
public class OZDTDResultSet extends OZMSIResultSet
{
	/**
	 * clone()
	 */
	public OZMSIResultSet copyMe() throws CloneNotSupportedException
	{
		// The superclass produces the instance; any result of another type is refused, because the
		// fields copied below exist only on this class.
		OZMSIResultSet msiRS = super.copyMe();

		if(msiRS instanceof OZDTDResultSet == false)
		{
			throw new CloneNotSupportedException();
		}
		
		OZDTDResultSet resultSet = (OZDTDResultSet)msiRS;
		
		resultSet.rowIndex = rowIndex;
		resultSet.fieldNames = (OZLinkedList)fieldNames.clone();
		resultSet.fieldTypes = (OZLinkedList)fieldTypes.clone();
		resultSet.rows = (OZLinkedList)rows.clone();
		resultSet.fieldTypeNames = (OZLinkedList)fieldTypeNames.clone();

		resultSet.window = window.copyMe(window.getDSWG());

		// fieldOrder is built only by loadFields, so copying expects CreateRows to have run on
		// this instance.
		resultSet.fieldOrder = new int[fieldOrder.length];
		for(int i=0; i<fieldOrder.length; i++)
		{
			resultSet.fieldOrder[i] = fieldOrder[i];	
		}

		resultSet.valueRows = (OZLinkedList)valueRows.clone();

		// The visited flags are copied element by element, so later collecting in the copy does
		// not mark rows in this set.
		resultSet.rowVisited = new boolean[this.rowVisited.length];
		for(int i=0; i<this.rowVisited.length; i++)
		{
			resultSet.rowVisited[i] = this.rowVisited[i];	
		}

		return resultSet;
	}
	
	/**
	 * The row cursor index
	 */
	private int rowIndex = -1;

	/**
	 * The results's field names list
	 */
	private OZLinkedList fieldNames = null;

	/**
	 * The results's field types list
	 */
	private OZLinkedList fieldTypes = null;

	/**
	 * The row values, one String[] per row
	 */
	private OZLinkedList rows = null;

	/**
	 * The results's field type names for "base64Binary" type
	 */
	private OZLinkedList fieldTypeNames = null;

	/**
	 * Window that supplies this set's field nodes (getNodeList) and the names of its nested
	 * windows (dswNames).
	 */
	private DataSetWindow window;
	/**
	 * For each field in node-list order, the index of its ValueNode inside a value row, taken by
	 * loadFields from the global field order list.
	 */
	private int[] fieldOrder;
	/**
	 * Each value row is a list of ValueNode columns; the same list object is handed to every
	 * nested detail set.
	 */
	private OZLinkedList valueRows;
	/**
	 * One flag per value row, set by collectRows once a row belongs to a record so that later
	 * start positions skip it; each result set keeps its own flags.
	 */
	private boolean[] rowVisited;

	
	/**
	 * constructor
	 */
	public OZDTDResultSet(DataSetWindow window, OZLinkedList valueRows)
	{
		this.window = window;
		// A null list is replaced by an empty one, so rowVisited gets length zero and CreateRows
		// walks no rows.
		this.valueRows = (valueRows==null ?  (new OZLinkedList()) : valueRows);

		this.setName(window.GetName());
		this.setMasterSetName(window.GetMasterSetName());

		rowVisited = new boolean[this.valueRows.size()];
		for(int i=0; i<rowVisited.length; i++)
			rowVisited[i] = false;

		this.fieldNames = new OZLinkedList();
		this.fieldTypes = new OZLinkedList();
		this.rows = new OZLinkedList();
		this.fieldTypeNames = new OZLinkedList();
	}

	/**
	 * Returns the name of the given java.sql.Types value.
	 */
	public static String TypeTable(int i)
	{
		if(i == java.sql.Types.BIT) return "BIT";
		if(i == java.sql.Types.TINYINT) return "TINYINT";
		if(i == java.sql.Types.SMALLINT) return "SMALLINT";
		if(i == java.sql.Types.INTEGER) return "INTEGER";
		if(i == java.sql.Types.BIGINT) return "BIGINT";
		if(i == java.sql.Types.FLOAT) return "FLOAT";
		if(i == java.sql.Types.REAL) return "REAL";
		if(i == java.sql.Types.DOUBLE) return "DOUBLE";
		if(i == java.sql.Types.NUMERIC) return "NUMERIC";
		if(i == java.sql.Types.DECIMAL) return "DECIMAL";
		if(i == java.sql.Types.CHAR) return "CHAR";
		if(i == java.sql.Types.VARCHAR) return "VARCHAR";
		if(i == java.sql.Types.LONGVARCHAR) return "LONGVARCHAR";
		if(i == java.sql.Types.DATE) return "DATE";
		if(i == java.sql.Types.TIME) return "TIME";
		if(i == java.sql.Types.TIMESTAMP) return "TIMESTAMP";
		if(i == java.sql.Types.BINARY) return "BINARY";
		if(i == java.sql.Types.VARBINARY) return "VARBINARY";
		if(i == java.sql.Types.LONGVARBINARY) return "LONGVARBINARY";
		// Every code not matched above returns this string, which getMetaData then reports as the
		// column type.
		return "OHTER";
	}

	
	/**
	 * loadFields [private]
	 */
	private void loadFields()
	{			
		OZLinkedList nodeList = window.getNodeList();
		// One slot per node; a slot whose uniqueName is not in the order list, or every slot when
		// the list is null, stays 0 and so reads the first column.
		fieldOrder = new int[nodeList.size()];

		for(int i=0; i<nodeList.size(); i++)
		{
			NodeEntry node = (NodeEntry)nodeList.get(i);
			// These lists are appended to, not reset, so each call adds another set of entries.
			this.fieldNames.addLast(node.name);
			this.fieldTypes.addLast(TypeTable(node.dataType));
			this.fieldTypeNames.addLast(node.dataTypeName);

			// creates the list for the field order
			String key = node.uniqueName;
			OZLinkedList orderList = XMLDataSet.GetFieldOrder();
			if (orderList== null)
				continue;
			for(int j=0; j<orderList.size(); j++)
			{
				if(key.equals((String)orderList.get(j)))
				{
					// If the order list is [a, b, c] and this node's uniqueName is c,
					// fieldOrder[i] becomes 2, so collectRows reads the third ValueNode of every
					// row for this field.
					fieldOrder[i] = j;
					break;
				}
			}
		}

	}

	/**
	 * Adds the row numbers not yet contained in parentRows.
	 */
	private void mergeRowNos(OZLinkedList rows, OZLinkedList parentRows)
	{
		// Each number is checked linearly against parentRows; for rows [3, 5] and parentRows [5],
		// only 3 is appended, giving [5, 3].
		for(int i=0; i<rows.size(); i++)
		{
			int rowNO = ((Integer)rows.get(i)).intValue();
			boolean isHit = false;
			for(int j=0; j<parentRows.size(); j++)
			{
				if(((Integer)parentRows.get(j)).intValue() == rowNO)
				{
					isHit = true;	
					break;
				}
			}
			if(!isHit) // add row number
			{
				parentRows.add(new Integer(rowNO));
			}
		}

	}


	/**
	 * Drops every line-feed character and keeps everything else, including carriage returns and
	 * spaces; getBinaryStream applies it to base64Binary text before decoding, so "ab\ncd" becomes
	 * "abcd".
	 */
	private String createDetailList(String str)
	{
		StringBuffer val = new StringBuffer();
		for (int i=0; i<str.length(); i++)
		{
			if (str.charAt(i) != '\n')
				val.append(str.charAt(i));
		}
		return val.toString();
	}	

	/**
	 * Collects the record starting at the given row, adds its values to the rows
	 * and marks the covered rows as visited. Returns null when a visited row is reached.
	 */
	private OZLinkedList collectRows(int rowNo)
	{
		OZLinkedList currentRowNOs = null;
		int currentRowIndex = rowNo;
		int readCount = 0;
		// Example with no nested windows, where rows 0 to 2 have non-empty values only in row 0
		// and row 2. Starting at 0, row 0 is stored, empty row 1 extends the record and row 2 ends
		// it, so [0] is returned. Starting at 1 stores nothing and returns [1]. Starting at 2
		// stores row 2 and returns [2] at the end of the list.
		while(!rowVisited[currentRowIndex])
		{
			String[] fieldValues = new String[fieldOrder.length];
			OZLinkedList cols = (OZLinkedList)valueRows.get(currentRowIndex++);

			boolean zeroFlag = true;
			for(int j=0; j<fieldOrder.length; j++)
			{
				ValueNode vn = (ValueNode)cols.get(fieldOrder[j]);
				
				// Null and whitespace-only values become "", while a value with content keeps its
				// original untrimmed text.
				fieldValues[j] = (vn.value==null?null:vn.value.trim());
				if(fieldValues[j] == null)
					fieldValues[j] = "";
				
				if(!fieldValues[j].equals(""))
					fieldValues[j] = vn.value;
				
				if(!fieldValues[j].equals(""))
				{
					zeroFlag = false;
					// After the record's first row has been read, a non-empty field means this row
					// starts the next record, so the scan stops and the row is not stored.
					if(readCount > 0)
						break;
				}
				OZLinkedList rowNOs = vn.rowNOs;
				
				// Row numbers are seeded from the first field examined: only this row's own index
				// when there are no nested windows, otherwise that ValueNode's rowNOs list.
				if(currentRowNOs==null)
				{
					currentRowNOs = new OZLinkedList();
					
					if (window.dswNames == null) // the uppermost row number
						currentRowNOs.add(new Integer(currentRowIndex-1));
					else
					{
						for(int k=0; k<rowNOs.size(); k++)
							currentRowNOs.addLast((Integer)rowNOs.get(k));
					}
					
				}
				else if(j+1==fieldOrder.length && vn.id==-1 && vn.pid==-1) // last field
				{
					// Among the later fields, only the last one, and only when its id and pid are
					// both -1, adds its rowNOs, merged without duplicates.
					mergeRowNos(rowNOs, currentRowNOs);
				}
			}

			// Only the first row read is stored, and only if it has a non-empty value; an
			// all-empty first row adds nothing to rows.
			if(!zeroFlag && readCount == 0)
			{
				rows.addLast(fieldValues);
			}

			// a non-empty row after the first one starts the next record
			if(zeroFlag || readCount <= 0)
			{
				// Empty rows and the first row extend the record; reaching the end of valueRows
				// falls through to finish it instead of reading past the list.
				readCount++;

				if(currentRowIndex < valueRows.size())
					continue;
			}

			if(currentRowNOs==null)
				currentRowNOs = new OZLinkedList();

			// Every collected row number is marked, so later createDetailSets calls starting at
			// those rows get null and build nothing.
			for(int i=0; i<currentRowNOs.size(); i++)
			{
				Integer intObj = (Integer)currentRowNOs.get(i);
				rowVisited[intObj.intValue()] = true;

			}
			
			return currentRowNOs;
		}

		return null;
	}

	
	private void createDetailSets(int rowNo)
	{
		// A null result means the start row already belongs to a record, so no detail sets are
		// built for it.
		OZLinkedList rowNOs = collectRows(rowNo);
		if(rowNOs==null)
			return;

		if (window.dswNames == null)
			return;
		
		// Each nested window gets its own result set over the shared valueRows, limited to this
		// record's row numbers, and is registered through the inherited addDetailResultSet.
		for(int i=0; i<window.dswNames.size(); i++)
		{

			String name = (String)window.dswNames.get(i);
			DataSetWindow dswNest = window.getDSWG().GetDataSetWindow(name);
			OZDTDResultSet resultSet = new OZDTDResultSet(dswNest, valueRows);
			resultSet.CreateRows(rowNOs);
			addDetailResultSet(resultSet);
		}
	}

	public void CreateRows(OZLinkedList rowNOs)
	{
		// Fields are loaded first because collectRows reads every value row through fieldOrder.
		loadFields();

		// A null list means a top-level set, which tries every value row as a record start; nested
		// sets receive only their parent record's row numbers.
		if(rowNOs == null)
		{
			for(int i=0; i<valueRows.size(); i++)
			{
				createDetailSets(i);
			}
		}
		else
		{
			for(int i=0; i<rowNOs.size(); i++)
			{
				int no = ((Integer)rowNOs.get(i)).intValue();
				createDetailSets(no);
			}
		}
	}

	/**
	 * Returns the value of the 1-based column of the current row.
	 */
	public String getString(int columnIndex)
	{
		// columnIndex is 1-based and bounded by the field count; before the first next() rowIndex
		// is -1, so null is returned.
		if(columnIndex < 1 || columnIndex > fieldOrder.length)
			return null;

		if(rowIndex < 0 || rowIndex >= rows.size())
		{
			return null;
		}

		return ((String[])rows.get(rowIndex))[columnIndex - 1];
		
	}

	/**
	 * Returns the value of the named column of the current row.
	 */
	public String getString(String columnName)
	{
		boolean isFind = false;
		// index counts positions from 1 so it can go straight to getString(int); for names [id,
		// name], "name" gives 2, and the first matching name wins.
		int index = 0;
		for(int i=0; i < fieldNames.size(); i++)
		{
			index++;
			if(((String)fieldNames.get(i)).equals(columnName)){ isFind = true; break; }
		}

		if(isFind == false)
		{
			return null;
		}
		
		return getString(index);
	}

	/**
	 * Retrieves the value of a column as InputStream.
	 */
	public InputStream getBinaryStream(String columnName)
	{
		boolean isFind = false;
		int index = 0;
		for(int i=0; i < fieldNames.size(); i++)
		{
			index++;
			if(((String)fieldNames.get(i)).equals(columnName)){ isFind = true; break; }
		}

		if(isFind == false || getString(index) == null)
			return null;

		// Only fields whose type name is base64Binary in any case are decoded; other values become
		// their bytes in the platform default charset.
		boolean isBase64Type = ((String)fieldTypeNames.get(index-1)).
			equalsIgnoreCase("base64Binary");
		byte[] val = null;
		if (isBase64Type)
			val = Base64.decode(createDetailList(getString(index)));
		else
			val = getString(index).getBytes();

		return new DataInputStream(new ByteArrayInputStream(val));
	}

	/**
	 * next()
	 */
	public boolean next()
	{
		// When the cursor would pass the end it is stepped back onto the last row: with 2 rows the
		// calls return true, true, then false with rowIndex still 1.
		rowIndex++;

		if(rowIndex >= rows.size())
		{
			rowIndex--;
			return false;
		}
		
		return true;
	}

	/**
	 * close()
	 */
	public void close(){}

	/**
	 * wasNull()
	 */
	public boolean wasNull()
	{
		// Always false, even for empty XML values that collectRows stored as "".
		return false;
	}

	/**
	 * getMetaData()
	 */
	public ResultSetMetaData getMetaData()
	{
		// Column types are the names produced by TypeTable, not java.sql.Types codes.
		String[] columnNames = new String[fieldNames.size()];
		String[] columnTypes = new String[fieldTypes.size()];

		for(int i=0; i < fieldNames.size(); i++)
		{
			columnNames[i] = (String)fieldNames.get(i);
		}

		for(int i=0; i < fieldTypes.size(); i++)
		{
			columnTypes[i] = (String)fieldTypes.get(i);
		}

		return new ResultSetMetaSkeleton(columnNames, columnTypes);
	}

	/**
	 * first()
	 */
	public boolean first()
	{
		// Moves the cursor before the first row rather than onto it, so the next next() reads row
		// 0; returns true even when there are no rows.
		rowIndex=-1;
		return true;
	}

	/**
	 * Writes field names and stored rows to standard output, then recurses into each detail result
	 * set of each DetailList in the inherited details collection, casting each to OZDTDResultSet.
	 */
	public void PrintInfo()
	{
		System.out.println();
		System.out.println();
		System.out.println("###########################################");
		System.out.println("<< --- OZDataResultSet Information --- >>");
		System.out.println("<< --- field names --- >>");
		for(int j=0; j<fieldNames.size(); j++)
		{
			System.out.println("\tname : " + (String)fieldNames.get(j));
		}
		System.out.println();

		System.out.println("<< --- Value Array --- >>");
		for(int i=0; i<rows.size(); i++)
		{
			String[] fs = (String[])rows.get(i);
			System.out.print("row[" + i +"] : ");
			for(int j=0; j<fs.length; j++)
			{
				System.out.print("\t" + fs[j]);
			}
			System.out.println();
		}
		System.out.println();

		System.out.println("<<<<< ----- CHILDREN SET ----- >>>>>");
		for(int i=0; i<details.size(); i++)
		{
			DetailList detailList = (DetailList)details.elementAt(i);
			for(int j=0; j<detailList.countDetailResultSet(); j++)
			{
				OZDTDResultSet resultSet = (OZDTDResultSet)(detailList).getDetailResultSet(j);
				resultSet.PrintInfo();
			}
		}

		System.out.println("###########################################");
		System.out.println();
		System.out.println();
	}
}
