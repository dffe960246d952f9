/*
 * Binds a data set from the rows of a subject data set that OZShadowDataStore fetches. Each
 * subject row is offered only while a boolean condition script, compiled once, holds for it. For
 * each such row the code fills this set's fields from the subject's matching fields, running
 * script event 4001 for fields whose text starts with "ozjs:", or else reads them from a fallback
 * result set. It writes the row through an IDataSet and then binds each detail set for that row.
 * bind writes to the module's output stream, BindRealTimeReport frames each row's bytes into a
 * stream and the real-time cache, and BindBatchApplication binds no detail sets. hasMoreRows
 * shares lastRowNo and consumeRow across rows, and the store's end-up flag ends row production.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.HashMap;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCDataSet;
import oz.dm.hc.HCField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;
import oz.script.builtin.SymbolNode;
import oz.script.js.Event;
import oz.script.js.OZJSResultSet;
import oz.script.js.OZJavaScriptException;

/**
 * <p>Title: OZShadowDataSet </p>
 * <p>Description: Shadow Data Set Class</p>
 */
public final class OZShadowDataSet
    extends OZAbstractDataSet
    implements OZTextable {
	
	/**
	 * Collects the character chunks passed to addChars until completeText trims them into the
	 * condition script; GetText returns this buffer untrimmed.
	 */
	private StringBuffer textBuffer= new StringBuffer();
	
	/**
	 * Each bind resets this to -1 before its row loop; hasMoreRows compares it with
	 * subject.getRowNo2() to tell whether the subject still sits on the row already offered, and
	 * only then advances the subject.
	 */
	private int lastRowNo = -1;//because, consumeRow가 true이고 두번째 row부터, hasMoreRows()에서 next()을 안하기때문에...
	/**
	 * Built on the first evaluateScript call and reused for every later row and bind of this
	 * instance; setQuery does not clear it, so the condition compiled first is the one evaluated.
	 */
	private Query scriptRunner;
	/**
	 * Condition expression that evaluateScript wraps in an if statement; getAttr writes it back as
	 * the STATEMENT attribute.
	 */
	private String script;
	/**
	 * setAttr sets this from the CONSUMESUBJECTSETROW attribute. When true, hasMoreRows advances
	 * the subject itself, and the bind loops mark the store ended once the subject reports EOF.
	 */
	private boolean consumeRow = false; //소비침, ODI컴포넌트 편집기에서 따로 지정함, Subject set에서 소비하다.
	private HCDataSet subjectSet = null;

	protected OZShadowDataSet() {
	}

	/**
	 * Text may arrive in several chunks; nothing is trimmed or applied until completeText is
	 * called.
	 */
	public final void addChars(char [] ca, int start, int length) {
		textBuffer.append(ca, start, length);
	}

	/**
	 * Call after the last addChars; leading and trailing whitespace is dropped before the text
	 * becomes the script.
	 */
	public final void completeText(){
		String query = new String(textBuffer)	.trim();
		this.setQuery(query);
	}

	public final void setQuery(String condition) {
		if (condition.equals("false")) //shadowset은 편집기에서는 script으로 되어있지만, 실제로 xml에는 statement으로 나타난다.
			script = "";

		script = condition;
	}

	/**
	 * Always true, because rows are selected only through the condition script.
	 */
	public boolean useScript() {
  	   return true;
    }

	/**
	 * Binds into the output stream that the group's hidden flag and this set's name choose.
	 * startBind and the subject fetch run before the try block, so a failure there skips the 3007
	 * event and the connection release in the finally block.
	 */
	public final void bind(IDataModule objdm) throws OZBindException {
		OZResultSet rs = null ;
		// A set that the data module marks invalid produces no output at all, not even an empty
		// dataset in the group.
		if (getDataModule().IsInvalidSet(name)) return;

   	    startBind(); //Data module에 연결한다.
		OZShadowDataStore shadow = (OZShadowDataStore)this.dataStore;
		HCDataSet subject = shadow.getSubjectHCDataSet( objdm); //subject data를 가져온다.

		//subject의 데이타를 받은상태에서 script이벤트를 처리하기 위해...
		boolean result = ((OZDataModuleImpl)getDataModule()).fireScriptEvent(
            3003,this);
		// A true result means a script handler supplied a result set. If reading or casting it
		// fails, the error is logged and rethrown as bind error 25001000, unless the module
		// ignores script errors; in that case rs stays null and the subject's own result set is
		// used instead.
		if (result) {
			Object obj = null;
			try {
          		OZJSResultSet jsres = (OZJSResultSet) getDataModule().
              		getScriptModule().getEventResult();
          		rs  = new OZResultSet(jsres.getResultSet());
			} catch (Throwable ex2) {
          		cat.error("<" + getName() +
                    "> Java Script Data Set JSResultSet error :" + ex2.getMessage());
          		if (!getDataModule().isIgnoreJavaScriptError())
            		throw ExceptionFactory.createBindException(25001000,
                        getName(), ex2.getMessage());
        	}
   		}
		// rs is used only for data fields that have no matching subject field.
		if (rs == null) {
  		 	rs = new OZResultSet(subject.getResultSet());
		}


		// Start time for the debug row and elapsed-time log lines only.
		long stime = System.currentTimeMillis();
		IDataSetGrp grp = GetIDataSetGrp( objdm);
   		// The output dataset uses the subject's protocol type, so both encode rows the same way.
   		IDataSet dataset = GetIDataSet( ( ( HCAbstractDataSet )subject ).GetProtocolType() );
   		dataset.SetMetaSet( grp.GetMetaSet());
   		dataset.SetOutputStream(objdm.GetOutputStream( grp.GetHidden(), name));
		dataset.setNumericDeciamlDisplayZero(this.getDataModule().getNumericDecimalDisplayZero());
   		setRequest((OZDataModuleImpl)getDataModule(), dataset);

		OZDataSet[] dsarr = getDetailSets();

     	int fcount = dataFields.length;
     	int rcount = 0;
   		int dcount = dsarr.length;

		// Must be reset before the loop so that hasMoreRows does not advance the subject on its
		// first call.
		lastRowNo = -1;

		// logTrace maps a set name to {total rows, elapsed msec}; the first bind of a name seeds
		// zeros and logs the script once.
		if (cat.isDebugEnabled()) {
			if (shadow.logTrace == null){
				shadow.logTrace = new HashMap();
			}
			if (shadow.logTrace.get(getName())== null) {
				shadow.logTrace.put(getName(), new Integer[]{new Integer(0), new Integer(0)});
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Script is '"+ script+"'");
			}
		}

		try {
			// For data field i, [0] holds the index of the subject field with the same name, and
			// [1] repeats that index when the subject field's text starts with "ozjs:"; -1 means
			// no match. Example: data fields A,B and type-2 subject fields X,B, where B is
			// "ozjs:..." gives {{-1,-1},{1,1}}.
			int[][] fparents = new int[fcount][2];

			HCField[] dbFields = subject.getFields();

			for (int k = 0; k < fcount; k++) {
				fparents[k][0] = -1;
				fparents[k][1] = -1;
			}

			// Only type-2 subject fields are matched, by case-sensitive name, and each matches the
			// first data field with that name; a subject field matched later overwrites an earlier
			// match.
			for (int h = 0; h < dbFields.length; h++) {
				if (dbFields[h].getType() == 2) {
					for (int i = 0; i < fcount; i++) {
						if (dbFields[h].getFieldName().equals(
								dataFields[i].getFieldName())) {
							fparents[i][0] = h;
							if (dbFields[fparents[i][0]].getString().startsWith(
									"ozjs:")) {
									fparents[i][1] = h;
							}
							break;
						}
					}
				}
			}

			// Set to true on every bind of this path.
			boolean needNotEncode = true;
			dataset.setNeedNotEncode(needNotEncode);

			boolean isXMLServiceType = "XML".equals(getDataModule().getServiceType());

			// maxRow 0 means no limit; with maxRow 5, the loop stops after five rows. hasMoreRows
			// runs before the limit test, so on the pass that stops the loop it may already have
			// advanced the subject.
			while (hasMoreRows(subject) 
					&& 
					(maxRow == 0 || rcount < maxRow )) {
				++rcount;
				Object objVal = null;
				Object obj = null;

				// Starts a new row in the output dataset; every fillData until next() belongs to
				// this row.
				dataset.SetStartPosition();

				for (int j = 0; j < fcount; j++) {
					if (fparents[j][0] >= 0) {

						try {
							// A script-calculated subject field is looked up on the subject set in
							// the data module and pointed at this subject. Event 4001, named
							// "subjectSet.field", is then run with it; the event result is used if
							// the event ran, otherwise the field's own value. A script error is
							// logged and yields null, and an OZCPException becomes bind error
							// 25001000.
							if (fparents[j][1] >= 0) {
								try {
									String shadowName = ((OZShadowDataStore)dataStore).getSubjectSetName() +
											"." + dbFields[fparents[j][0]].getFieldName();
									OZCalculatedFieldEx cf = (OZCalculatedFieldEx)
											getDataModule().getDataSet(
											((OZShadowDataStore)dataStore).
											getSubjectSetName()).getField(dbFields[fparents[j][0]].getFieldName());
									cf.setShowdowDataSet(subject);
									if (getDataModule().getScriptModule().executeScriptEvent(
										4001, shadowName, cf)
										) {
										objVal = getDataModule().getScriptModule().getEventResult();
									} else {
										objVal = cf.value;
									}
								} catch (OZJavaScriptException ex1) {
								cat.error("<" + getName() + "> Java Script " + Event.getEventDescription(4001)+
									" error :" + ex1.getMessage());
								objVal = null;
								}catch (OZCPException ex2) {
									throw ExceptionFactory.createBindException(25001000,
									getName(), ex2.getMessage());
								}
							} else {
								// fparents[j][0]에 해당하는 필드명이 subject에 존재하고
								// 그 필드가 일반 필드인 경우는 값을 그대로 계산한다.
								objVal = SymbolNode.calculateField(getDataModule(), getName(), subject, dbFields[fparents[j][0]],
										dataFields[j].getFieldName(), -1, -1);
							}
							// Both kinds of subject field are written from objVal, so a null
							// objVal reaches fillData as null.
							dataset.fillData(objVal, dataFields[j].getFieldName(), dataFields[j].getFieldType(), dataFields[j].isDecrypt);

						} catch (Exception ex) {
							// Any failure while getting or writing a subject-derived value,
							// including a failed cast to OZCalculatedFieldEx, is wrapped as bind
							// error 10106004 naming the subject set.
							throw ExceptionFactory.createBindException(10106004,
								getName(), "shadow set '" + getName() +
							"' bind failed." + " calcualted field of orignal set '" +
							subject.getName() +
							"' has runtime error", ex);
						}

						// The field keeps the string form, so a number such as 12.5 is stored as
						// "12.5"; null stays null.
						String value = objVal == null ? null :objVal.toString();
						dataFields[j].setValue(value);
					} else {
						// fparents[j][0]에 해당하는 필드가 subject Dataset에 없을 때는
						// 바깥 쪽 결과 Set으로부터 해당 필드를 읽어 온다.

						Object obj2 = dataset.fillData(rs,
							dataFields[j].getFieldName(),
							dataFields[j].getFieldType(),
							dataFields[j].isDecrypt);

						// Whatever fillData read from rs becomes the field's value, so scripts and
						// detail sets see it for this row.
						dataFields[j].setValue(obj2);
					}
				}

		// For the XML service type, each calculated field's web-service value is appended to the
		// same row after the data fields.
		boolean needWebServiceResultSet = isXMLServiceType && true;
		if (needWebServiceResultSet) { //ODI to XML
			//Result를 바로 client에 전송할 계산필드의 수만큼 fillData를 호출한다.
			int cfcount = calcFields.length;
			for ( int k = 0; k < cfcount; ++k) {
				dataset.fillData(calcFields[k].getWebServiceValue(),
								calcFields[k].getFieldName(), 
								calcFields[k].getFieldType(), 
								calcFields[k].isDecrypt);
			}
		} //if(needWebServiceResultSet)

				// Closes the row before the detail sets bind, so detail output follows this row's
				// output.
				dataset.next();

				// row를 binding 한 후에 하위 Data Set있으면 별도로 Bind 한다.
				for (int j = 0; j < dcount; j++) {
					// Detail sets bind once for each shadow row, while this set's field values
					// still hold that row.
					dsarr[j].bind(objdm);
    	        }

        	    subject.EOF();

				// Once the consuming subject is exhausted, the store is flagged ended, and
				// hasMoreRows then returns false at its first check, also for any other set
				// sharing this store.
				if(consumeRow && subject.EOF() ){
					( ( OZShadowDataStore )dataStore ).setEndUp();
				}

  		       // endup and endBind are called after every row inside the loop, not once after it.
  		       dataset.endup();
		       endBind(dataset);
            }						// while(hasMoreRows(subject)
        // The dataset joins the group even when no row qualified.
        grp.AddDataSet(dataset);

		// For a set with a master, the row count is added to the logTrace total and the elapsed
		// time is stored; for example, a stored total of 4 plus 3 rows this bind gives 7. Each
		// detail's stored totals are then logged.
		if (cat.isDebugEnabled()){
			if (null != this.getMasterSetName() && !"".equalsIgnoreCase(this.getMasterSetName())) {
				Integer[] infoAry = (Integer[])shadow.logTrace.get(getName());
				if (infoAry != null) {
					int trace = infoAry[0].intValue() + rcount;
					shadow.logTrace.put(getName(), new Integer[]{new Integer(trace), new Integer((int)(System.currentTimeMillis()-stime))});

					for (int j=0; j<dcount; j++) {
						infoAry = (Integer[])shadow.logTrace.get(dsarr[j].getName());
						if (infoAry != null) {
							trace = infoAry[0].intValue();
							int etime = infoAry[1].intValue();

							cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + dsarr[j].getName() + ", " + trace + elapsedMsecText(etime) + "> data-binding complete.");
						}
					}
				}
			}
			else{
				for (int j=0; j<dcount; j++) {
					Integer[] infoAry = (Integer[])shadow.logTrace.get(dsarr[j].getName());
					if (infoAry != null) {
						int trace = infoAry[0].intValue();
						// Here the elapsed time is measured from this set's start rather than
						// taken from the detail's stored time.
						cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + dsarr[j].getName() + ", " + trace + elapsedMsecText(stime) + "> data-binding complete.");
					}
				}
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + rcount + elapsedMsecText(stime) + "> data-binding complete.");
			}
		}
      } catch (SQLException sqlex) {
    	  // Any SQLException from reading the subject or rs in the try block becomes bind error
    	  // 10106002.
    	  String emsg = "Fail to read data from source dataset.";
    	  cat.error(Helper.msg(10106002,  this.getDataModule().getODIFilename(), getName(), emsg), sqlex);
    	  throw ExceptionFactory.createBindException(10106002, getName(), emsg, sqlex);
      } catch (IOException ioe) {
    	  // Write failures into the dataset buffer become bind error 10101007.
    	  String emsg = "Occured I/O error for writing data to a buffer.";
    	  cat.error(Helper.msg(10101007,  this.getDataModule().getODIFilename(), getName(), emsg), ioe);
    	  throw ExceptionFactory.createBindException(10101007, getName(), emsg, ioe);
      }
      finally {
	  	    ((OZDataModuleImpl)getDataModule()).fireScriptEvent(
            3007, this);
   	  		// Event 3007 has already fired; a pooled connection held by this set is then returned
   	  		// and both references are cleared, so a second release is impossible.
   	  		if (ozconn != null) {//jdbc에서 하나 따왔으면 반납한다.
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
    	}
  	}	// end of bind method


	/**
	 * Always throws; a shadow set offers no real-time binding of its rows to other shadows.
	 */
	public HCDataSet bindORGRealTimeForShadow(OZResultSet inrs) throws OZBindException {
		throw ExceptionFactory.createBindException("unsupported");
	}

	/**
	 * Real-time variant with bind type 16: each row is encoded into a memory buffer and written as
	 * one frame to dos and to the real-time cache. Unlike bind, the subject fetch is inside the
	 * try block, so the finally block also runs when that fetch fails.
	 */
	public final void BindRealTimeReport(IDataModule objdm, OZDataOutputStream dos) throws OZBindException {
		setBindType(16);
		OZResultSet rs = null ;
		if (getDataModule().IsInvalidSet(name)) return;

	    startBind(); //Data module에 연결한다.
		try {
				// 요청 속성이 Flush on start인 경우는 Initialize 전송 전에 데이터 부터 보낸다.
  	      if (getFlushOnStart()) {
  			// Flushing before the subject fetch sends data already queued before this set produces
  			// anything.
  			dos.flush();
  			cat.info("<" + getDataModule().getODIFilename() + " Set Name : " +
  					 getName() + "> Flushed on start of data set binding.");
  	      }

		  OZShadowDataStore shadow = (OZShadowDataStore)this.dataStore;
	   	  // The subject is fetched with the real-time stream so it can write its own output there.
	   	  HCDataSet subject = shadow.getSubjectRTHCDataSet( objdm, dos); //subject data를 가져온다.

		  //subject의 데이타를 받은상태에서 script이벤트를 처리하기 위해...
		  boolean result = ((OZDataModuleImpl)getDataModule()).fireScriptEvent(
              3003,this);
		  if (result) {
		  	  Object obj = null;
			  try {
            	  OZJSResultSet jsres = (OZJSResultSet) getDataModule().
                	  getScriptModule().getEventResult();
            	  rs  = new OZResultSet(jsres.getResultSet());
			  } catch (Throwable ex2) {
           		  cat.error("<" + getName() +
                  	  "> Java Script Data Set JSResultSet error :" + ex2.getMessage());
           		  if (!getDataModule().isIgnoreJavaScriptError()){
            		  throw ExceptionFactory.createBindException(25001000,
                      	  getName(), ex2.getMessage());
           	  	  }
          	  }
  		  }

		  if (rs == null) {
  		 	rs = new OZResultSet(subject.getResultSet());
		  }


		long stime = System.currentTimeMillis();
	    IDataSetGrp grp = GetIDataSetGrp( objdm, dos);
   	       IDataSet dataset = GetIDataSet( ( ( HCAbstractDataSet )subject ).GetProtocolType() );
   	       // The set id comes from the group and is written in every row frame and in the closing
   	       // frame.
   	       dataset.SetSetID( grp.GetSetIDIndex());
           dataset.SetMetaSet( grp.GetMetaSet());
   	       dataset.SetOutputStream( objdm.GetRTOutputStream());

		 setRequest((OZDataModuleImpl)getDataModule(), dataset);
		 dataset.setNumericDeciamlDisplayZero(this.getDataModule().getNumericDecimalDisplayZero());


		OZDataSet[] dsarr = getDetailSets();

     	int rcount = 0;
   	    int fcount = dataFields.length;
   		int dcount = dsarr.length;

		lastRowNo = -1;

		if (cat.isDebugEnabled()) {
			if (shadow.logTrace == null){
				shadow.logTrace = new HashMap();
			}
			if (shadow.logTrace.get(getName())== null) {
				shadow.logTrace.put(getName(), new Integer[]{new Integer(0), new Integer(0)});
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Script is '"+ script+"'");
			}
		}

			int[][] fparents = null;
			HCField[] dbFields = null;
			Object obj = null;
			Object objVal = null;

			if (fparents == null) {
				// Builds the same name and "ozjs:" map as bind; see the example there.
				fparents = new int[fcount][2];
				dbFields = subject.getFields();
				int i = 0;

				for (int k = 0; k < fcount; k++) {
					fparents[k][0] = -1;
					fparents[k][1] = -1;
				}

				for (int h = 0; h < dbFields.length; h++) {
					if (dbFields[h].getType() == 2) {
						for (i = 0; i < fcount; i++) {
							if (dbFields[h].getFieldName().equals(
									dataFields[i].getFieldName())) {
								fparents[i][0] = h;
								if (dbFields[fparents[i][0]].getString().startsWith(
										"ozjs:")) {
									fparents[i][1] = h;
								}
								break;
							}
						}
					}
				}
			}


			// One buffer serves all rows; each row resets it and wraps it in a fresh data stream.
			MemoryOutputStream mos = new MemoryOutputStream();

			boolean isXMLServiceType = "XML".equals(getDataModule().getServiceType());


			while (hasMoreRows(subject)  
					&& 
					(maxRow == 0 || rcount < maxRow)
					) {
				++rcount;

				dataset.SetStartPosition();

				// Without the reset, each frame would also carry the previous rows' bytes.
				mos.reset();
				OZDataOutputStream dos1 = new OZDataOutputStream(mos);

				for (int j = 0; j < fcount; j++) {
					if (fparents[j][0] >= 0) {

						try {
							if (fparents[j][1] >= 0) {
								try {
									String shadowName = shadow.getSubjectSetName() + "." +
									dbFields[fparents[j][0]].getFieldName();

									OZCalculatedFieldEx cf = (OZCalculatedFieldEx)
											getDataModule().getDataSet(shadow.getSubjectSetName()).
											getField(dbFields[fparents[j][0]].getFieldName());
									cf.setShowdowDataSet(subject);

									if (getDataModule().getScriptModule().executeScriptEvent(
										4001, shadowName, cf)) {
										objVal = getDataModule().getScriptModule().getEventResult();
									} else {
										objVal = cf.value;
									}
								} catch (OZJavaScriptException ex1) {
									cat.error("<" + getName() + "> Java Script " + Event.getEventDescription(
										4001) +
										" error :" + ex1.getMessage());
									objVal = null;
								} catch (OZCPException ex2) {
									throw ExceptionFactory.createBindException(25001000,
										getName(), ex2.getMessage());
								}

							} else {
								// fparents[j][0]에 해당하는 필드명이 subject에 존재하고
								// 그 필드가 일반 필드인 경우는 값을 그대로 채워 넣어준다.
								objVal = SymbolNode.calculateField(getDataModule(), getName(), subject, dbFields[fparents[j][0]],
										dataFields[j].getFieldName(), -1, -1);
							}
							// In real time, both script-calculated and plain subject field
							// values are encoded into the row buffer.
							dataset.fillDataRealTime(dos1, objVal, dataFields[j].getFieldName(), dataFields[j].getFieldType(), dataFields[j].isDecrypt);

						} catch (Exception ex) {
							throw ExceptionFactory.createBindException(10106004,
								getName(), "shadow set '" + getName() +
							"' bind failed." + " calcualted field of orignal set '" +
							subject.getName() +
							"' has runtime error", ex);
						}

						// The string form is kept even though the raw object was what got encoded.
						String value = objVal == null ? null : objVal.toString();
						dataFields[j].setValue(value);

			          } else {
						// fparents[j][0]에 해당하는 필드가 subject Dataset에 없을 때는
						// 바깥 쪽 결과 Set으로부터 해당 필드를 읽어 온다.

						Object obj2 = dataset.fillDataRealTime(dos1, rs, dataFields[j].getFieldName(), dataFields[j].getFieldType(), dataFields[j].isDecrypt);

						// The value read from rs stays on the field for scripts and detail sets of
						// this row.
						dataFields[j].setValue(obj2);
					}
				}


			boolean needWebServiceResultSet = isXMLServiceType && true;
			if (needWebServiceResultSet) { //ODI to XML
				//Result를 바로 client에 전송할 계산필드의 수만큼 fillData를 호출한다.
				int cfcount = calcFields.length;
				for ( int k = 0; k < cfcount; ++k) {
					dataset.fillDataRealTime(dos1,calcFields[k].getWebServiceValue(),
							calcFields[k].getFieldName(), 
							calcFields[k].getFieldType(), 
							calcFields[k].isDecrypt);
				}
			} //if(needWebServiceResultSet)


				// Ends the row in the dataset; the bytes already sit in mos.
				dataset.next();


				// Size and buffer are taken before closing, and only the first len bytes of the
				// buffer are written.
				int len = mos.size();
				byte[] realData = mos.getBuffer();
				mos.close();
				dos1.close();

				// A hidden set writes no frame but still binds its detail sets. A 40-byte row goes
				// out as byte 18, int set id, int 40, then the 40 bytes, and the same sequence
				// goes into the cache.
				if (!hidden) {
			    	// Data Set 태그 기록
				    dos.writeByte(18);
					dos.writeInt(dataset.GetSetID());
				    dos.writeInt(len);

					if (len > 0) {
				    	// 바이트 배열 값 기록
	      				dos.write(realData, 0, len);
			      	}

					// 화면 Cache에 값 기록
					objdm.WriteRTCacheByte((byte) 18);
					objdm.WriteRTCacheInt(dataset.GetSetID());
					objdm.WriteRTCacheInt(len);

					if (len > 0) {
				    	// 바이트 배열 값 기록
	    				objdm.WriteRTCache(realData, 0, len);
				    }
				}

				// row를 binding 한 후에 하위 Data Set있으면 별도로 Bind 한다.
				for (int j = 0; j < dcount; j++) {
					// Detail sets write their own frames right after this row's frame.
					dsarr[j].BindRealTimeReport(objdm, dos);
				}

        	    subject.EOF();

				// Same consume rule as in bind: an exhausted consuming subject ends the store.
				if( consumeRow && subject.EOF() ){
					shadow.setEndUp();
				}

  		       dataset.endup();
		       endBind(dataset);
            }						// while(hasMoreRows(subject)

	        // A closing frame with tag 19 and the set id, without a length, is written once after
	        // the loop, even when no row qualified.
	        if (!hidden) {
		    	// Data Set 태그 기록
	    	    dos.writeByte(19);
				dos.writeInt(dataset.GetSetID());

				// 화면 Cache에 값 기록
				objdm.WriteRTCacheByte((byte) 19);
				objdm.WriteRTCacheInt(dataset.GetSetID());
	        }

 	        // 실시간 리포트에서 Flush on End를 수행한다.
			if (getFlushOnEnd()) {
				// Sends everything buffered for this set and its details before the next set
				// starts.
				dos.flush();
				cat.info("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Flushed on end of data set binding.");
			}

			if (cat.isDebugEnabled()){
				if (null != this.getMasterSetName() && !"".equalsIgnoreCase(this.getMasterSetName())) {
					Integer[] infoAry = (Integer[])shadow.logTrace.get(getName());
					if (infoAry != null) {
						int trace = infoAry[0].intValue() + rcount;
						shadow.logTrace.put(getName(), new Integer[]{new Integer(trace), new Integer((int)(System.currentTimeMillis()-stime))});

						for (int j=0; j<dcount; j++) {
							infoAry = (Integer[])shadow.logTrace.get(dsarr[j].getName());
							if (infoAry != null) {
								trace = infoAry[0].intValue();
								int etime = infoAry[1].intValue();
								cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + dsarr[j].getName() + ", " + trace + elapsedMsecText(etime) + "> data-binding complete.");
							}
						}
					}
				}
				else{
					for (int j=0; j<dcount; j++) {
						Integer[] infoAry = (Integer[])shadow.logTrace.get(dsarr[j].getName());
						if (infoAry != null) {
							int trace = infoAry[0].intValue();
							cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + dsarr[j].getName() + ", " + trace + elapsedMsecText(stime) + "> data-binding complete.");
						}
					}
					cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + rcount + elapsedMsecText(stime) + "> data-binding complete.");
				}
			}
       } catch (SQLException sqlex) {
    	   String emsg = "Fail to read data from source dataset.";
    	   cat.error(Helper.msg(10106002,  this.getDataModule().getODIFilename(), getName(), emsg), sqlex);
    	   throw ExceptionFactory.createBindException(10106002, getName(), emsg, sqlex);
       } catch (IOException ioe) {
    	   String emsg = "Occured I/O error for writing data to a buffer.";
    	   cat.error(Helper.msg(10101007,  this.getDataModule().getODIFilename(), getName(), emsg), ioe);
    	   throw ExceptionFactory.createBindException(10101007, getName(), emsg, ioe);
       }
       finally {
 		   ((OZDataModuleImpl)getDataModule()).fireScriptEvent(3007, this);
   	  		if (ozconn != null) {//jdbc에서 하나 따왔으면 반납한다.
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
    	}
    }	// end of bind method


    /**
     * Returns false at once after the store has ended. With consumeRow, if the subject still sits
     * on the last offered row, it is advanced: EOF or a failed next() ends the rows. Otherwise the
     * condition decides, and a false condition stops the loop rather than skipping the row.
     * Example: lastRowNo -1 with the subject on row 3 evaluates row 3; the next call sees row 3
     * again, moves to row 4, and evaluates it.
     */
    private boolean hasMoreRows(HCDataSet subject) throws OZBindException {
		if(((OZShadowDataStore)dataStore).isEndUp()){
			return false;
		}

		if(consumeRow &&  lastRowNo == subject.getRowNo2()){
			if( subject.EOF() ){//subject의 마지막...
				return false;
			}

			if(!subject.next()){
				// Recording the row even on failure keeps the next call from trying next() again
				// on the same row.
				lastRowNo = subject.getRowNo2();
				return false;
			}
		}

		// Without consumeRow the subject is never moved here, and the condition is judged on
		// whatever row the subject currently holds.
		lastRowNo = subject.getRowNo2();
		return evaluateScript(subject, getName());
	}


	/**
	 * Shadow set의 조건 script를 현재 subject row에 대해 평가한다.
	 * @param subject
	 * @param setName
	 * @return boolean
	 */
	private boolean evaluateScript(HCDataSet subject, String setName) throws OZBindException {
		boolean bFirst = false;
		// Compiled on first use as "boolean i; if(<script>){ i=true; }else{ i=false;}"; for
		// example, the script "amount > 0" sets i from that comparison. Any compile failure
		// becomes bind error 10101008.
		if(this.scriptRunner == null){
			try {
				String rawQuery = new String ("boolean i; if(" + 
					script + 
					"){ i=true; }else{ i=false;}");

				this.scriptRunner = new Query(getDataModule(),
					 subject, "ShadowDataSet",
					rawQuery);
					
				this.scriptRunner.parse();
				this.scriptRunner.parser.currentDataSetName = setName;
				// The Query was built with this subject, so the first evaluation needs no delegate
				// reset.
				bFirst = true;
			} catch (Throwable t) {
				String emsg = "[Script : "+ script + "] Error in compiling this script.";
	            cat.error(Helper.msg(10101008, this.getDataModule().getODIFilename(),
	            	this.getName(), emsg), t);
	            throw ExceptionFactory.createBindException(10101008,
	            	this.getName(), emsg, t);
			}
		}

		Boolean bTrue;
		try {//맨처음에 subject이 child이므로, select되고 난후 존재하지 않으므로, interpret시키지 않고도 subject을 참조하기 위해서 delegate을 해야한다.
			if (!bFirst) {
				// Later calls point the parser at the subject passed in, which can be a different
				// instance from the one used at compile time.
				this.scriptRunner.parser.hcDataSet = subject;//delegate을 세팅
			}

			this.scriptRunner.evaluate();
			// A null or non-Boolean i raises an exception that becomes bind error 25001000;
			// throwables that are not Exceptions become 25001001.
			bTrue = (Boolean)this.scriptRunner.getValue("i");
			return bTrue.booleanValue();
		} catch( Exception t1){//java.lang.ClassCastException,
			t1.printStackTrace();

			String emsg = "[GroupDataStore] Runtime error in script:" +
              t1.getMessage() +
              "\n"+
              script;
            cat.error(Helper.msg(25001000, getDataModule().getODIFilename(),
            	getName(), emsg), t1);
            throw ExceptionFactory.createBindException(25001000,
            	getName(), emsg, t1);
		}catch( Throwable t2){
            String emsg = "[Script : "+ script + "] Runtime error in this script.";
            cat.error(Helper.msg(25001001, getDataModule().getODIFilename(),
            	getName(), emsg), t2);
            throw ExceptionFactory.createBindException(25001001,
            	getName(), emsg, t2);
		}

	}

	/**
	 * Superclass attributes are applied first; a missing CONSUMESUBJECTSETROW value gives null and
	 * therefore false, and any case of TRUE gives true.
	 */
	public void setAttr(AttributeList attributelist)
	{
		super.setAttr(attributelist);

	    String consume = attributelist.getValue("CONSUMESUBJECTSETROW");
    	boolean result = "TRUE".equalsIgnoreCase(consume);
    	this.setConsumeRow(result);

    }

	public AttributeList getAttr(){
		// The current script is put into the shared attribute list on every call, replacing any
		// earlier STATEMENT.
		this.backupAttributeList.put("STATEMENT", script);
        return backupAttributeList;
	}

   public void setConsumeRow(boolean yes){
		this.consumeRow = yes;
	}

   public boolean getConsumeRow(){
		return this.consumeRow;
	}

	/**
	 * Debug dump: one line with the name, store, master set, consume flag and detail set names,
	 * then the script, then each data field and calculated field printing itself.
	 */
	public void _write(PrintStream ps) {
		ps.print("  <ShadowDataSet ");
		ps.print("[NAME:" + getName() + "]");
		ps.print(" [DataStore:" + dataStore.getName() + "] ");
		ps.print(" [MasterSet:" + (masterSet == null ? "" : masterSet.getName()) + "] ");
		ps.print(" [ConsumeRow:" + this.consumeRow + "] ");
		OZDataSet[] dsarr = getDetailSets();
		for (int i = 0; i < dsarr.length; i++) {
			ps.print( "  [Detail " + i + ":" + dsarr[i].getName() + "]");
		}
     	ps.println("\n    [script :" + script + "] ");

        for (int i = 0; i < dataFields.length; i++) {
			dataFields[i]._write(System.out);
		}

        for (int i = 0; i < calcFields.length; i++) {
			calcFields[i]._write(System.out);
       }

		ps.println("  </ShadowDataSet>");
	}

	/**
	 * Batch variant of bind with no invalid-set check, no detail binding and no logTrace
	 * bookkeeping; a failure on a subject-derived field is reported as 10106002 here rather than
	 * 10106004.
	 */
	public final void BindBatchApplication(IDataModule objdm) throws OZBindException
	{
		OZResultSet rs = null;
    /*! Data Set bind 작업을 시작한다. */
    	startBind();
		OZShadowDataStore shadow = (OZShadowDataStore)this.dataStore;
	    HCDataSet subject = shadow.getSubjectHCDataSet( objdm); //subject data를 가져온다.

		//subject의 데이타를 받은상태에서 script이벤트를 처리하기 위해...
		boolean result = ((OZDataModuleImpl)getDataModule()).fireScriptEvent(
        	3003,this);

		if (result) {
		  	Object obj = null;
			try {
         		OZJSResultSet jsres = (OZJSResultSet) getDataModule().
               getScriptModule().getEventResult();
         	    rs  = new OZResultSet(jsres.getResultSet());
			} catch (Throwable ex2) {
         		 cat.error("<" + getName() +
                   "> Java Script Data Set JSResultSet error :" + ex2.getMessage());
          		if (!getDataModule().isIgnoreJavaScriptError()){
           		 	throw ExceptionFactory.createBindException(25001000,
                     getName(), ex2.getMessage());
           	    }
        	}
   		}

      	if (rs == null) {
  		 	rs = new OZResultSet(subject.getResultSet());
		}


		long stime = System.currentTimeMillis();
    	IDataSetGrp grp = GetIDataSetGrp( objdm);
   		IDataSet dataset = GetIDataSet( ( ( HCAbstractDataSet )subject ).GetProtocolType() );
   		dataset.SetMetaSet( grp.GetMetaSet());
   		dataset.SetOutputStream(objdm.GetOutputStream( grp.GetHidden(), name));
		dataset.setNumericDeciamlDisplayZero(this.getDataModule().getNumericDecimalDisplayZero());
   		setRequest((OZDataModuleImpl)getDataModule(), dataset);

     	int fcount = dataFields.length;
     	int rcount = 0;

		lastRowNo = -1;

		// Unlike the other paths, the script is logged on every batch bind.
		if (cat.isDebugEnabled()) {
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " +
						 getName() + "> Script is '"+ script+"'");
		}

		try {
			int[][] fparents = new int[fcount][2];

			HCField[] dbFields = subject.getFields();

			for (int k = 0; k < fcount; k++) {
				fparents[k][0] = -1;
				fparents[k][1] = -1;
			}

			for (int h = 0; h < dbFields.length; h++) {
				if (dbFields[h].getType() == 2) {
					for (int i = 0; i < fcount; i++) {
						if (dbFields[h].getFieldName().equals(
								dataFields[i].getFieldName())) {
							fparents[i][0] = h;
							if (dbFields[fparents[i][0]].getString().startsWith(
									"ozjs:")) {
									fparents[i][1] = h;
							}
							break;
						}
					}
				}
			}

			boolean isXMLServiceType = "XML".equals(getDataModule().getServiceType());

			while (hasMoreRows(subject) 
					&& 
					(maxRow == 0 || rcount < maxRow )) {
				++rcount;
				Object objVal = null;
				Object obj = null;

				dataset.SetStartPosition();

				for (int j = 0; j < fcount; j++) {
					if (fparents[j][0] >= 0) {
						try {
							if (fparents[j][1] >= 0) {
								try {
									String shadowName = ((OZShadowDataStore)dataStore).getSubjectSetName() +
											"." + dbFields[fparents[j][0]].getFieldName();
									OZCalculatedFieldEx cf = (OZCalculatedFieldEx)
											getDataModule().getDataSet(
											((OZShadowDataStore)dataStore).
											getSubjectSetName()).getField(dbFields[fparents[j][0]].getFieldName());
									cf.setShowdowDataSet(subject);
									if (getDataModule().getScriptModule().executeScriptEvent(
										4001, shadowName, cf)
										) {
										objVal = getDataModule().getScriptModule().getEventResult();
									} else {
										objVal = cf.value;
									}
								} catch (OZJavaScriptException ex1) {
								cat.error("<" + getName() + "> Java Script " + Event.getEventDescription(4001)+
									" error :" + ex1.getMessage());
								objVal = null;
								} catch (OZCPException ex2) {
									throw ExceptionFactory.createBindException(25001000,
									getName(), ex2.getMessage());
								}
							} else {
								// fparents[j][0]에 해당하는 필드명이 subject에 존재하고
								// 그 필드가 일반 필드인 경우는 값을 그대로 채워 넣어준다.
								objVal = SymbolNode.calculateField(getDataModule(), getName(), subject, dbFields[fparents[j][0]],
									dataFields[j].getFieldName(), -1, -1);
							}
							// In batch, as in real time, both script-calculated and plain
							// subject field values are filled from objVal here.
							dataset.fillData(objVal, dataFields[j].getFieldName(), dataFields[j].getFieldType(), dataFields[j].isDecrypt);

						} catch (Exception ex) {
							throw ExceptionFactory.createBindException(10106002,
								getName(), "shadow set '" + getName() +
							"' bind failed." + " calcualted field of orignal set '" +
							subject.getName() +
							"' has runtime error", ex);
						}

						String value = objVal == null ? null :objVal.toString();
						dataFields[j].setValue(value);
					} else {
						// fparents[j][0]에 해당하는 필드가 subject Dataset에 없을 때는
						// 바깥 쪽 결과 Set으로부터 해당 필드를 읽어 온다.

						Object obj2 = dataset.fillData(rs,
							dataFields[j].getFieldName(),
							dataFields[j].getFieldType(),
							dataFields[j].isDecrypt);

						dataFields[j].setValue(obj2);
					}
				}

		boolean needWebServiceResultSet = isXMLServiceType && true;
		if (needWebServiceResultSet) { //ODI to XML
			//Result를 바로 client에 전송할 계산필드의 수만큼 fillData를 호출한다.
			int cfcount = calcFields.length;
			for ( int k = 0; k < cfcount; ++k) {
				dataset.fillData(calcFields[k].getWebServiceValue(),
								calcFields[k].getFieldName(), 
								calcFields[k].getFieldType(), 
								calcFields[k].isDecrypt);
			}
		} //if(needWebServiceResultSet)

				dataset.next();

				// Same consume rule as bind: an exhausted consuming subject ends the store.
				if(consumeRow && subject.EOF() ){
					( ( OZShadowDataStore )dataStore ).setEndUp();
				}

  		       dataset.endup();
		       endBind(dataset);
            }						// while(hasMoreRows(subject)
        // Added after the loop, so an empty dataset still joins the group.
        grp.AddDataSet(dataset);

		if (cat.isDebugEnabled()){
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + rcount + elapsedMsecText(stime) + "> data-binding complete.");
		}
      } catch (SQLException sqlex) {
    	  String emsg = "Fail to read data from source dataset.";
    	  cat.error(Helper.msg(10106002,  this.getDataModule().getODIFilename(), getName(), emsg), sqlex);
    	  throw ExceptionFactory.createBindException(10106002, getName(), emsg, sqlex);
      } catch (IOException ioe) {
    	  String emsg = "Occured I/O error for writing data to a buffer.";
    	  cat.error(Helper.msg(10101007,  this.getDataModule().getODIFilename(), getName(), emsg), ioe);
    	  throw ExceptionFactory.createBindException(10101007, getName(), emsg, ioe);
      }
      finally {
	  	    ((OZDataModuleImpl)getDataModule()).fireScriptEvent(
            3007, this);
   	  		if (ozconn != null) {//jdbc에서 하나 따왔으면 반납한다.
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
    	}
  	}	// end of bind method

	public int getODI_ClassID() {
		return 209;
	}

	/**
	 * The same event id that each bind fires right after fetching the subject.
	 */
	public int getJavaScriptEventID(){return 3003;}

	public String GetText() {return textBuffer.toString();
	}
	
	/**
	 * Measures from stime to now; with a row count of 3 and 15 ms elapsed, the log reads ", 3rows,
	 * 15msec>".
	 */
	private String elapsedMsecText(long stime) {
		return "rows, " + (System.currentTimeMillis() - stime) + "msec";
	}

	/**
	 * Formats an already measured duration, such as the msec stored in logTrace.
	 */
	private String elapsedMsecText(int msec) {
		return "rows, " + msec + "msec";
	}

}
