package oz.dm.convert;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Types;

import oz.dm.Address;
import oz.dm.hc.BasicBinaryField;
import oz.dm.hc.BasicBooleanField;
import oz.dm.hc.BasicDateField;
import oz.dm.hc.BasicDoubleField;
import oz.dm.hc.BasicField;
import oz.dm.hc.BasicFloatField;
import oz.dm.hc.BasicIntField;
import oz.dm.hc.BasicLongField;
import oz.dm.hc.BasicSmallField;
import oz.dm.hc.BasicStringField;
import oz.dm.hc.BasicStringField2;
import oz.dm.hc.BasicTimeField;
import oz.dm.hc.BasicTimestampField;
import oz.dm.hc.HCAbstractDataModule;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCCalculatedField;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataSetFactory;
import oz.dm.hc.HCMetaSet;
import oz.dm.hc.HCSetList;
import oz.dm.hc.HCSetListFactory;
import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.intermediate.IFileDataModule;
import oz.dm.intermediate.IMetaSet;
import oz.dm.intermediate.RecordInfo;
import oz.dm.stream.BAIStream;
import oz.dm.stream.DIStream;
import oz.dm.stream.FIStream;
import oz.dm.util.OZLinkedList;
import oz.dm.util.OZListIterator;

/**
 * IDataModule을 HCDataModule으로 변환한다.
 */
public final class ConvertI2HC {

    private IDataModule source = null;

    private HCDataModule target = null;

    /**
     * 변환 대상 없이 생성한다.
     *
     */
    public ConvertI2HC() {
    }

    /**
     * Creates a new <code>ConvertI2HC</code> instance.
     *
     * @param src 원본 IDataModule
     * @param dst 대상 HCDataModule
     */
    public ConvertI2HC(IDataModule src, HCDataModule dst) {
        source = src;
        target = dst;
    }

    /**
     * UTFSet 의 BasicField를 생성하여 반환한다.
     * BasicBinaryField, BasicStringField, BasicStringField2 중 하나.
     *
     * @param fmtType 포맷 타입
     * @param fieldType java.sql.Types 의 필드 타입
     * @return a <code>BasicField</code> value
     */
    private BasicField createUtfField(int fmtType, int fieldType) {

        // In a UTF set, numeric, date and time types become BasicStringField2 rather than typed
        // fields, so their values are carried as text; only binary types keep a binary field.
        switch (fieldType) {
        case Types.BIT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return new BasicStringField2(fmtType, fieldType);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return new BasicBinaryField(fmtType, fieldType);
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
            return new BasicStringField(fmtType, fieldType);
        default:
            // Any type not listed, including CHAR/VARCHAR/CLOB, falls back to a plain string
            // field.
            return new BasicStringField(fmtType, fieldType);
        }
    }

    /**
     * ByteSet 의 BasicField를 생성하여 반환한다.
     * BasicBooleanField, BasicLongField, BasicSmallField, BasicStringField, BasicStringField2,
     * BasicIntField, BasicDoubleField, BasicFloatField, BasicDateField, BasicTimeField,
     * BasicTimestampField, BasicBinaryField 중 하나.
     *
     * @param fmtType 포맷 타입
     * @param fieldType java.sql.Types 의 필드 타입
     * @return a <code>BasicField</code> value
     */
    private BasicField createByteField(int fmtType, int fieldType) {

        // In a byte set each SQL type maps to a typed field; DECIMAL and NUMERIC still go to
        // BasicStringField2, and FLOAT and DOUBLE share the double field while REAL gets the float
        // field.
        switch (fieldType) {
        case Types.BIT:
            return new BasicBooleanField(fmtType, fieldType);
        case Types.TINYINT:
        case Types.SMALLINT:
            return new BasicSmallField(fmtType, fieldType);
        case Types.BIGINT:
            return new BasicLongField(fmtType, fieldType);
        case Types.DECIMAL:
        case Types.NUMERIC:
            return new BasicStringField2(fmtType, fieldType);
        case Types.INTEGER:
            return new BasicIntField(fmtType, fieldType);
        case Types.FLOAT:
        case Types.DOUBLE:
            return new BasicDoubleField(fmtType, fieldType);
        case Types.REAL:
            return new BasicFloatField(fmtType, fieldType);
        case Types.DATE:
            return new BasicDateField(fmtType, fieldType);
        case Types.TIME:
            return new BasicTimeField(fmtType, fieldType);
        case Types.TIMESTAMP:
            return new BasicTimestampField(fmtType, fieldType);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return new BasicBinaryField(fmtType, fieldType);
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
            return new BasicStringField(fmtType, fieldType);
        default:
            return new BasicStringField(fmtType, fieldType);
        }
    }

    /**
     * 둘 중 적절한 메소드 createUtfField 또는 createByteField를 호출한다.
     *
     * @param setFlag setList타입의 ID (2: UTF set, 그 외: byte set)
     * @param fmtType 포맷 타입
     * @param fieldType 필드 타입
     * @return a <code>BasicField</code> value
     */
    private BasicField createField(int setFlag, int fmtType, int fieldType) {

        // Only flag 2 selects the UTF mapping; every other value, including 1 from convertMetaSet,
        // uses the byte mapping.
        if (setFlag == 2) {
            return createUtfField(fmtType, fieldType);

        } else {
            return createByteField(fmtType, fieldType);
        }
    }

    /**
     * IBasicField를 BasicField로 변환한다.
     *
     * @param setFlag setList타입의 ID
     * @param params 원본 필드
     * @return a <code>BasicField</code> value
     */
    private BasicField convertField(int setFlag, IBasicField params) {
        int     fmtType = params.GetFmtType();
        int     fieldType = params.GetFieldType();
        String  fieldName = params.GetFieldName();
        boolean isParam = params.GetIsParameter();

        // Format type 2 marks a calculated field; it is built from its expression and never goes
        // through createField, so setFlag has no effect on it.
        if (fmtType == 2) {
            // 계산에 의한 필드
            HCCalculatedField basicField = new HCCalculatedField(fieldType);

            basicField.setExpression(params.GetExpr());
            basicField.setFieldName (fieldName);
            basicField.setIsParameter (isParam);
            return basicField;
        }

        BasicField field = null;
        field = createField(setFlag, fmtType, fieldType);
        field.setFieldName (fieldName);
        field.setIsParameter (isParam);

        return field;
    }

    /**
     * IMetaSet을 HCMetaSet으로 변환한다.
     * DataFields를 변환하고, 다시 CalcFields를 변환한다.
     *
     * @param setType 프로토콜 이름
     * @param srcSet 원본 MetaSet
     * @param dstSet 대상 MetaSet
     */
    private void convertMetaSet(String setType, IMetaSet srcSet, HCMetaSet dstSet) {

        int setFlag;
        // Only the exact protocol name "ByteArraySet" selects the byte mapping; any other name,
        // including null-safe mismatches like different case, is treated as a UTF set. A null
        // setType throws here.
        if (setType.equals("ByteArraySet")) {
            // protocol이 byte set인경우
            setFlag = 1;
        } else {
            setFlag = 2;
        }

        // data field를 변환
        IBasicField[] params = srcSet.GetDataFields();
        BasicField[] basicFields = null;
        int i;

        // A null field array becomes an empty array, so the target meta set never holds null data
        // or calc fields.
        if (params != null) {
            // BasicField Array 생성
            basicFields = new BasicField[params.length];
            for (i = 0; i < params.length; i++) {
                basicFields[i] = convertField(setFlag, params[i]);
            }
        } else {
            basicFields = new BasicField[0];
        }
        dstSet.SetDataFields(basicFields);

        // calculated field 변환
        params = srcSet.GetCalcFields();
        BasicField[] calcFields = null;

        if (params != null) {
            calcFields = new BasicField[params.length];
            for (i = 0; i < params.length; i++) {
                calcFields[i] = convertField(setFlag, params[i]);
            }
        } else {
            calcFields = new BasicField[0];
        }
        dstSet.SetCalcFields(calcFields);
    }

    /**
     * IDataSet으로부터 HCAbstractDataSet을 생성하고 레코드 정보를 설정한다.
     *
     * @param srcSet 원본 DataSet
     * @param setName DataSet 이름
     * @return a <code>HCAbstractDataSet</code> value
     */
    private HCAbstractDataSet convertDataSet(IDataSet srcSet, String setName) {

        // set 생성
        HCAbstractDataSet dstSet = null;
        // Without a target module the factory is asked for type 1; otherwise the set type follows
        // the target module.
        if (target == null) {
            dstSet = HCDataSetFactory.GetInstance(1);
        } else {
            dstSet = HCDataSetFactory.GetInstance(target.GetType());
        }
        dstSet.SetProtocolType(srcSet.GetDataSetType());

        // count 설정
        int count = srcSet.GetRowCount();
        dstSet.setName(setName);
        dstSet.setRowCount(count);
        dstSet.SetRawDataSize(srcSet.GetRawDataSize());

        // 레코드 포지션 변환
        OZLinkedList infos = null;
        // With no source module the record positions are copied as in a type 1 source.
        if(source == null) {
        	infos = new OZLinkedList();
            OZLinkedList fInfos = srcSet.GetRecordInfo();
            OZListIterator it = null;
            
            // The iterator is only created when count is positive; the loop assumes the source
            // record list holds at least count entries, otherwise next() fails.
            if (count > 0) {
                it = fInfos.listIterator(0);
            }
            for (int i = 0; i < count; i++) {
            	RecordInfo info = new RecordInfo();
            	RecordInfo info1 = (RecordInfo)it.next();
            	// New RecordInfo objects are made so the target never shares position entries with
            	// the source list.
            	info.SetInfo(info1.GetPos(), info1.GetLength());
            	infos.addLast(info);
            }
        }else{
	        if (source.GetType() == 1) {
	        	infos = new OZLinkedList();
	            OZLinkedList fInfos = srcSet.GetRecordInfo();
	            OZListIterator it = null;
	            
	            if (count > 0) {
	                it = fInfos.listIterator(0);
	            }
	            for (int i = 0; i < count; i++) {
	            	RecordInfo info = new RecordInfo();
	            	RecordInfo info1 = (RecordInfo)it.next();
	            	info.SetInfo(info1.GetPos(), info1.GetLength());
	            	infos.addLast(info);
	            }
	        } else {
	        	// For non-type-1 sources, count empty RecordInfo entries are built and the same
	        	// list is installed on both source and target, so later changes through either
	        	// side are seen by both.
	        	infos = new OZLinkedList();
	            for (int i = 0; i < count; i++) {
	                infos.addLast(new RecordInfo());
	            }
	            srcSet.SetRecordInfo(infos);
	        }
        }
        
        dstSet.SetRecordInfo(infos);
        // HCDataSet의 MetaSet는 호출하는 쪽에서 설정한다.

        return dstSet;
    }

    /**
     * IDataSet을 HCSet로 변환한다.
     *
     * @param srcSet 원본 DataSet
     * @param dm 원본 DataModule
     * @param dataSetName DataSet 이름
     * @return a <code>HCAbstractDataSet</code> value
     * @exception IOException 변환에 실패한 경우
     */
    public HCAbstractDataSet Transe(IDataSet srcSet, 
    								IDataModule dm, 
    								String dataSetName) throws IOException {

        HCAbstractDataSet dstSet = null;
        // Every failure, including the "unsupported" case below, is rewrapped as an IOException
        // whose message keeps only the original message text.
        try {
            // create basic data set
            dstSet = convertDataSet(srcSet, dataSetName);

            // MetaSet 변환
            HCMetaSet bcms = new HCMetaSet();
            
            if (bcms == null) {
                throw new IOException("out of memory");
            }

            // Data set type 2 is treated as a UTF set; any other type uses the byte mapping.
            if(srcSet.GetDataSetType() == 2) {
            	// 전송 MetaSet를 등록
            	convertMetaSet("UTFSet", srcSet.GetMetaSet(), bcms);
            }else {
            	// 전송 MetaSet를 등록
            	convertMetaSet("ByteArraySet", srcSet.GetMetaSet(), bcms);
            }
            
            dstSet.SetMetaSet(bcms);

            // stream을 복사 
            if(dm.GetType() == 1) {
                dstSet.SetInputStream(new DIStream(new BAIStream(
                						srcSet.GetOutputStream().GetBytes())));
            } else if(dm.GetType() == 3) {
                dstSet.SetInputStream(new FIStream(
                		((IFileDataModule)dm).GetFileName()));
            }else{
                throw new IOException("unsupported");
            }
            
        } catch (Exception ex) {
            throw new IOException("Failed to transe: " + ex.getMessage());
        }

        return dstSet;
    }

    /**
     * IDataSet을 HCSet로 변환한다. 파일 DataModule의 경우 shadow 소스 파일을 읽는다.
     *
     * @param srcSet 원본 DataSet
     * @param dm 원본 DataModule
     * @param dataSetName DataSet 이름
     * @return a <code>HCAbstractDataSet</code> value
     * @exception IOException 변환에 실패한 경우
     */
	public HCAbstractDataSet TranseRTShadow(IDataSet srcSet, 
    										IDataModule dm, 
    										String dataSetName) throws IOException {

        HCAbstractDataSet dstSet = null;
        try {
            // create basic data set
            dstSet = convertDataSet(srcSet, dataSetName);

            // MetaSet 변환
            HCMetaSet bcms = new HCMetaSet();
            if (bcms == null) {
                throw new IOException("out of memory");
            }

            if(srcSet.GetDataSetType() == 2) {
            	// 전송 MetaSet를 등록
            	convertMetaSet("UTFSet", srcSet.GetMetaSet(), bcms);
            }else {
            	// 전송 MetaSet를 등록
            	convertMetaSet("ByteArraySet", srcSet.GetMetaSet(), bcms);
            }

            dstSet.SetMetaSet(bcms);

            if(dm.GetType() == 1) {
                dstSet.SetInputStream(new DIStream(new BAIStream(
                						srcSet.GetOutputStream().GetBytes())));
            }else if(dm.GetType() == 3) {
                // Unlike Transe, a file module reads from the shadow source file named for this
                // data set rather than the module file.
                dstSet.SetInputStream(new FIStream(
                		((IFileDataModule)dm).getShadowSourceStreamFilename(dataSetName)));
            }else{
                throw new IOException("unsupported");
            }
           
        } catch (Exception ex) {
            throw new IOException("Failed to transe: " + ex.getMessage());
        }

        return dstSet;
    } 

    /**
     * IDataSet을 HCSet로 변환한다.
     *
     * @param readAll 파일 DataModule이라도 메모리의 데이터를 읽을지 여부
     * @param srcSet 원본 DataSet
     * @param dm 원본 DataModule
     * @param dataSetName DataSet 이름
     * @return a <code>HCAbstractDataSet</code> value
     * @exception IOException 변환에 실패한 경우
     */
    public HCAbstractDataSet Transe(boolean readAll, 
    								IDataSet srcSet,
    								IDataModule dm, 
    								String dataSetName) throws IOException {

        HCAbstractDataSet dstSet = null;
        try {
            // create basic data set
            dstSet = convertDataSet(srcSet, dataSetName);

            // MetaSet 변환
            HCMetaSet bcms = new HCMetaSet();
            if (bcms == null) {
                throw new IOException("out of memory");
            }

            if(srcSet.GetDataSetType() == 2) {
            	// 전송 MetaSet를 등록
            	convertMetaSet("UTFSet", srcSet.GetMetaSet(), bcms);
            }else {
            	// 전송 MetaSet를 등록
            	convertMetaSet("ByteArraySet", srcSet.GetMetaSet(), bcms);
            }

            dstSet.SetMetaSet(bcms);

            // stream을 복사 
            if(dm.GetType() == 1) {
                dstSet.SetInputStream(new DIStream(new BAIStream(
                						srcSet.GetOutputStream().GetBytes())));
            }else if(dm.GetType() == 3) {
                // readAll makes a file module read from the in-memory bytes instead of the file,
                // as a type 1 module does.
                if(readAll){
                    dstSet.SetInputStream(new DIStream(new BAIStream(
                    						srcSet.GetOutputStream().GetBytes())));
                }else{
                    dstSet.SetInputStream(new FIStream(
                    		((IFileDataModule)dm).GetFileName()));
                }
            }else{
                throw new IOException("unsupported");
            }

        } catch (Exception ex) {
            throw new IOException("Failed to transe: " + ex.getMessage());
        }

        return dstSet;
    }
    
    public static HCAbstractDataSet Transe(
    						HCAbstractDataSet dstSet, 
    						IDataSet srcSet, 
    						IDataModule dm)
    										throws IOException{
    	try{
    		// The source record list is installed directly, not copied, and the row index is reset
    		// to 0 so reading starts from the first record; the meta set of dstSet is left
    		// unchanged.
    		dstSet.SetRecordInfo(srcSet.GetRecordInfo());
    		dstSet.SetCurrentRowIndex(0);
    		
            if(dm.GetType() == 1) {
            	dstSet.SetInputStream(new DIStream(new BAIStream(
                						srcSet.GetOutputStream().GetBytes())));
            }else if(dm.GetType() == 3) {
    			dstSet.SetInputStream(new FIStream(
    					((IFileDataModule)dm).GetFileName()));
            }else{
                throw new IOException("unsupported");
            }
        } catch (Exception ex) {
            throw new IOException("Failed to transe: " + ex.getMessage());
        }

        return dstSet;
    	
    }

    /**
     * 원본 DataModule의 hidden이 아닌 DataSet 그룹을 대상 DataModule로 변환한다.
     *
     * @return a <code>boolean</code> value
     */
    public boolean Transe() {
        // Requires both source and target; the no-argument constructor leaves them null and this
        // method would then throw.
        Address addr = source.GetAddress();
        ((HCAbstractDataModule) target).SetAddress(addr.GetPrefix(), 
        											addr.GetVersion(),
        											addr.GetTag(), 
        											addr.GetNotHiddenListCount()
        											);
        target.SetBodySize(source.GetBodySize());
        // dataset 변환
        IDataSet dataSet = null;
        // Hidden groups are skipped, matching the not-hidden count passed to SetAddress above.
        for (int i = 0; i < source.GetDataSetGrpSize(); i++) {
            IDataSetGrp grp = source.GetDataSetGrp(i);
            // hidden 제외
            if (grp.GetHidden() == true) {
                continue;
            }

            // 그룹 생성
            HCSetList bs = HCSetListFactory.GetInstance(
            												17, 
            												grp.GetDataSetName());
            bs.setProtocolName(grp.GetProtocolName());
            bs.SetMasterSetName(grp.GetMasterSetName());

            convertMetaSet(grp.GetProtocolName(), grp.GetMetaSet(), bs.GetMetaSet());

            // Data Set 생성
            for (int j = 0; j < grp.GetDataSetSize(); j++) {
                HCAbstractDataSet tset = null;

                dataSet = grp.GetDataSet(j);
                tset = convertDataSet(dataSet, grp.GetDataSetName());

                // MetaSet 등록
                tset.SetMetaSet(bs.GetMetaSet());

                bs.add(tset);
            }

            // Data Module에 dataset 그룹 추가
            target.addList(bs);
        }

        // Always returns true; failures surface only as runtime exceptions.
        return true;
    }

    /**
     * 하나뿐인 DataSet 그룹의 첫 DataSet을 변환하여 대상 그룹의 setNo 위치에 교체한다.
     *
     * @param setName DataSet 이름
     * @param setNo 교체할 DataSet 번호
     * @return a <code>boolean</code> value
     * @exception IOException DataSet 그룹이 하나가 아닌 경우
     */
    public boolean Transe(String setName, int setNo) throws IOException {

        // Only a module with exactly one data set group is accepted, and only its first data set
        // is used.
        if (source.GetDataSetGrpSize() != 1) {
            throw new IOException("Data Module has to olny DataSet Group");
        }

        IDataSetGrp grp = source.GetDataSetGrp(0);        
        HCAbstractDataSet dstSet = null;
        // The target must already hold a set list with this group's name and a data set at setNo;
        // the setName argument is not used.
        HCSetList bs = target.getSetList(grp.GetDataSetName());
        
        // create basic data set
        dstSet = convertDataSet(grp.GetDataSet(0), grp.GetDataSetName());

        bs.setProtocolName(grp.GetProtocolName());
        bs.SetMasterSetName(grp.GetMasterSetName());

        // meta set 수신
        convertMetaSet(grp.GetProtocolName(), grp.GetMetaSet(), bs.GetMetaSet());
        
        // data set 생성 및 등록
        dstSet.setName(bs.getDataSetName());
        // The replacement set gets no input stream, so it has no source to read records from until
        // one is set.
        dstSet.SetInputStream(null);
        dstSet.SetMetaSet(bs.GetMetaSet());
        dstSet.SetIsSet(true);
        
        // 기존 set의 Master 번호를 유지한다.
        dstSet.SetMasterSetNo((bs.GetDataSet(setNo)).GetMasterSetNo());
        
        bs.SetDataSet(dstSet, setNo);
        return true;
    }

    /**
     * 아무것도 출력하지 않는다.
     *
     * @param os a <code>PrintStream</code> value
     */
    public void PrintInfo(PrintStream os) {
    }

}
