/*
 * Turns query scripts that contain flag-delimited parameter tokens into prepared-statement text
 * with matching bind values, and loads the data module those tokens refer to. parseParameters
 * splits the script on the module's parameter flag and writes '?' for each value token, or a field
 * name or the extended argument inline. It returns the value tokens in placeholder order, with the
 * rewritten query as the last element. resolveData then maps those same tokens, in the same order,
 * to OZDACData values taken from the item's source and destination arrays or from data module
 * fields converted by toDataItem. replace, indexOf and hasSingleQuato are plain char-array helpers
 * for subclasses, which supply buildQuery.
 */
package oz.framework.dac;

import com.ralreto.file.OZInvalidPasswordException;
import com.ralreto.log4oz.OZLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.script.builtin.Query;
import oz.server.ServerException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Script에 지정된 파라미터를 <br>
 * DataModule의 정보와 DataAccess정보와 Merge하여 JDBC Prepared Statement 형태의 Query String을 <br>
 * 생성해 내는 역할을 수행한다.<br>
 */
public abstract class AbstractQueryBuilder {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dac");
	
	// 스크립트 구문에서 사용하는 인자 이름.
	protected final String ARG_EXE = "ARG_EXT";
	protected final String ARG_SF = "ARG_SF";
	protected final String ARG_SV = "ARG_SV";
	protected final String ARG_DF = "ARG_DF";
	protected final String ARG_DV = "ARG_DV";
	protected final String ARG_S_ = "ARG_S_";
	protected final String ARG_D_ = "ARG_D_";
	
	/**
	 * repository에서 데이터 모듈 문서를 얻어와 dm객체의 형태로 돌려준다.<br>
	 * 
	 * @param session Object - 세션 객체
	 * @param name String - 데이터 모듈 이름 
	 * @param folder String - 데이터 모듈이 위치한 폴더 디렉토리 명 
	 * @return OZDataModule 
	 * @throws OZBindException
	 * @throws OZRepositoryException
	 */
	public OZDataModule loadDataModule(Object session, String name, String folder) throws OZBindException, OZRepositoryException {
		// The item is read from the repository path /folder/name after the session state is
		// updated. An invalid-password failure keeps its error code and message, while a
		// ServerException is reported under one fixed repository error code.
		try {
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			adapter.getOZRepository().updateSesssionState(session, 2);
			InputStream input = adapter.getItem(session, "/" + folder + "/" + name, 1);
			return DataModuleLoaderFactory.getLoader(session).getDataModule(input, false);
		} catch (OZInvalidPasswordException e1) {
			throw new OZRepositoryException(e1.getErrorCode(), e1.getMessage());
		} catch (ServerException e2) {
			throw new OZRepositoryException(10601000, "can't get repository instance.");
		}
	}

	/**
	 * DataModule 인자를 분석하여 실제로 실행될 Query String을 생성해준다.<br> 
	 * 
	 * @param dm          : DataModule
	 * @param queryString : 파라미터가 포함된 쿼리 스크립트
	 * @param item        : DataAccess을 수행할 파라미터들이 담겨있는 DataAccess 
	 * @return 생성된 Query string.
	 * @throws OZBindException
	 */
	public abstract String buildQuery(OZDataModule dm, String queryString, OZDACItem item) throws OZBindException;  
	
	/**
	 * 스크립트에 작성된 파라미터의 형식을 해석하여 
	 * 파라미터 토큰들과 '?'로 치환된 쿼리를 돌려준다.
	 * @param inputDataModule
	 * @param buffer
	 * @param paramSet
	 * @return 구문 파레미터 그룹값. 마지막 요소는 쿼리 문자열이다.
	 * @throws OZBindException
	 */
	public Vector parseParameters(OZDataModule inputDataModule, String buffer, OZDACItem paramSet) throws OZBindException {
		// The flag is both the tokenizer delimiter and the prefix of every token; paramKey marks
		// the argument tokens that bind to the item's source and destination arrays.
		String parameterFlag = inputDataModule.getParameterFlag();
		String paramKey = parameterFlag+ "@";
		
		buffer = Query.unpackLines(buffer);
		
		// With returnDelims true each flag character comes back as its own token, so a parameter
		// arrives as three tokens (opening flag, name, closing flag) and the text between
		// parameters arrives as ordinary tokens.
		StringTokenizer token = new StringTokenizer(buffer, parameterFlag, true);
		OZDACData[] src = paramSet.m_source;
		OZDACData[] dest = paramSet.m_destination;
		String ext_arg = paramSet.extArgument;
		
		StringBuffer dbQuerySB = new StringBuffer();
		Vector vect = new Vector();
		String tk = "";
		// Set once the first parameter is seen; from then on a literal chunk that starts with a
		// quote loses that quote, which removes the closing quote around a placeholder.
		boolean afterParam = false;
		while(token.hasMoreTokens()) {
			tk = token.nextToken();
			// 파라미터 구분자로 시작하는 경우.
			if(tk.startsWith(parameterFlag)) {
				afterParam = true;
				// The name and closing flag are appended to the opening flag, so tk holds the
				// whole token, e.g. #@ARG_SV1#; a missing closing flag becomes a bind exception.
				tk += token.nextToken();
				try {
					tk += token.nextToken();
				} catch (NoSuchElementException e) {
					throw ExceptionFactory.createBindException("[Query Parser Error] Does not match the parameter mark.");
				}
				if(tk.startsWith(paramKey)) {
					// A token containing ARG_EXT anywhere is replaced by the item's extended
					// argument text as is, with no placeholder and no bind value.
					if(tk.indexOf(ARG_EXE)==-1) {
						String index;
						if(tk.startsWith(paramKey + ARG_SV)) {
							// Type 1 is the DELETE case, which rejects source-side tokens;
							// destination tokens are accepted for every type.
							if(paramSet.type == 1) { // DELETE
								throw ExceptionFactory.createBindException("[Query Parser Error] DELETE does not needs source values (#@" + ARG_SV + "#)");
							}
							// Value tokens become '?' and are kept in order, so resolveData can
							// bind them to the placeholders by position.
							dbQuerySB.append("?");
							vect.add(tk);
						} else if(tk.startsWith(paramKey + ARG_SF)) {
							if(paramSet.type == 1) { // DELETE
								throw ExceptionFactory.createBindException("[Query Parser Error] DELETE does not needs source fields (#@" + ARG_SF + "#)");
							}							
							// Field tokens put the field name into the SQL instead of a
							// placeholder. Example: #@ARG_SF2# gives "2#", then "2", so src[1]'s
							// name is inserted; a number above src.length is a bind exception.
							index = tk.substring(ARG_SF.length() + 2);
							int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
							if( src.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("[Query Parser Error] number of source fields(#@" + ARG_SF + "N#)" + " is less than required.");
							}
							dbQuerySB.append(src[fieldNo - 1].getFieldName());
						} else if(tk.startsWith(paramKey + ARG_DV)) {
							dbQuerySB.append("?");
							vect.add(tk);
						} else if(tk.startsWith(paramKey + ARG_DF)) {
							index = tk.substring(ARG_DF.length() + 2);
							int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
							if( dest.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("[Query Parser Error] number of destination fields(#@" + ARG_DF + "N#)" + " is less than required.");
							}
							dbQuerySB.append(dest[fieldNo - 1].getFieldName());
							
						} else if(tk.startsWith(paramKey + ARG_S_)) {
							if(paramSet.type == 1) { // DELETE
								throw ExceptionFactory.createBindException("[Query Parser Error] DELETE does not needs source values (#@" + ARG_S_ + "#)");
							}
							dbQuerySB.append("?");
							vect.add(tk);
						} else if(tk.startsWith(paramKey + ARG_D_)) {
							dbQuerySB.append("?");
							vect.add(tk);
						}
					} else {
						// 확장 Argument Parameter
						dbQuerySB.append(ext_arg);
					}
				} else if(tk.startsWith(parameterFlag)) {
					// Dropping the first and last character removes both flags and leaves the bare
					// name.
					String paramName = tk.substring(1, tk.length() - 1);
					if(paramName.startsWith("OZParam")) { // 구문 파라미터
						// Skips the seven characters of OZParam plus one following separator
						// character to get the parameter field name.
						paramName = paramName.substring(8);
						
						String fieldValue = null;
						OZField[] paramFields = inputDataModule.getParameterSet().getDataFields();
						for(int i = 0;i < paramFields.length;i++) {
							if(paramFields[i].getFieldName().equals(paramName)) {
								fieldValue = paramFields[i].getStringFromSession();
								break;
							}
						}
						
						// The token itself, not the looked-up value, is recorded for later
						// binding.
						dbQuerySB.append("?");
						vect.add(tk);	
					} else {
						
						// 파라미터에 대한 데이터 필드 가져오는 부분.(table과 column구분자는 점(.) 이다.)
						int pos = paramName.indexOf(".");
						String paramTablename;
						String paramColumnName;
						
						// A data-module reference must be written as set.column and is rejected
						// without a dot. Only the set is checked here; the column is checked when
						// resolveData binds it.
						if(pos > -1) {
							paramTablename = paramName.substring(0, pos);
							paramColumnName = paramName.substring(pos+1);
						} else {
							throw ExceptionFactory.createBindException("[Query Parser Error] unknown parameter :" + paramName);
						}
						
						OZDataSet paramDS = inputDataModule.getDataSet(paramTablename);
						if(paramDS != null) {
							dbQuerySB.append("?");
							vect.add(tk);
						} else {
							throw ExceptionFactory.createBindException("[Query Parser Error] Set[" + paramTablename + "] has no value.");
						}
					}
				}
			} else {
				// 앞뒤 따옴표 제거
				if(afterParam && (tk.startsWith("'") || tk.startsWith("\"")))
					tk = tk.substring(1, tk.length());
				// Together with the leading-quote strip above, this removes quotes around a
				// placeholder. For a = '#S.C#' the chunk "a = '" loses its trailing quote and the
				// later "'" loses its leading one, giving a = ?. A trailing quote on the final
				// chunk is kept because no token follows it.
				if(token.hasMoreTokens() && (tk.endsWith("'") || tk.endsWith("\"")))
					tk = tk.substring(0, tk.length() - 1);
				
				dbQuerySB.append(tk);
			}
		}
		
		// The rewritten query goes last, after all parameter tokens, so callers take it from the
		// final element.
		vect.add(dbQuerySB.toString());
		return vect;
	}

	// DB에 접근하기 전에 스크립트와 같이 입력되는 값들을 해석해주는 부분이다.
	public OZDACData[] resolveData(String[] tokens, OZDACItem queryItem, OZDataModule inputModule) throws OZBindException {
		
		// Returns one OZDACData per token at the same index, so tokens must be the value tokens
		// from parseParameters in placeholder order. Any unknown token or bad reference fails the
		// whole call with a bind exception.
		String paramKey = inputModule.getParameterFlag() + "@";
		
		OZDACData[] src = queryItem.m_source;
		OZDACData[] dest = queryItem.m_destination;
		OZDACData[] arArgData = null;
		OZDACData ozDacData = null;
		arArgData = new OZDACData[tokens.length];
		
		for (int i = 0; i < tokens.length; i++) {
			String tk = tokens[i];
			if(tk.startsWith(paramKey + ARG_SV)) {
				// Numeric forms use a 1-based position: #@ARG_SV3# binds src[2], and a number
				// above the array length is rejected.
				String index = tk.substring(ARG_SV.length() + 2);
				int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
				if( src.length - 1 < fieldNo - 1) {
					throw ExceptionFactory.createBindException("[Query Parser Error] number of source values(#@" + ARG_SV + "N#)" + " is less than required.");
				}
				arArgData[i] = src[fieldNo - 1];
			} else if(tk.startsWith(paramKey + ARG_DV)) {
				String index = tk.substring(ARG_DV.length() + 2);
				int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
				if( dest.length - 1 < fieldNo - 1) {
					throw ExceptionFactory.createBindException("[Query Parser Error] number of destination values(#@" + ARG_DV + "N#)" + " is less than required.");
				}
				arArgData[i] = dest[fieldNo - 1];
			} else if(tk.startsWith(paramKey + ARG_S_)) {
				if(queryItem.type == 1) { // DELETE
					throw ExceptionFactory.createBindException("[Query Parser Error] DELETE does not needs source values (#@" + ARG_S_ + "#)");
				}
				// Named forms look up the first entry whose field name matches and use that
				// 0-based position directly, e.g. #@ARG_S_AMT# binds the src element named AMT.
				String index = tk.substring(ARG_S_.length() + 2);
				int fieldNo = getIndexFromField(index.substring(0, index.length() - 1), src);
				if( src.length - 1 < fieldNo - 1) {
					throw ExceptionFactory.createBindException("[Query Parser Error] number of source values(#@" + ARG_SV + "N#)" + " is less than required.");
				}
				arArgData[i] = src[fieldNo];
			} else if(tk.startsWith(paramKey + ARG_D_)) {
				String index = tk.substring(ARG_D_.length() + 2);
				int fieldNo = getIndexFromField(index.substring(0, index.length() - 1), dest);
				if( dest.length - 1 < fieldNo - 1) {
					throw ExceptionFactory.createBindException("[Query Parser Error] number of destination values(#@" + ARG_DV + "N#)" + " is less than required.");
				}
				arArgData[i] = dest[fieldNo];
			} else {
				String inputFieldName = inputModule.getParameterFlag();
				if(tk.startsWith(inputFieldName)) {
					// Removes the flags and splits set.column at the first dot; the set and then
					// the field must both exist in the input module.
					String objName = tk.substring(1, tk.length() - 1);
					
					int pos = objName.indexOf(".");
					String tableName;
					
					String fieldName;
					if(pos > -1) {
						tableName = objName.substring(0, pos);
						fieldName = objName.substring(pos+1);
					} else {
						throw ExceptionFactory.createBindException("[Query Parser Error] unknown parameter :" + objName);
					}
					
					OZDataSet dset = inputModule.getDataSet(tableName);
					if(dset != null) {
						OZField dataField = dset.getField(fieldName);
						if(dataField != null) {
							// The field's session value is converted by SQL type into a new
							// OZDACData.
							arArgData[i] = toDataItem(dataField);
							if(dset.getDataStore() instanceof OZDBMS) {
								OZDBMS ds = (OZDBMS) dset.getDataStore();
								String decode = ds.getDecodeSet();
								String encode = ds.getEncodeSet();
								// When the store is a DBMS whose decode and encode sets differ,
								// the value is re-encoded from the decode set to the encode set;
								// an unsupported encoding leaves it unchanged.
								if(!decode.equals(encode)) {
									try {
										// DB 인코딩 설정에 맞게 값을 변환한다.
										arArgData[i].encoding(decode, encode);
									} catch (UnsupportedEncodingException e) {
										// 지원하지 않는 인코딩이면 값을 그대로 사용한다.
									}
								}
							}
						} else {
							throw ExceptionFactory.createBindException("[Query Parser Error] Field[" + fieldName + "] has no value.");
						}
					} else {
						throw ExceptionFactory.createBindException("[Query Parser Error] Set[" + tableName + "] has no value.");
					}
				} else {
					throw ExceptionFactory.createBindException("[Query Parser Error] unknown name :" + tk);
				}
			}
		}
		
		return arArgData;
	}
	
	/**
	 * 필드 값을 타입에 맞는 OZDACData로 변환한다. 
	 * 
	 * @param field OZField - 분석 대상인 필드 객체
	 * @return OZDACData 해당 필드 객체 정보가 일반 컬럼 데이터로 변환된 객체
	 * @throws OZBindException
	 */
	private OZDACData toDataItem(OZField field) throws OZBindException {
		
		// A null field keeps only name, type and null flag, with no data set. Otherwise the
		// java.sql.Types code picks the boxed Java type; DECIMAL and NUMERIC go through the string
		// form into BigDecimal, so the digits are taken exactly.
		OZDACData ozDacData = new OZDACData();		
		ozDacData.setFieldName(field.getFieldName());
		ozDacData.setFieldType(field.getFieldType());
		ozDacData.setIsNull(field.isNull());
		
		if(!field.isNull()) {
			switch(field.getFieldType()) {
				case java.sql.Types.BIGINT:
					ozDacData.setFieldData(new Long(field.getLongFromSession()));
					break;
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
					ozDacData.setFieldData(new BigDecimal(field.getStringFromSession()));
					break;
				case java.sql.Types.INTEGER:
					ozDacData.setFieldData(new Integer(field.getIntFromSession()));
					break;
				case java.sql.Types.BIT:
					ozDacData.setFieldData(new Boolean(field.getBooleanFromSession()));
					break;
				case java.sql.Types.SMALLINT:
					ozDacData.setFieldData(new Short(field.getShortFromSession()));
					break;
				case java.sql.Types.TIMESTAMP:
					ozDacData.setFieldData(field.getTimestampFromSession());
					break;
				case java.sql.Types.TIME:
					ozDacData.setFieldData(field.getTimeFromSession());
					break;
				case java.sql.Types.DATE:
					ozDacData.setFieldData(field.getDateFromSession());
					break;
				case java.sql.Types.REAL:
				case java.sql.Types.FLOAT:
					ozDacData.setFieldData(new Float(field.getFloatFromSession()));
					break;
				case java.sql.Types.DOUBLE:
					ozDacData.setFieldData(new Double(field.getDoubleFromSession()));
					break;
				case java.sql.Types.TINYINT:
					ozDacData.setFieldData(new Byte(field.getByteFromSession()));
					break;
				// LOB and binary types get null data; only name, type and null flag describe them.
				case java.sql.Types.CLOB:
				case java.sql.Types.BINARY:
				case java.sql.Types.VARBINARY:
				case java.sql.Types.BLOB:
				case java.sql.Types.LONGVARBINARY:
					ozDacData.setFieldData(null);
					break;
				// Character types and any type not listed take the string value.
				case java.sql.Types.CHAR:
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.VARCHAR:
				default:
					ozDacData.setFieldData(field.getStringFromSession());
					break;
			}
		}
		return ozDacData;
	}
	
	/**
	 * Parses the number of a numeric token; any parse failure, e.g. "x", becomes a bind exception.
	 * No range check is done here, so callers compare the result with their array length.
	 */
	protected int getIndexFromField(String fieldStr) throws OZBindException {
		int idx = 0;
		try {
			idx = Integer.parseInt(fieldStr);
		} catch (Exception e) {
			throw ExceptionFactory.
				createBindException("no identical field name for '" + fieldStr + "'");
		}
		return idx;
	}

	/**
	 * Linear search returning the 0-based position of the first entry with exactly this name, so
	 * with duplicate names the earliest wins; no match is a bind exception.
	 */
	protected int getIndexFromField(String fieldStr, OZDACData[] values) throws OZBindException {
		// 이름이 같은 필드의 위치를 찾는다.
		for(int i = 0;i < values.length;i++) {
			if(values[i].getFieldName().equals(fieldStr)) {
				return i;
			}
		}
		throw ExceptionFactory.
		createBindException("no identical field name for '" + fieldStr + "'");
	}
	
	/**
	 * Replaces every non-overlapping occurrence of from, scanning left to right and resuming after
	 * each match, so inserted text is never rescanned; replace("a#x#b#x#", "#x#", "1") gives
	 * "a1b1". A null to is appended as the text null.
	 */
	protected String replace(String inputStr, String from, String to) {
		char[] orig = inputStr.toCharArray();
		StringBuffer buf = new StringBuffer();
		char[] find = from.toCharArray();
		int cur = 0, next = 0;
		
		while ((next = indexOf(orig, find, cur)) >= 0) {
			buf.append(new String(orig, cur, next - cur));
			buf.append(to);
			cur = next + find.length;
		}
		int pos = (next >= 0) ? next : 0;
		
		// Copies the rest after the last match, or the whole input when nothing matched.
		buf.append(new String(orig, cur, orig.length - cur));
		return new String(buf.toString());
	}

	/**
	 * True only when both indices are below the array length and hold the same quote kind, both
	 * single or both double; a mix of ' and " gives false.
	 */
	protected boolean hasSingleQuato(char[] orig, int from, int end) {
		if(from < orig.length && end < orig.length) {
			if (orig[from] == '\'' && orig[end] == '\'' 
				|| orig[from] == '\"' && orig[end] == '\"')
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the first index at or after pos where target matches. On a mismatch pos advances by
	 * one and the comparison restarts; -1 comes back once fewer than target.length characters
	 * remain.
	 */
	protected int indexOf(char[] st, char[] target, int pos) {
		while (pos <= st.length - target.length) {
			int i;
			for (i = 0; i < target.length; i++) {
				if (st[i + pos] != target[i]) {
					pos++;
					break;
				}
			}
			if (i == target.length) {
				return pos;
			}
		}
		return -1;
	}
}
