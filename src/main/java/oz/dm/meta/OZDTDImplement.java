package oz.dm.meta;

import java.io.File;
import java.io.FileReader;

import oz.dm.meta.xmldtd.DataSetWindow;
import oz.dm.meta.xmldtd.DataSetWindowGrp;
import oz.dm.meta.xmldtd.FormRead;
import oz.dm.meta.xmldtd.XMLDataSet;
import oz.dm.util.OZLinkedList;
import org.w3c.dom.Document;
import oz.uds.OZMSIResultSet;
import oz.uds.OZMultiSetDataStore;
import oz.uds.OZUserDataStoreException;

/**
 * <P>XML 데이터로부터 하나 이상의 ResultSet 을 만드는 데이터 저장소.
 */

public class OZDTDImplement implements OZMultiSetDataStore {

	// true -> qdxml 파일을 사용하겠다.
	// false -> xml 파일을 사용하겠다.
	private boolean useQdx = false;

	private String dataFile;
	private String tempFilePath = "./temp.xml";

	OZLinkedList resultSets = null;

	public OZDTDImplement(boolean value)
	{
		useQdx = value;
	}

	public void SetDataFile(String dataFile)
	{
		this.dataFile = dataFile;
	}

	/**
	 * Builds one result set per root dataset; detail sets are reached through their roots, not
	 * listed here.
	 */
	public void init(String qdmlFile) throws OZUserDataStoreException {
		// 폼정보를 담고있는 화일
		FormRead readForm = new FormRead();

		// 폼화일을 분석한다.
		readForm.Read(qdmlFile);

		// 폼의 필드정보를 이용해서 이름별 특별필드(파생요소, ID요소)
		// 를 계산한다.(READ가 아님..ㅡㅡ;;)
		readForm.CalcDataField();

		// 폼객채를 이요해서 dataset윈도우를 그룹으로 묶은 객채를
		// 생성한다.
		DataSetWindowGrp dataSetWindowGrp = readForm.GetDataSetWindowGrp();

		//*** result set 간의 관계를 맺는다.
		dataSetWindowGrp.ConstructRelation();

		//exp 파일
		if(useQdx)
			dataFile = dataSetWindowGrp.getQDXMLURI();
		else
			dataFile = dataSetWindowGrp.getXMLURI();

		int i;

		resultSets = new OZLinkedList();

		OZLinkedList windowList = dataSetWindowGrp.GetDataSetWindowList();
		// The document is parsed once for the first root and shared by all later roots.
		Document doc = null;

		//*** 루트 dataset의 테이타를 추출하여 ResultSet 을 만들고, resultSet 을 resultSets 에 추가한다.
		for(i = 0; i < windowList.size(); i++) {
			DataSetWindow winInfo = (DataSetWindow)windowList.get(i);

			// 자신이 루트일 경우만 생성
			if( winInfo.GetMasterSetName().equals("")  ) {

				//dataset 정보로 부터 테이타 추출에 필요한 노드 엔트리 리스트를 생성한다
				OZLinkedList nodeEntryList = new OZLinkedList();
				winInfo.MergeNodeEntry( nodeEntryList );

				//<< xml read >>
				XMLDataSet xmlDataSet = new XMLDataSet();
				try {
					if(doc==null) {
						xmlDataSet.GetXMLDocument(dataFile);
						doc = xmlDataSet.getDoc();
					} else
						xmlDataSet.setDoc(doc);
				} catch ( Exception e ) {
					// Only the message is carried over; the original exception type and stack are
					// lost.
					throw new OZUserDataStoreException( e.getMessage() );
				}

				//<< 테이타 추출 by node entry list >>
				xmlDataSet.ExtractXMLData( nodeEntryList );

				//<< new raw arry by extracting >>
				OZLinkedList rawArray = xmlDataSet.GetRowArray();

				//<< field order of new raw arry >>
				XMLDataSet.GetFieldOrder();

				//resultSet 을 만들고(xml로부터 해당 테이블 정보참조),
				OZDTDResultSet resultSet = new OZDTDResultSet( winInfo, rawArray );

				// field order 없이 row 를 만든다.
				resultSet.CreateRows( null );

				//resultSet 을 resultSets 에 추가한다.
				resultSets.addLast( resultSet );

 			} // if
		} // for
	} // init..

	/**
	 * Same steps as init(String), starting from a group already built by the caller.
	 */
	public void init(DataSetWindowGrp dataSetWindowGrp) throws OZUserDataStoreException {
		int i;

		//*** result set 간의 관계를 맺는다.
		dataSetWindowGrp.ConstructRelation();

		//exp 파일
		if(useQdx)
			dataFile = dataSetWindowGrp.getQDXMLURI();
		else
			dataFile = dataSetWindowGrp.getXMLURI();

		resultSets = new OZLinkedList();

		OZLinkedList windowList = dataSetWindowGrp.GetDataSetWindowList();
		Document doc = null;
		//*** 루트 dataset의 테이타를 추출하여 ResultSet 을 만들고, resultSet 을 resultSets 에 추가한다.

		for(i = 0; i < windowList.size(); i++) {
			DataSetWindow winInfo = (DataSetWindow)windowList.get(i);

			// 자신이 루트일 경우만 생성
			if( winInfo.GetMasterSetName().equals("")  ) {

				//dataset 정보로 부터 테이타 추출에 필요한 노드 엔트리 리스트를 생성한다
				OZLinkedList nodeEntryList = new OZLinkedList();
				winInfo.MergeNodeEntry( nodeEntryList );

				//<< xml read >>
				XMLDataSet xmlDataSet = new XMLDataSet();
				try {
					if(doc==null) {
						xmlDataSet.GetXMLDocument(dataFile);
						doc = xmlDataSet.getDoc();
					} else
						xmlDataSet.setDoc(doc);
				} catch ( Exception e ) {
					throw new OZUserDataStoreException( e.getMessage() );
				}

				//<< 테이타 추출 by node entry list >>
				xmlDataSet.ExtractXMLData( nodeEntryList );

				//<< new raw arry by extracting >>
				OZLinkedList rawArray = xmlDataSet.GetRowArray();

				//<< field order of new raw arry >>
				XMLDataSet.GetFieldOrder();

				//resultSet 을 만들고(xml로부터 해당 테이블 정보참조),
				OZDTDResultSet resultSet = new OZDTDResultSet( winInfo, rawArray );

				// field order 없이 row 를 만든다.
				resultSet.CreateRows( null );

				//resultSet 을 resultSets 에 추가한다.
				resultSets.addLast( resultSet );

 			} // if
		} // for
	} // init..

	/**
	 * Returns null, not an empty array, when there are no root result sets.
	 */
	public OZMSIResultSet[] getResultSetList() {
		int i;

		if( resultSets.size() == 0 ) return null;

		OZMSIResultSet esiResultSetList[] = new OZMSIResultSet[resultSets.size()];

		for(i=0; i<resultSets.size(); i++) {
			esiResultSetList[i] = (OZMSIResultSet)resultSets.get(i);
		}

		return esiResultSetList;
	}

	public OZMSIResultSet getResultSet(int i) {
		// Out-of-range indexes give null instead of throwing.
		if(( i < 0 ) || ( i >= resultSets.size() )) {
			return null;
		} else {
			return (OZMSIResultSet)resultSets.get(i);
		}
	}

	/**
	 * Searches roots in list order, checking each root's own name before its detail sets, and
	 * returns the first match.
	 */
	public OZMSIResultSet getResultSet(String tableName) {
		int i;

		OZMSIResultSet temp;
		OZMSIResultSet nodeResult;

		for(i=0; i<resultSets.size(); i++) {
			temp = (OZMSIResultSet)resultSets.get(i);

			if(temp.getName().equals(tableName)) {
				return temp;
			} else {
				nodeResult = temp.getDetailResultSet(tableName, 0);

				if(nodeResult!= null) {
					return nodeResult;
				}
			}
		}

		return null;
	}

	public void addResultSet(OZMSIResultSet rs) {

	}

	public OZMSIResultSet removeResultSet(int i) {
		return null;
	}

	public  void PrintInfo()
	{
		System.out.println();
		System.out.println("<< --- result set array information --- >>");
		for( int i = 0; i < resultSets.size(); i++ )
			((OZDTDResultSet)resultSets.get(i)).PrintInfo();
		System.out.println();

	}

	/**
	 * Passes the file contents, not its path, to init(String).
	 */
	public static void main( String arg[] )
	{
		try {
			OZDTDImplement oziImpl = new OZDTDImplement(true);
			File file = new File("d:/sample2.xml");
			FileReader reader = new FileReader(file);

			char[] buf = new char[(int)file.length()];
			reader.read(buf);
			oziImpl.init(new String(buf));

			oziImpl.PrintInfo();
		}
		catch(Exception e)	{ System.out.println( e.toString() ); }
	} // main

}
