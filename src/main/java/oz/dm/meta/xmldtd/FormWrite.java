/*
 * Builds an XML document that describes a DataSetWindowGrp under a single OZDTDSTORE root and
 * writes it out as serialized text. A FormWrite first gets an empty DOM document and an output
 * stream: a file when given a path, or an in-memory buffer otherwise. SetDataSetWindowGrp then
 * supplies the group, SetDocument adds the root and lets the group write its content into it, and
 * Write serializes the document through toString and sends the bytes to the stream. getOutString
 * returns the same text re-decoded as EUC-KR, and the static DoTest methods build sample groups
 * and run this sequence.
 */
package oz.dm.meta.xmldtd;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances are single-use: SetDocument gives the document its one root and Write closes the
 * stream, so each output needs a new FormWrite.
 */
public class FormWrite {

	/**
	 * DOM tree that SetDocument fills and toString reads; it is created once per instance in the
	 * constructor.
	 */
	private Document document;
	/**
	 * Source of the document content; it must be set before SetDocument, which calls its Write.
	 */
	private DataSetWindowGrp dataSetWindowGrp;
	/**
	 * Set only by the path constructor; the no-argument constructor leaves it null.
	 */
	private String filePath;
	/**
	 * Target of Write: either a PrintStream over a buffered file stream or a
	 * ByteArrayOutputStream.
	 */
	private OutputStream outputStream = null;

	/**
	 * Opens the output file right away, so the file at _filePath is created or truncated during
	 * construction, before any content exists.
	 */
	public FormWrite(String _filePath){
		try{
			// Parser setup failures are caught here without any output, and document then stays
			// null.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.newDocument();
		}
		catch (Exception e) {
		}
		filePath = _filePath;
		try{
			// The stream is buffered, so nothing reaches the file until Write flushes it; Write
			// passes raw bytes, so PrintStream adds no character encoding of its own.
			outputStream = new java.io.PrintStream( new BufferedOutputStream(new FileOutputStream(filePath)) );
		} catch (Exception e) {
			// If the file cannot be opened, outputStream stays null and only a stack trace shows
			// it; Write then catches the resulting exception and prints it.
			e.printStackTrace();
		}

	}

	/**
	 * In-memory variant: serialized bytes go to a ByteArrayOutputStream instead of a file, and
	 * filePath stays null.
	 */
	public FormWrite(){
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.newDocument();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try{
			// Closing a ByteArrayOutputStream has no effect, so its bytes remain in memory after
			// Write closes it.
			outputStream = new ByteArrayOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Keeps the group by reference, so changes made to it before SetDocument still appear in the
	 * output.
	 */
	public void SetDataSetWindowGrp(DataSetWindowGrp _dataSetWindowGrp ){
		dataSetWindowGrp = _dataSetWindowGrp;
	}

	/**
	 * Call once, after SetDataSetWindowGrp. A second call appends a second root element, which a
	 * DOM Document rejects, and a missing group ends in a NullPointerException.
	 */
	public void SetDocument(){
		Element peRoot  = document.createElement( "OZDTDSTORE");
		document.appendChild( peRoot );
		// The group gets the document, to create nodes, and the root, to attach them to; all of
		// its content ends up under OZDTDSTORE.
		dataSetWindowGrp.Write(document, peRoot );

	}

	/**
	 * Call after SetDocument and only once, since the stream is closed at the end. Any failure,
	 * including a null result from toString, is printed to standard output rather than thrown.
	 */
	public void Write(){
		try{
			// getBytes uses the encoding set in the OutputFormat, so the file bytes match the
			// encoding named in the XML declaration.
			outputStream.write(toString().getBytes(new OutputFormat( document ).getEncoding()));
			// Flushing pushes the buffered bytes through to the file before the close.
			outputStream.flush();
			outputStream.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Serializes the current document to a String and returns null if serialization throws. It
	 * does not touch outputStream, so it can be called repeatedly, even after Write.
	 */
	public String toString(){
		String out = null;
		try{
			// An OutputFormat built from the document takes its settings from it, including the
			// encoding that Write also reads.
			OutputFormat format = new OutputFormat( document );
			StringWriter stringOut = new StringWriter();
			XMLSerializer Serial = new XMLSerializer( stringOut, format);
			// The returned DOM serializer is not kept; the serialization below goes through
			// XMLSerializer directly.
			Serial.asDOMSerializer();
			// Only the document element is serialized, that is the OZDTDSTORE root and whatever
			// the group wrote under it.
			Serial.serialize( document.getDocumentElement() );
			out = stringOut.toString();

		} catch (Exception e) {
			System.out.println(e.toString());
		}

		return out;
	}


	/**
	 * Encodes the serialized text with the platform default charset and decodes those bytes as
	 * EUC-KR. Where the default charset writes ASCII as single bytes, ASCII text passes through
	 * unchanged; other characters come back intact only when the default charset is EUC-KR.
	 * Returns null when either step throws, including when toString returned null.
	 */
	public String getOutString(){
		String out = toString();
		String outEng = null;

		try{
			byte[] bStr=out.getBytes();
			outEng = new String(bStr,"EUC-KR");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outEng;
	}

	/**
	 * Builds a two-window master/detail sample: window parent with one attribute entry, and window
	 * child with three element entries whose master is parent. It writes the result to a file and
	 * prints both string forms.
	 */
	public static void DoTestOne(){
		DataSetWindowGrp _dataSetWindowGrp = null;
		DataSetWindow _dataSetWindow = null;
		FormWrite _formWrite = null;

		// test  start : page 1.
		_dataSetWindowGrp = new DataSetWindowGrp();
		// The window knows its group from construction, but it only becomes part of the output
		// once it is passed to Add below.
		_dataSetWindow = new DataSetWindow( _dataSetWindowGrp);
		_formWrite = new FormWrite("d:\\book_out1.xml");
		NodeEntry  _nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("isbn");
		// In these samples depth counts the element steps in uniqueName: /booklist/book@isbn has
		// booklist and book, so depth 2, while /booklist/book/title has three steps, so depth 3.
		_nodeEntry.uniqueName = new String("/booklist/book@isbn");
		_nodeEntry.dataType =  -1;
		// Across the samples, entries whose uniqueName ends in an @ attribute use nodeType 0, and
		// element paths use nodeType 1.
		_nodeEntry.nodeType =  0;
		_nodeEntry.isMovable =  true;
		_nodeEntry.depth = 2;
		_dataSetWindow.add( _nodeEntry);
		_dataSetWindow.SetName("parent");
		_dataSetWindow.SetMasterSetName("");	// parent.
		// The master window is added before the child that refers to it by name.
		_dataSetWindowGrp.Add( _dataSetWindow);

		// page 2. or child
		_dataSetWindow = new DataSetWindow( _dataSetWindowGrp);
		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("title");
		_nodeEntry.uniqueName = new String("/booklist/book/title");
		_nodeEntry.dataType =  -1;
		_nodeEntry.nodeType =  1;
		_nodeEntry.isMovable =  true;
		_nodeEntry.depth = 3;
		_dataSetWindow.add( _nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("author");
		_nodeEntry.uniqueName = new String("/booklist/book/author");
		_nodeEntry.dataType =  -1;
		_nodeEntry.nodeType =  1;
		_nodeEntry.isMovable =  true;
		_nodeEntry.depth = 3;
		_dataSetWindow.add( _nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("price");
		_nodeEntry.uniqueName = new String("/booklist/book/price");
		_nodeEntry.dataType =  -1;
		_nodeEntry.nodeType =  1;
		_nodeEntry.isMovable =  true;
		_nodeEntry.depth = 3;
		_dataSetWindow.add( _nodeEntry);

		_dataSetWindow.SetName("child");
		// The child links to its master only through the name string given to the first window, so
		// the two must match exactly.
		_dataSetWindow.SetMasterSetName("parent");


		// add data set
		_dataSetWindowGrp.Add( _dataSetWindow);
		_dataSetWindowGrp.setDesignTimeXMLURI( "D:/Data/g4c/booklist.xml");

		// dump
		_formWrite.SetDataSetWindowGrp( _dataSetWindowGrp);
		_formWrite.SetDocument();
		// Write has closed the file stream, yet the two calls below still work because they
		// re-serialize the in-memory document.
		_formWrite.Write();
		System.out.println("toString : <"+_formWrite.toString()+">");
		System.out.println("getOutString : <"+_formWrite.getOutString()+">");
	}



	/**
	 * Same shape as DoTestOne, but the child entries sit under /booklist/info while the parent
	 * attribute stays under /booklist/book, so the two windows cover different branches.
	 */
	public static void DoTestTwo(){
		DataSetWindowGrp _dataSetWindowGrp = null;
			DataSetWindow _dataSetWindow = null;
			FormWrite _formWrite = null;

			// test  start : page 1.
			_dataSetWindowGrp = new DataSetWindowGrp();
			_dataSetWindow = new DataSetWindow( _dataSetWindowGrp);
			_formWrite = new FormWrite("d:\\book_out2.xml");
			NodeEntry  _nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("isbn");
			_nodeEntry.uniqueName = new String("/booklist/book@isbn");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  0;
			_nodeEntry.isMovable =  true;
			_nodeEntry.depth = 2;
			_dataSetWindow.add( _nodeEntry);
			_dataSetWindow.SetName("parent");
			_dataSetWindow.SetMasterSetName("");	// parent.
			_dataSetWindowGrp.Add( _dataSetWindow);

			// page 2. or child
			_dataSetWindow = new DataSetWindow( _dataSetWindowGrp);
			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("title");
			_nodeEntry.uniqueName = new String("/booklist/info/title");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  1;
			_nodeEntry.isMovable =  true;
			_nodeEntry.depth = 3;
			_dataSetWindow.add( _nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("author");
			_nodeEntry.uniqueName = new String("/booklist/info/author");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  1;
			_nodeEntry.isMovable =  true;
			_nodeEntry.depth = 3;
			_dataSetWindow.add( _nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("price");
			_nodeEntry.uniqueName = new String("/booklist/info/price");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  1;
			_nodeEntry.isMovable =  true;
			_nodeEntry.depth = 3;
			_dataSetWindow.add( _nodeEntry);

			_dataSetWindow.SetName("child");
			_dataSetWindow.SetMasterSetName("parent");


			// add data set
			_dataSetWindowGrp.Add( _dataSetWindow);
			_dataSetWindowGrp.setDesignTimeXMLURI( "D:/Data/g4c/booklist2.xml");

			// dump
			_formWrite.SetDataSetWindowGrp( _dataSetWindowGrp);
			_formWrite.SetDocument();
			_formWrite.Write();
			System.out.println("toString : <"+_formWrite.toString()+">");
			System.out.println("getOutString : <"+_formWrite.getOutString()+">");
	}
	/**
	 * Same two-window layout with Korean element names and deep paths, which puts non-ASCII text
	 * into the file name, the entries and the design-time URI, where the encoding handling in
	 * Write and getOutString applies.
	 */
	public static void DoTestThree(){
		DataSetWindowGrp _dataSetWindowGrp = null;
			DataSetWindow _dataSetWindow = null;
			FormWrite _formWrite = null;

			// test  start : page 1.
			_dataSetWindowGrp = new DataSetWindowGrp();
			_dataSetWindow = new DataSetWindow( _dataSetWindowGrp);
			_formWrite = new FormWrite("d:\\어업권원부등초본_out.xml");
			NodeEntry  _nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("어업권등록부어장의번호");
			_nodeEntry.uniqueName = new String("/어업권원부등초본/OUT-어업권원부등초본/어업권등록부/어업권등록부표제부/어업권등록부표제부상단/어업권등록부어장의번호");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  1;
			_nodeEntry.isMovable =  true;
			// Depth 6 matches the six element steps in the uniqueName path; the child entries
			// below have one more step and depth 7.
			_nodeEntry.depth = 6;
			_dataSetWindow.add( _nodeEntry);
			_dataSetWindow.SetName("parent");
			_dataSetWindow.SetMasterSetName("");	// parent.
			_dataSetWindowGrp.Add( _dataSetWindow);

			// page 2. or child
			_dataSetWindow = new DataSetWindow( _dataSetWindowGrp);
			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("어업권등록부면허시작");
			_nodeEntry.uniqueName = new String("/어업권원부등초본/OUT-어업권원부등초본/어업권등록부/어업권등록부표제부/어업권등록부표제부상단/어업권등록부면허기간/어업권등록부면허시작");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  1;
			_nodeEntry.isMovable =  true;
			_nodeEntry.depth = 7;
			_dataSetWindow.add( _nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("어업권등록부면허종료");
			_nodeEntry.uniqueName = new String("/어업권원부등초본/OUT-어업권원부등초본/어업권등록부/어업권등록부표제부/어업권등록부표제부상단/어업권등록부면허기간/어업권등록부면허종료");
			_nodeEntry.dataType =  -1;
			_nodeEntry.nodeType =  1;
			_nodeEntry.isMovable =  true;
			_nodeEntry.depth = 7;
			_dataSetWindow.add( _nodeEntry);

			_dataSetWindow.SetName("child");
			_dataSetWindow.SetMasterSetName("parent");


			// add data set
			_dataSetWindowGrp.Add( _dataSetWindow);
			_dataSetWindowGrp.setDesignTimeXMLURI( "D:/Data/g4c/어업권원부등초본.xml");

			// dump
			_formWrite.SetDataSetWindowGrp( _dataSetWindowGrp);
			_formWrite.SetDocument();
			_formWrite.Write();
			System.out.println("toString : <"+_formWrite.toString()+">");
			System.out.println("getOutString : <"+_formWrite.getOutString()+">");



	}

		/**
		 * A single window with four element entries and an empty master name, so it has no master.
		 * Only the file is written and nothing is printed.
		 */
		public static void DoTestFour() {
			DataSetWindowGrp _dataSetWindowGrp = null;
			DataSetWindow _dataSetWindow = null;
			FormWrite _formWrite = null;

			_dataSetWindowGrp = new DataSetWindowGrp();
			_dataSetWindow = new DataSetWindow(_dataSetWindowGrp);
			_formWrite = new FormWrite("d:\\p_out.xml");

			NodeEntry _nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("question");
			_nodeEntry.uniqueName = new String("/flashcards/flashcard/question");
			// From here on the tests use dataType 12 and set visible, whereas the first three use
			// -1 and leave visible unset.
			_nodeEntry.dataType = 12;
			_nodeEntry.nodeType = 1;
			_nodeEntry.isMovable = true;
			_nodeEntry.depth = 3;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("answer");
			_nodeEntry.uniqueName = new String("/flashcards/flashcard/answer");
			_nodeEntry.dataType = 12;
			_nodeEntry.nodeType = 1;
			_nodeEntry.isMovable = true;
			_nodeEntry.depth = 3;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("author");
			_nodeEntry.uniqueName = new String("/flashcards/flashcard/author");
			_nodeEntry.dataType = 12;
			_nodeEntry.nodeType = 1;
			_nodeEntry.isMovable = true;
			_nodeEntry.depth = 3;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("comment");
			_nodeEntry.uniqueName = new String("/flashcards/flashcard/comment");
			_nodeEntry.dataType = 12;
			_nodeEntry.nodeType = 1;
			_nodeEntry.isMovable = true;
			_nodeEntry.depth = 3;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);

			_dataSetWindow.SetName("testfour");
			_dataSetWindow.SetMasterSetName("");


			// add data set
			_dataSetWindowGrp.Add(_dataSetWindow);
			_dataSetWindowGrp.setDesignTimeXMLURI("d:/p.xml");

			// dump
			_formWrite.SetDataSetWindowGrp(_dataSetWindowGrp);
			_formWrite.SetDocument();
			_formWrite.Write();

	}

	/**
	 * A single window that mixes one attribute entry, country on shipTo at depth 2, with five
	 * element children of shipTo at depth 3.
	 */
	public static void DoTestFive() {
		DataSetWindowGrp _dataSetWindowGrp = null;
		DataSetWindow _dataSetWindow = null;
		FormWrite _formWrite = null;

		_dataSetWindowGrp = new DataSetWindowGrp();
		_dataSetWindow = new DataSetWindow(_dataSetWindowGrp);
		// DoTestFour through DoTestSeven write to the same output file, so each run overwrites the
		// previous result.
		_formWrite = new FormWrite("d:\\p_out.xml");

		NodeEntry _nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("country");
		_nodeEntry.uniqueName = new String("/purchaseOrder/shipTo@country");
		_nodeEntry.dataType = 12;
		_nodeEntry.nodeType = 0;
		_nodeEntry.isMovable = true;
		_nodeEntry.depth = 2;
		_nodeEntry.visible = true;
		_dataSetWindow.add(_nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("name");
		_nodeEntry.uniqueName = new String("/purchaseOrder/shipTo/name");
		_nodeEntry.dataType = 12;
		_nodeEntry.nodeType = 1;
		_nodeEntry.isMovable = true;
		_nodeEntry.depth = 3;
		_nodeEntry.visible = true;
		_dataSetWindow.add(_nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("street");
		_nodeEntry.uniqueName = new String("/purchaseOrder/shipTo/street");
		_nodeEntry.dataType = 12;
		_nodeEntry.nodeType = 1;
		_nodeEntry.isMovable = true;
		_nodeEntry.depth = 3;
		_nodeEntry.visible = true;
		_dataSetWindow.add(_nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("city");
		_nodeEntry.uniqueName = new String("/purchaseOrder/shipTo/city");
		_nodeEntry.dataType = 12;
		_nodeEntry.nodeType = 1;
		_nodeEntry.isMovable = true;
		_nodeEntry.depth = 3;
		_nodeEntry.visible = true;
		_dataSetWindow.add(_nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("state");
		_nodeEntry.uniqueName = new String("/purchaseOrder/shipTo/state");
		_nodeEntry.dataType = 12;
		_nodeEntry.nodeType = 1;
		_nodeEntry.isMovable = true;
		_nodeEntry.depth = 3;
		_nodeEntry.visible = true;
		_dataSetWindow.add(_nodeEntry);

		_nodeEntry = new NodeEntry();
		_nodeEntry.name = new String("zip");
		_nodeEntry.uniqueName = new String("/purchaseOrder/shipTo/zip");
		_nodeEntry.dataType = 12;
		_nodeEntry.nodeType = 1;
		_nodeEntry.isMovable = true;
		_nodeEntry.depth = 3;
		_nodeEntry.visible = true;
		_dataSetWindow.add(_nodeEntry);


		_dataSetWindow.SetName("testFive");
		_dataSetWindow.SetMasterSetName("");


		// add data set
		_dataSetWindowGrp.Add(_dataSetWindow);
		_dataSetWindowGrp.setDesignTimeXMLURI("d:/data/schema/order.xml");

		// dump
		_formWrite.SetDataSetWindowGrp(_dataSetWindowGrp);
		_formWrite.SetDocument();
		_formWrite.Write();

	}
	/**
	 * A single window whose entries also carry dataTypeName: one attribute and two elements under
	 * the same parent element. This is the test main runs.
	 */
	public static void DoTestSix() {
		DataSetWindowGrp _dataSetWindowGrp = null;
			DataSetWindow _dataSetWindow = null;
			FormWrite _formWrite = null;

			_dataSetWindowGrp = new DataSetWindowGrp();
			_dataSetWindow = new DataSetWindow(_dataSetWindowGrp);
			_formWrite = new FormWrite("d:\\p_out.xml");

			NodeEntry _nodeEntry = new NodeEntry();

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("비밀등급");
			_nodeEntry.uniqueName = new String("/보고서/대제목/중제목@비밀등급");
			_nodeEntry.dataType = 12;
			_nodeEntry.dataTypeName = "보안등급Type";
			_nodeEntry.nodeType = 0;
			_nodeEntry.isMovable = true;
			// The attribute sits on the third path step, hence depth 3, one less than the element
			// entries under the same parent.
			_nodeEntry.depth = 3;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("타이틀");
			_nodeEntry.uniqueName = new String("/보고서/대제목/중제목/타이틀");
			_nodeEntry.dataType = 12;
			_nodeEntry.dataTypeName = "string";
			_nodeEntry.nodeType = 1;
			_nodeEntry.isMovable = true;
			_nodeEntry.depth = 4;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);

			_nodeEntry = new NodeEntry();
			_nodeEntry.name = new String("내용문");
			_nodeEntry.uniqueName = new String("/보고서/대제목/중제목/내용문");
			_nodeEntry.dataType = 12;
			_nodeEntry.dataTypeName = "내용Type";
			_nodeEntry.nodeType = 1;
			_nodeEntry.isMovable = true;
			_nodeEntry.depth = 4;
			_nodeEntry.visible = true;
			_dataSetWindow.add(_nodeEntry);



			_dataSetWindow.SetName("testSix");
			_dataSetWindow.SetMasterSetName("");


			// add data set
			_dataSetWindowGrp.Add(_dataSetWindow);
			_dataSetWindowGrp.setDesignTimeXMLURI("d:/data/schema/report.xml");

			// dump
			_formWrite.SetDataSetWindowGrp(_dataSetWindowGrp);
			_formWrite.SetDocument();
			_formWrite.Write();

	}

	/**
	 * Adds a window with no node entries, so SetDocument and Write run on an empty window.
	 */
	public static void DoTestSeven() {
		DataSetWindowGrp _dataSetWindowGrp = null;
			DataSetWindow _dataSetWindow = null;
			FormWrite _formWrite = null;

			_dataSetWindowGrp = new DataSetWindowGrp();
			_dataSetWindow = new DataSetWindow(_dataSetWindowGrp);
			_formWrite = new FormWrite("d:\\p_out.xml");

			NodeEntry _nodeEntry = new NodeEntry();


			_dataSetWindow.SetName("testSeven");
			_dataSetWindow.SetMasterSetName("");


			// add data set
			_dataSetWindowGrp.Add(_dataSetWindow);
			_dataSetWindowGrp.setDesignTimeXMLURI("d:/data/schema/order.xml");

			// dump
			_formWrite.SetDataSetWindowGrp(_dataSetWindowGrp);
			_formWrite.SetDocument();
			_formWrite.Write();

	}

	public static void main(String[] args) {
		try {
			FormWrite.DoTestSix();

		}catch(Exception e ) {
			// Exceptions that escape the test are printed to standard output rather than standard
			// error.
			e.printStackTrace(System.out);
		}
	}
}
