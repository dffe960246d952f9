/*
 * Builds the final query text with values written inline instead of '?' placeholders. buildQuery
 * first gathers every flag-delimited token of the script, then handles each in turn by replacing
 * all its occurrences in the whole query string. Argument tokens take the item's source or
 * destination value or field name, the extended-argument token takes the item's extended text, and
 * OZParam and set.column tokens take a field's session value. replaceWithValue writes null for
 * null data and drops quotes around it.
 */
package oz.framework.dac;

import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;

/**
 *<p>
 *<br/>
 * Literal한 쿼리 스트링을 생산하는 부분에서<br>
 * 사용되며, DataModule과 DBDAC내의 파라미터들간의 관계를 바탕으로 실제적으로 쿼리 스트링을 <br>
 * 작성한다.<br>
 * </p>
 */
public class LiteralQueryBuilder extends AbstractQueryBuilder {
	
	/**
	 * 쿼리 스트링을 생성해준다.<br>
	 */
	@Override
	public String buildQuery(
		OZDataModule inputDataModule,
		String queryString,
		OZDACItem paramSet) throws OZBindException {
		
		String parameterFlag = inputDataModule.getParameterFlag();		
		String paramKey = parameterFlag + "@";
		
		queryString = Query.unpackLines(queryString);
		// Same tokenizing as parseParameters: each parameter comes back as opening flag, name and
		// closing flag, only parameter tokens are kept, and literal text stays in queryString.
		StringTokenizer token = new StringTokenizer(queryString, parameterFlag, true);
		int token_count = token.countTokens();
		Vector vect = new Vector();
		String tk = "";
		OZDACData[] src = paramSet.m_source;
		OZDACData[] dest = paramSet.m_destination;
		String ext_arg = paramSet.extArgument;

		// 파라미터 토큰들을 먼저 모은다.
		while(token.hasMoreTokens()) {
			tk = token.nextToken();
			if(tk.startsWith(parameterFlag)) {
				tk += token.nextToken();
				tk += token.nextToken();
				vect.add(tk);
			}
		}
		// Each replacement covers every occurrence, so a token repeated in the script is fully
		// handled by its first entry; later duplicates find nothing and leave the string as it is.
		for(int i = 0;i < vect.size();i++) {
			tk = (String) vect.elementAt(i);
			if(tk.startsWith(paramKey)) {
				if(tk.indexOf(ARG_EXE) == -1) {	// 일반 Argument Parameter
					String index;
					if(tk.startsWith(paramKey + ARG_SV)) {
						if(paramSet.type == 1) { // DELETE
							throw ExceptionFactory.createBindException("DELETE does not needs source values (#@" + ARG_SV + "#)");
						}
						// 1-based: #@ARG_SV1# is replaced by the text of src[0].
						index = tk.substring(ARG_SV.length() + 2);
						int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
						// Any exception while replacing becomes a bind exception: the count
						// message when the number exceeds the array length, otherwise the original
						// message.
						try {
							queryString = replaceWithValue(queryString, tk, src[fieldNo - 1]);
						} catch(Exception e) {
							if(src.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("number of source values(#@" + ARG_SV + "N#)" + " is less than required.");
							} else {
								throw ExceptionFactory.createBindException(e.getMessage());
							}								
						}
					} else if(tk.startsWith(paramKey + ARG_SF)) {
						if(paramSet.type == 1) { // DELETE
							throw ExceptionFactory.createBindException("DELETE does not needs source fields (#@" + ARG_SF + "#)");
						}
						index = tk.substring(ARG_SF.length() + 2);
						int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
						try {
							// SF and DF tokens insert the field's name, not its value, at every
							// match.
							queryString = replaceWithFieldName(queryString, tk, src[fieldNo - 1]);
						} catch (Exception e) {
							if( src.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("number of source fields(#@" + ARG_SF + "N#)" + " is less than required.");
							} else {
								throw ExceptionFactory.createBindException(e.getMessage());
							}
						}
					} else if(tk.startsWith(paramKey + ARG_DV)) {
						index = tk.substring(ARG_DV.length() + 2);
						int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
						try {
							queryString = replaceWithValue(queryString, tk, dest[fieldNo - 1]);
						} catch (Exception e) {
							if( dest.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("number of destination values(#@" + ARG_DV + "N#)" + " is less than required.");
							} else {
								throw ExceptionFactory.createBindException(e.getMessage());
							}								
						}
					} else if(tk.startsWith(paramKey + ARG_DF)) {
						index = tk.substring(ARG_DF.length() + 2);
						int fieldNo = getIndexFromField(index.substring(0, index.length() - 1));
						try {
							queryString = replaceWithFieldName(queryString, tk, dest[fieldNo - 1]);
						} catch (Exception e) {
							if( dest.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("number of destination fields(#@" + ARG_DF + "N#)" + " is less than required.");
							} else {
								throw ExceptionFactory.createBindException(e.getMessage());
							}								
						}							
					} else if(tk.startsWith(paramKey + ARG_S_)) {
						if(paramSet.type == 1) { // DELETE
							throw ExceptionFactory.createBindException("DELETE does not needs source values (#@" + ARG_S_ + "#)");
						}
						index = tk.substring(ARG_S_.length() + 2);
						// Named tokens resolve to the 0-based position of the first matching field
						// name, which is used without subtracting one.
						int fieldNo = getIndexFromField(index.substring(0, index.length() - 1), src);
						try {
							queryString = replaceWithValue(queryString, tk, src[fieldNo]);
						} catch(Exception e) {
							if( src.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("number of source values(#@" + ARG_SV + "N#)" + " is less than required.");
							} else {
								throw ExceptionFactory.createBindException(e.getMessage());
							}								
						}
					} else if(tk.startsWith(paramKey + ARG_D_)) {
						index = tk.substring(ARG_D_.length() + 2);
						int fieldNo = getIndexFromField(index.substring(0, index.length() - 1), dest);
						try {
							queryString = replaceWithValue(queryString, tk, dest[fieldNo]);
						} catch (Exception e) {
							if( dest.length - 1 < fieldNo - 1) {
								throw ExceptionFactory.createBindException("number of destination values(#@" + ARG_DV + "N#)" + " is less than required.");
							} else {
								throw ExceptionFactory.createBindException(e.getMessage());
							}								
						}						
					}
				} else {	// 확장 Argument Parameter
					// The extended token is swapped for the item's extended argument text
					// verbatim.
					queryString = replace(queryString, tk, ext_arg);
				}
			} else if(tk.startsWith(parameterFlag)) {
				String paramName = tk.substring(1, tk.length() - 1);
				if(paramName.startsWith("OZParam")) { // 구문 파라미터 값으로 치환하는 부분.
					paramName = paramName.substring(8);
					
					// If no parameter field has this name, fieldValue stays null and replace
					// writes the text null.
					String fieldValue = null;
					OZField[] paramFields = inputDataModule.getParameterSet().getDataFields();
					for(int ii = 0;ii < paramFields.length;ii++) {
						if(paramFields[ii].getFieldName().equals(paramName)) {
							fieldValue = paramFields[ii].getStringFromSession();
							break;
						}
					}
					
					queryString = replace(queryString, tk, fieldValue);
				} else {
					int pos = paramName.indexOf(".");
					String paramTablename;
					String paramColumnName;
					
					if(pos > -1) {
						paramTablename = paramName.substring(0, pos);
						paramColumnName = paramName.substring(pos+1);
					} else {
						throw ExceptionFactory.createBindException("unknown parameter :" + paramName);
					}
					
					OZDataSet paramDS = inputDataModule.getDataSet(paramTablename);
					if(paramDS != null) {
						// Unlike parseParameters, the column must exist here, since its session
						// value is written into the query.
						OZField pfield = paramDS.getField(paramColumnName);
						if(pfield != null) {
							queryString = replace(queryString, tk, pfield.getStringFromSession());
						} else {
							throw ExceptionFactory.createBindException("Field[" + paramColumnName + "] has no value.");
						}
					} else {
						throw ExceptionFactory.createBindException("Set[" + paramTablename + "] has no value.");
					}
				}
			}
		}
				

		return queryString;
	}	
	
	/**
	 * Same scan as replace, with every match replaced by the data's field name.
	 */
	private String replaceWithFieldName(String inputStr, String from, OZDACData data) 
																				{
		char[] orig = inputStr.toCharArray();
		StringBuffer buf = new StringBuffer();
		char[] find = from.toCharArray();
		int cur = 0, next = 0;
		
		while ((next = indexOf(orig, find, cur)) >= 0) {
			buf.append(new String(orig, cur, next - cur));
			buf.append(data.getFieldName());
			cur = next + find.length;
		}
		int pos = (next >= 0) ? next : 0;
		
		buf.append(new String(orig, cur, orig.length - cur));
		return new String(buf.toString());
	}
	
	private String replaceWithValue(String inputStr, String from, OZDACData data) 
																				{
		char[] orig = inputStr.toCharArray();
		StringBuffer buf = new StringBuffer();
		char[] find = from.toCharArray();
		int cur = 0, next = 0, startPrev = 0, startNext = 0;
		
		while ((next = indexOf(orig, find, cur)) >= 0) {
			if(data.isNull()) {
				// 따옴표로 감싸인 자리면 따옴표까지 null로 바꾼다.
				int headIdx = next - 1;
				int rearIdx = next + find.length;
				if(hasSingleQuato(orig, headIdx, rearIdx)) {
					// next - cur - 1 stops before the opening quote, and cur = rearIdx + 1 skips
					// the closing one.
					buf.append(new String(orig, cur, next - cur - 1));
					buf.append("null");
					cur = rearIdx + 1;
				} else {
					buf.append(new String(orig, cur, next - cur));
					buf.append("null");
					cur = rearIdx;					
				}
			} else {
				buf.append(new String(orig, cur, next - cur));
				buf.append(data.toStringData());
				cur = next + find.length;
			}
		}
		int pos = (next >= 0) ? next : 0;
		
		
		buf.append(new String(orig, cur, orig.length - cur));
		return new String(buf.toString());
	}

}
