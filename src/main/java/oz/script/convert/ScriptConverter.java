/*
 * Rewrites script text by finding calls such as setattr, getattr, getdata, totalRowCount,
 * currentRowIndex and the db aggregate functions, plus #...# references, and changing the quoted
 * names inside them. convertScript runs one regex loop per construct, in a fixed order, over the
 * whole text. Each loop calls replaceAt to swap one occurrence. replaceAt leaves the change in
 * string length in the static lengthDelta, and the loop adds it to its next search position.
 * Attribute names in setattr and getattr go through mapAttribute, a decision tree on character
 * positions. Data names are split with QualifiedNameNode.splitName, then prefixed with the dataset
 * name or redirected to OZFormParam.
 */
package oz.script.convert;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;

import oz.script.node.QualifiedNameNode;

public class ScriptConverter {
	
	/**
	 * Size change, in characters, of the string most recently built by replaceAt: new length minus
	 * old length, and 0 when nothing was replaced. It is static, so every replaceAt call writes
	 * it. Each loop in convertScript zeroes it before its step and reads it right after.
	 */
	private static int lengthDelta;
	
	//returns the first index at or after strt where pattern occurs in source, or -1
	static int indexOf2(char[] source, char[] pattern, int strt)
	{
		// Naive search: for each candidate start it compares character by character and stops at
		// the first mismatch. An empty pattern matches at once, so strt is returned unchanged as
		// long as strt is not past the end. Example: source "abcab", pattern "ab", strt 1 gives 3,
		// after starts 1 and 2 fail on their first character.
		int i;
  
		// The last start that can still hold the whole pattern is source.length - pattern.length.
		// A pattern longer than the source makes this bound negative, so the loop is skipped and
		// -1 is returned.
		while(strt <= (source.length - pattern.length))
		{
			for(i=0; i<pattern.length; i++)
			{
				// On a mismatch the start moves one place right, and the break leaves i below
				// pattern.length, so the check after the loop does not report a match for this
				// start.
				if(source[i+strt]!=pattern[i])
				{
					strt++;
					break;
				}
			}
			// i equals pattern.length only when every character matched, because any mismatch
			// breaks out early.
			if(i==pattern.length)
				return strt;
		}
		return -1;
	}
	
	//replaces the first occurrence of old_pattern at or after start_at; the change in length is kept in lengthDelta
	public static String replaceAt(String source,int start_at,String old_pattern,String new_pattern)
    {
        // The original length is kept so that lengthDelta can be computed once the rewrite is
        // done.
        int s_len = source.length();
        StringBuffer result = new StringBuffer();
        // Only the text from start_at on is searched, so positions found by indexOf2 are relative
        // to start_at. start_at must lie within 0..source.length(), or substring throws.
        char[] carr=source.substring(start_at).toCharArray();
        char[] parr=old_pattern.toCharArray();
        int index=0;
        int chidx;

        // Copies the untouched prefix before start_at unchanged.
        if(start_at>0) result.append(new String(source.toCharArray(),index,start_at));

        // Only the first occurrence is replaced. If there is none, index stays 0 and the whole
        // tail is copied below, so the string comes back unchanged with lengthDelta 0.
        if((chidx=indexOf2(carr,parr,index))>=0)
        {
            result.append(new String(carr,index,chidx-index));
            result.append(new_pattern);
            index=chidx+parr.length;
        }
        if(chidx<0) chidx=0;
        // Appends everything after the replaced text, or the whole tail when nothing matched.
        result.append(new String(carr,index,carr.length-index));
        // Example: source abc("x"), start_at 4, old x, new long gives abc("long"), lengths 8 and
        // 11, so lengthDelta is 3.
        lengthDelta = result.length() - s_len;
        return new String(result.toString());
    }
	
	/**
	 * Runs eleven regex passes in order: setattr, getattr, #...#, getdata, totalRowCount,
	 * currentRowIndex, dbsum, dbavg, dbmax, dbmin and dbfreq. Each pass starts at position 0 of
	 * the text left by the previous pass, and the rewritten text is returned. Later passes see
	 * earlier rewrites, so text inserted by one pass can be matched again by a later one.
	 * REException is declared because building an RE from a pattern string can throw it.
	 */
	public static String convertScript(String source, String dataset) throws REException {
		//handle setattr method
		RE attreg = new RE("setattr[\\s]*\\(");
		REMatch attmat = null;
		int at_att_start = 0;
		// attvreg matches an opening double quote plus the text up to, but not including, the next
		// quote, so substring(1) of a match is the quoted name. argreg matches optional whitespace
		// and everything up to the next ')', and it can match an empty string.
		RE attvreg = new RE("\"[^\"]*");
		RE argreg = new RE("[\\s]*[^)]*");
		REMatch attvmat = null;
	 
		// getMatch returns the first setattr( at or after at_att_start; the loop ends when no
		// further call is found.
		while((attmat = attreg.getMatch(source, at_att_start)) != null) {
			// Zeroed so that, when no quote is found, the next start is exactly the match end.
			lengthDelta = 0;
	   
			// construct the attribute name
			if((attvmat = attvreg.getMatch(source, attmat.getEndIndex())) != null) {
				// attvmat is the first quote found anywhere after the '(', not necessarily this
				// call's own argument. mapAttribute is given twenty spaces as the value. Its value
				// branches test the value's first character, so they never match here and only the
				// name in result [0] is used. replaceAt then swaps the first copy of the name at
				// or after the quote.
				source = replaceAt(source, attvmat.getStartIndex(), (attvmat.toString()).substring(1), (mapAttribute((attvmat.toString()).substring(1), "                    "))[0]);
	  
			}  
		 
			//move to the next attribute definition
			at_att_start = attmat.getEndIndex() + lengthDelta;
			 
		}
	 
		//handle getattr method
		attreg = new RE("getattr[\\s]*\\(");
		attmat = null;
		at_att_start = 0;

		// Same scheme as the setattr loop, restarting at position 0 with the getattr( pattern and
		// reusing attvreg as it is.
		while((attmat = attreg.getMatch(source, at_att_start)) != null) {
			lengthDelta = 0;
	   
			// construct the attribute name
			if((attvmat = attvreg.getMatch(source, attmat.getEndIndex())) != null) {
				source = replaceAt(source, attvmat.getStartIndex(), (attvmat.toString()).substring(1), (mapAttribute((attvmat.toString()).substring(1), "                    "))[0]);
	  
			}  
		 
			//move to the next attribute definition
			at_att_start = attmat.getEndIndex() + lengthDelta;
			 
		}
	 
		//handle #...# data references
		RE dataexp = new RE("#[^#]*");
		REMatch datamatch = null;
		int at_dat_start = 0;
		String attrname = null;
	 
		// dataexp matches a '#' and every following non-'#' character, so a match stops just
		// before the next '#' or at the end of the text.
		while((datamatch = dataexp.getMatch(source, at_dat_start)) != null) {
			lengthDelta = 0;
	   
			//construct the data definition
			attrname = datamatch.toString() + "#";
	     
			//skip spans that contain a quote
			if((attrname.substring(1, attrname.length())).indexOf("\"") > -1)
			{	 
				// Here the next search starts at the '#' that ended this span, so that '#' is read
				// as the opener of the next span.
				at_dat_start = datamatch.getEndIndex();
				continue;
			}
	     
			// attrname always carries an appended closing '#', so a trimmed length above 2 means
			// at least one character sits between the marks. A bare "##" is left alone and the
			// search moves 2 characters on.
			if(attrname.trim().length() > 2) {
				String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
				// Both parts must be non-null and non-empty; otherwise the span is kept as is and
				// the search still moves past it.
				if(data[0] != null && data[1] != null && data[0].length() > 0 && data[1].length() > 0) {
					if(data[0].equals("OZParam")) {
		 				// Example: if splitName gives {"OZParam","id"} for the span
		 				// "#OZParam.id#", the span becomes "#OZFormParam.id#".
		 				source = replaceAt(source, datamatch.getStartIndex(), attrname, "#OZFormParam." + data[1] + "#");
					} else if(data[0].equals("OZSystem")) {
		 				//don't do anything
					} else {
		 				// Example with dataset "ds": the span "#emp.name#" at position 0, for
		 				// which splitName gives {"emp","name"}, has its match end at 9, just
		 				// before the closing '#'. It becomes "#ds.emp.name#", with lengthDelta 3,
		 				// and the next search starts at 9 + 3 + 1 = 13, just past the new closing
		 				// '#'.
		 				source = replaceAt(source, datamatch.getStartIndex(), attrname, "#" + dataset + "." + data[0] + "." + data[1] + "#");
					}
	     
				}
			}
	     
			//skip the closing "#" as well
			at_dat_start = datamatch.getEndIndex() + lengthDelta + 1; 
		}
	 
		//handle getdata method
		RE getdatareg = new RE("getdata[\\s]*\\(");
		REMatch getdatamatch = null;
		int getdata_start = 0;
	 
		while((getdatamatch = getdatareg.getMatch(source, getdata_start)) != null) {
			lengthDelta = 0;
	   
			// construct the data definition
			if((attvmat = attvreg.getMatch(source, getdatamatch.getEndIndex())) != null
					&& source.substring(getdatamatch.getEndIndex(), attvmat.getStartIndex()).trim().length() == 0) {
				// The whitespace-only test in the condition ties the quote to this getdata call.
				// attrname gets its closing quote back, so it is the full quoted literal, and a
				// length above 2 means the name is not empty.
				attrname = attvmat.toString() + "\"";
				if(attrname.trim().length() > 2) {
					String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
					// Only data[0] is tested before the replacement text is built.
					if(data[0] != null) {
						if(data[0].equals("OZParam")) {
			 				// replaceAt searches from the start of "getdata", so the first copy of
			 				// the quoted literal after it is the one replaced. Example:
			 				// getdata("OZParam.id") becomes getdata("OZFormParam.id") when
			 				// splitName gives {"OZParam","id"}.
			 				source = replaceAt(source, getdatamatch.getStartIndex(), attrname, "\"OZFormParam." + data[1] + "\"");
						} else if(data[0].equals("OZSystem")) {
			 				//don't do anything
						} else {
			 				// Example with dataset "ds": getdata("emp.sal") becomes
			 				// getdata("ds.emp.sal") if splitName returns {"emp","sal"}, and
			 				// lengthDelta is then 3.
			 				source = replaceAt(source, getdatamatch.getStartIndex(), attrname, "\"" + dataset + "." + data[0] + "." + data[1] + "\"");
						}
					}
				}
			}
		 
			// The search resumes after "getdata(", shifted by the size change made for this call.
			getdata_start = getdatamatch.getEndIndex() + lengthDelta;
		}
	 
		//handle method totalRowCount
		RE totalrowex = new RE("totalRowCount[\\s]*\\([\\s]*\"");
		REMatch trexmat = null;
		String trattrname = null;
		int total_row_start = 0;
	 
		// The pattern includes the opening quote, so trexmat ends just inside the string literal.
		while((trexmat = totalrowex.getMatch(source, total_row_start)) != null) {
			lengthDelta = 0;
	   
			//construct the data definition
			if((attvmat = argreg.getMatch(source, trexmat.getEndIndex())) != null) {
				// argreg always matches at that exact index because it may be empty. It runs up to
				// the next ')', so the captured text keeps the closing quote: for
				// totalRowCount("emp") it is emp followed by a quote.
				trattrname = attvmat.toString();
				if(trattrname.trim().length() > 0) {
					String mappingname = null;
					mappingname = trattrname; 
		 
					if(mappingname != null) {
						// The captured text is prefixed with the dataset name without being split:
						// totalRowCount("emp") with dataset "ds" becomes totalRowCount("ds.emp"),
						// with lengthDelta 3.
						source = replaceAt(source, trexmat.getStartIndex(), trattrname, dataset + "." + mappingname);
					}
				}
			}   
		 
			//advance the pointer
			total_row_start = trexmat.getEndIndex() + lengthDelta; 
		}
	 
		//handle method currentRowIndex
		RE currentrowex = new RE("currentRowIndex[\\s]*\\([\\s]*\"");
		REMatch currentrowexmat = null;
		String currentrowattrname = null;
		int current_row_start = 0;
	 
		// Same scheme as the totalRowCount loop: the text between the opening quote and the ')'
		// gets the dataset name and a dot put in front of it.
		while((currentrowexmat = currentrowex.getMatch(source, current_row_start)) != null) {
			lengthDelta = 0;
	   
			//construct the data definition
			if((attvmat = argreg.getMatch(source, currentrowexmat.getEndIndex())) != null) {
				currentrowattrname = attvmat.toString();
				if(currentrowattrname.trim().length() > 0) {
					String mappingname;
		 
					mappingname = currentrowattrname; 
	 
					if(mappingname != null) {
						source = replaceAt(source, currentrowexmat.getStartIndex(), currentrowattrname, dataset + "." + mappingname);
					}
				}
			}
		 
			//advance the pointer
			current_row_start = currentrowexmat.getEndIndex() + lengthDelta; 
		}
	 
		// handle dbsum method
		RE dbsumex = new RE("dbsum[\\s]*\\(");
		REMatch dbsummat = null;
		int dbsum_start = 0;
	 
		// The dbsum, dbavg, dbmax, dbmin and dbfreq loops follow the getdata rules, except that
		// the quote is taken wherever it first appears after '(', with no whitespace-only check.
		while((dbsummat = dbsumex.getMatch(source, dbsum_start)) != null) {
			lengthDelta = 0;
	   
			// construct the data definition
			if((attvmat = attvreg.getMatch(source, dbsummat.getEndIndex())) != null) {
				// attrname is the quoted literal with its closing quote restored, so replaceAt
				// swaps the whole literal, quotes included.
				attrname = attvmat.toString() + "\"";
		 
				if(attrname.trim().length() > 2) {
					String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
					if(data[0] != null) {
						if(data[0].equals("OZParam")) {
			 				source = replaceAt(source, dbsummat.getStartIndex(), attrname, "\"OZFormParam." + data[1] + "\"");
						} else if(data[0].equals("OZSystem")) {
			 				//don't do anything
						} else {
			 				// Example with dataset "ds": dbsum("emp.sal") becomes
			 				// dbsum("ds.emp.sal") when splitName gives {"emp","sal"}. OZSystem
			 				// names are skipped and OZParam names go to OZFormParam.
			 				source = replaceAt(source, dbsummat.getStartIndex(), attrname, "\"" + dataset + "." + data[0] + "." + data[1] + "\"");
						}
					}
				}
	     
			}   
		 
			// The search resumes after "dbsum(", shifted by the size change made for this call.
			dbsum_start = dbsummat.getEndIndex() + lengthDelta;
		}
	 
		// handle dbavg method
		RE dbavgex = new RE("dbavg[\\s]*\\(");
		REMatch dbavgmat = null;
		int dbavg_start = 0;
	 
		// Same rules as the dbsum loop, applied to dbavg( calls.
		while((dbavgmat = dbavgex.getMatch(source, dbavg_start)) != null) {
			lengthDelta = 0;
	   
			// construct the data definition
			if((attvmat = attvreg.getMatch(source, dbavgmat.getEndIndex())) != null) {
				attrname = attvmat.toString() + "\"";
		 
				if(attrname.trim().length() > 2) {
					String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
					if(data[0] != null) {
						if(data[0].equals("OZParam")) {
			 				source = replaceAt(source, dbavgmat.getStartIndex(), attrname, "\"OZFormParam." + data[1] + "\"");
						} else if(data[0].equals("OZSystem")) {
			 				//don't do anything
						} else {
			 				source = replaceAt(source, dbavgmat.getStartIndex(), attrname, "\"" + dataset + "." + data[0] + "." + data[1] + "\"");
						}
					}
				}
	     
			}   
		 
			dbavg_start = dbavgmat.getEndIndex() + lengthDelta;
		}
	 
		// handle dbmax method
		RE dbmaxex = new RE("dbmax[\\s]*\\(");
		REMatch dbmaxmat = null;
		int dbmax_start = 0;
	 
		// Same rules as the dbsum loop, applied to dbmax( calls.
		while((dbmaxmat = dbmaxex.getMatch(source, dbmax_start)) != null) {
			lengthDelta = 0;
	   
			// construct the data definition
			if((attvmat = attvreg.getMatch(source, dbmaxmat.getEndIndex())) != null) {
				attrname = attvmat.toString() + "\"";
		 
				if(attrname.trim().length() > 2) {
					String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
					if(data[0] != null) {
						if(data[0].equals("OZParam")) {
			 				source = replaceAt(source, dbmaxmat.getStartIndex(), attrname, "\"OZFormParam." + data[1] + "\"");
						} else if(data[0].equals("OZSystem")) {
			 				//don't do anything
						} else {
			 				source = replaceAt(source, dbmaxmat.getStartIndex(), attrname, "\"" + dataset + "." + data[0] + "." + data[1] + "\"");
						}
					}
				}
	     
			}   
		 
			dbmax_start = dbmaxmat.getEndIndex() + lengthDelta;
		}
	 
		// handle dbmin method
		RE dbminex = new RE("dbmin[\\s]*\\(");
		REMatch dbminmat = null;
		int dbmin_start = 0;
	 
		// Same rules as the dbsum loop, applied to dbmin( calls.
		while((dbminmat = dbminex.getMatch(source, dbmin_start)) != null) {
			lengthDelta = 0;
	   
			// construct the data definition
			if((attvmat = attvreg.getMatch(source, dbminmat.getEndIndex())) != null) {
				attrname = attvmat.toString() + "\"";
		 
				if(attrname.trim().length() > 2) {
					String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
					if(data[0] != null) {
						if(data[0].equals("OZParam")) {
			 				source = replaceAt(source, dbminmat.getStartIndex(), attrname, "\"OZFormParam." + data[1] + "\"");
						} else if(data[0].equals("OZSystem")) {
			 				//don't do anything
						} else {
			 				source = replaceAt(source, dbminmat.getStartIndex(), attrname, "\"" + dataset + "." + data[0] + "." + data[1] + "\"");
						}
					}
				}
	     
			}   
		 
			dbmin_start = dbminmat.getEndIndex() + lengthDelta;
		}
	 
		// handle dbfreq method
		RE dbfreqex = new RE("dbfreq[\\s]*\\(");
		REMatch dbfreqmat = null;
		int dbfreq_start = 0;
	 
		// Same rules as the dbsum loop, applied to dbfreq( calls.
		while((dbfreqmat = dbfreqex.getMatch(source, dbfreq_start)) != null) {
			lengthDelta = 0;
	   
			// construct the data definition
			if((attvmat = attvreg.getMatch(source, dbfreqmat.getEndIndex())) != null) {
				attrname = attvmat.toString() + "\"";
		 
				if(attrname.trim().length() > 2) {
					String[] data = QualifiedNameNode.splitName((attrname.substring(1, attrname.length() - 1)));
	     
					if(data[0] != null) {
						if(data[0].equals("OZParam")) {
			 				source = replaceAt(source, dbfreqmat.getStartIndex(), attrname, "\"OZFormParam." + data[1] + "\"");
						} else if(data[0].equals("OZSystem")) {
			 				//don't do anything
						} else {
			 				source = replaceAt(source, dbfreqmat.getStartIndex(), attrname, "\"" + dataset + "." + data[0] + "." + data[1] + "\"");
						}
					}
				}
	     
			}
		 
			dbfreq_start = dbfreqmat.getEndIndex() + lengthDelta;
		}
	 
		// Text containing none of the constructs comes back unchanged.
		return source;
	}
	
	/**
	 * Maps an attribute name to another spelling by testing characters at fixed positions in a
	 * nested switch, and for a few names also maps a value by its first character. result[0] is
	 * the mapped name and result[1] is the mapped value, or null. A name that is not covered, or
	 * is too short for a position it is tested at, gets result[0] equal to attname itself.
	 */
	private static String[] mapAttribute(String attname, String attvalue) {
	 
		String[] result = new String[2];
	 
		result[0] = null;
		result[1] = null;
	 
		try {
			// The first character picks the group, and each group then looks at one or more
			// further positions that tell its names apart. An empty or null name throws here and
			// is handled by the catch below.
			switch(attname.charAt(0)) {
				case '#':
					result[0] = "# of Repeat";
					break;
				case '&':
					result[0] = "&symbol";
					break;
				case 'a':
					// Position 5 decides among names starting with 'a': 'i' gives autosize and 'm'
					// gives andsymbol.
					switch(attname.charAt(5)) {
						case 'i':
							result[0] = "autosize";
							break;
						case 'm':
							result[0] = "andsymbol";
							break;
						default:
							break;
					}
					break;
				case 'A':
					switch(attname.charAt(6)) {
						case 'z':
							result[0] = "AutoSize";
							break;
						case 'V':
							result[0] = "Align Vertically";
							break;
						case 'H':
							result[0] = "Align Horizontally";
							break;
						default:
							break;
					}
					break;
				case 'b':
					switch(attname.charAt(6)) {
						case 'r':
							result[0] = "bgcolor";
							break;
						case 'c':
							result[0] = "bordercolor";
							break;
						case 'l':
							result[0] = "bottomline";
							break;
						default:
							break;
					}
					break;
				case 'B':
					// Example: "BarCode_type" has 't' at position 8 and 'y' at 9, which gives
					// BarCode_type.
					switch(attname.charAt(8)) {
						case 'a':
							result[0] = "BarCode_aprintscale";
							break;
						case 'd':
							switch(attname.charAt(12)) {
								case 'p':
									result[0] = "BarCode_dataposition";
									break;
								case 'g':
									result[0] = "BarCode_datagap";
									break;
								default:
									break;
							}
							break;
						case 'h':
							result[0] = "BarCode_halignment";
							break;
						case 'm':
							result[0] = "BarCode_margin";
							break;
						case 'r':
							result[0] = "BarCode_ratio";
							break;
						case 's':
							result[0] = "BarCode_scale";
							break;
						case 't':
							switch(attname.charAt(9)) {
								case 'y':
									result[0] = "BarCode_type";
									break;
								default:
									// Example: "BarCode_titlegap" has 't' at 8, 'i' at 9 and 'g'
									// at 13, which gives BarCode_titlegap.
									switch(attname.charAt(13)) {
										case 'p':
											result[0] = "BarCode_titleposition";
											break;
										case 'g':
											result[0] = "BarCode_titlegap";
											break;
										case 'o':
											result[0] = "BarCode_titleposition";
											break;
										case 'a':
											result[0] = "BarCode_titlegap";
											break;
										default:
											break;
									}
									break;
							}
							break;
						case 'n':
							result[0] = "BottomLine";
							break;
						case 'o':
							result[0] = "Border Color";
							break;
						default:
							break;
					}
					break;
				case 'c':
					switch(attname.charAt(1)) {
						case 'o':
							result[0] = "columnname";
							break;
						case 'l':
							result[0] = "clip";
							break;
						case 'r':
							result[0] = "crlftolf";
							break;
						case 'h':
							result[0] = "changeable";
							break;
						case 'a':
							result[0] = "caption";
							break;
						default:
							break;
					}
					break;
				case 'C':
					// Names starting with 'C' branch on position 3 and then on deeper positions.
					// Example: "Chart_max_y1" has 'r' at 3, 't' at 4, 'x' at 8 and '1' at 11,
					// which gives Chart_max_y1.
					switch(attname.charAt(3)) {
						case 'r':
							switch(attname.charAt(4)) {
								case 't':
									switch(attname.charAt(8)) {
										case 'i':
											switch(attname.charAt(6)) {
												case 'o':
													// Example: "Chart_origin_y1" reaches here with 'i'
													// at 8 and 'o' at 6, and its '1' at 14 picks
													// Chart_origin_y1.
													switch(attname.charAt(14)) {
														case '1':
															result[0] = "Chart_origin_y1";
															break;
														case '2':
															result[0] = "Chart_origin_y2";
															break;
														default:
															break;
													}
													break;
												case 'u':
													switch(attname.charAt(19)) {
														case '1':
															result[0] = "Chart_unitofticks_y1";
															break;
														case '2':
															result[0] = "Chart_unitofticks_y2";
															break;
														default:
															break;
													}
													break;
												default:
													break;
											}
											break;
										case 'f':
											switch(attname.charAt(16)) {
												case '1':
													result[0] = "Chart_#ofticks_y1";
													break;
												case '2':
													result[0] = "Chart_#ofticks_y2";
													break;
												default:
													break;
											}
											break;
										case 'u':
											switch(attname.charAt(11)) {
												case 'u':
													switch(attname.charAt(15)) {
														case '1':
															result[0] = "Chart_roundup_y1";
															break;
														case '2':
															result[0] = "Chart_roundup_y2";
															break;
														default:
															break;
													}
													break;
												case 'o':
													switch(attname.charAt(16)) {
														case '1':
															result[0] = "Chart_roundoff_y1";
															break;
														case '2':
															result[0] = "Chart_roundoff_y2";
															break;
														default:
															break;
													}
													break;
												default:
													break;
											}
											break;
										case 'o':
											switch(attname.charAt(16)) {
												case 'p':
													result[0] = "Chart_tooltip_caption";
													break;
												case 'w':
													result[0] = "Chart_tooltip_rowpivot";
													break;
												case 'l':
													result[0] = "Chart_tooltip_colpivot";
													break;
												case 'n':
													result[0] = "Chart_tooltip_contents";
													break;
												default:
													break;
											}
											break;
										case 'x':
											switch(attname.charAt(11)) {
												case '1':
													result[0] = "Chart_max_y1";
													break;
												case '2':
													result[0] = "Chart_max_y2";
													break;
												default:
													break;
											}
											break;
										case 'n':
											switch(attname.charAt(11)) {
												case '1':
													result[0] = "Chart_min_y1";
													break;
												case '2':
													result[0] = "Chart_min_y2";
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								case 'a':
									result[0] = "Character_Spacing";
									break;
								default:
									break;
							}
							break;
						case 's':
							// Example: "CrossTab_grouplisttype" has 's' at 3 and 'g' at 9.
							switch(attname.charAt(9)) {
								case 'p':
									result[0] = "CrossTab_positionfixing";
									break;
								case 'g':
									result[0] = "CrossTab_grouplisttype";
									break;
								case 't':
									result[0] = "CrossTab_titlefixing";
									break;
								default:
									break;
							}
							break;
						case 't':
							result[0] = "Caption";
							break;
						case 'u':
							result[0] = "Column Name";
							break;
						case 'p':
							result[0] = "Clipping";
							break;
						case 'n':
							result[0] = "Changeable";
							break;
						case 'F':
							result[0] = "CRLF to LF";
							break;
						default:
							break;
					}
					break;
				case 'd':
					switch(attname.charAt(4)) {
						case 't':
							switch(attname.charAt(1)) {
								case 'a':
									result[0] = "datatype";
									break;
								case 'r':
									result[0] = "drawtype";
									break;
								default:
									break;
							}
							break;
						case 'r':
							result[0] = "downrelated";
							break;
						case 's':
							result[0] = "datasetname";
							break;
						default:
							break;
					}
					break;
				case 'D':
					switch(attname.charAt(1)) {
						case 'a':
							switch(attname.charAt(5)) {
								case 'T':
									// Value mapping happens only here, in the font style branch
									// and in the Gantt branches. The value's first character
									// selects result[1], and result[0] is set whatever the value
									// is.
									switch(attvalue.charAt(0)) {
										case 'S':
											result[1] = "System";
											break;
										case 'N':
											result[1] = "Normal";
											break;
										case 'P':
											result[1] = "Parameter";
											break;
										case 'D':
											result[1] = "Data";
											break;
										case 'E':
											result[1] = "Expression";
											break;
										default:
											break;
									}
									result[0] = "Data Type";
									break;
								case 'P':
									result[0] = "Data Position";
									break;
								case 'r':
									result[0] = "Draw Type";
									break;
								case 'S':
									result[0] = "Data Set";
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					break;
				case 'e':
					switch(attname.charAt(1)) {
						case 'f':
							result[0] = "effect";
							break;
						case 'n':
							result[0] = "enable";
							break;
						case 'd':
							result[0] = "editable";
							break;
						case 'x':
							result[0] = "expression";
							break;
						default:
							break;
					}
					break;
				case 'E':
					switch(attname.charAt(1)) {
						case 'x':
							result[0] = "Expression";
							break;
						case 'f':
							result[0] = "Effect";
							break;
						case 'd':
							result[0] = "Editable";
							break;
						default:
							break;
					}
					break;
				case 'f':
					switch(attname.charAt(5)) {
						case 'a':
							result[0] = "fontname";
							break;
						case 'c':
							result[0] = "framecolor";
							break;
						case 'o':
							switch(attname.charAt(1)) {
								case 'o':
									result[0] = "fontcolor";
									break;
								case 'g':
									result[0] = "fontcolor";
									break;
								case 'i':
									result[0] = "fillcolor";
									break;
								default:
									break;
							}
							break;
						case 't':
							switch(attname.charAt(3)) {
								case 'm':
									result[0] = "format";
									break;
								case 't':
									result[0] = "fontstyle";
									break;
								default:
									break;
							}
							break;
						case 'n':
							result[0] = "forcenewpage";
							break;
						case 'i':
							result[0] = "fontsize";
							break;
						default:
							break;
					}
					break;
				case 'F':
					switch(attname.charAt(3)) {
						case 'c':
							result[0] = "ForceNewPage";
							break;
						case 'l':
							result[0] = "Fill Color";
							break;
						case 'm':
							result[0] = "Format";
							break;
						case 't':
							// A four-character 'F' name with 't' at position 3 maps to Font.
							// Longer ones decide on position 5.
							if(attname.length() == 4) {
								result[0] = "Font";
							} else {
								switch(attname.charAt(5)) {
									case 'S':
										// The full value "BOLD&ITALIC" is tested before the
										// first-character switch, because it also starts with 'B'
										// and would otherwise map to Bold.
										if(attvalue.equals("BOLD&ITALIC")) {
						  				result[1] = "Bold&Italic";
										} else {
											switch(attvalue.charAt(0)) {
												case 'B':
							   			result[1] = "Bold";
							   			break;
												case 'I':
							  				result[1] = "Italic";
							   			break;
												case 'P':
							   			result[1] = "Plain";
							   			break;
												default:
							  				break;
											}
										}
										result[0] = "Font Style";
										break;
									case 'C':
										result[0] = "Font Color";
										break;
									default:
										break;
								}
							}
							break;
						default:
							break;
					}
					break;
				case 'G':
					// Every 'G' name is told apart by position 10, so a 'G' name shorter than 11
					// characters throws, and the catch returns it as given.
					switch(attname.charAt(10)) {
						case 'a':
							switch(attvalue.charAt(0)) {
								case 'A':
									result[1] = "Auto";
									break;
								case 'S':
									result[1] = "Setting";
									break;
								case 'P':
									result[1] = "Parameter";
									break;
								default:
									break;
							}
							result[0] = "Gantt_enddate";
							break;
						case 'b':
							switch(attvalue.charAt(0)) {
								case 'U':
									result[1] = "United";
									break;
								case 'S':
									result[1] = "Separated";
									break;
								default:
									break;
							}
							result[0] = "Gantt_taskbarstyle";
							break;
						case 'n':
							switch(attvalue.charAt(0)) {
								case 'D':
									result[1] = "Default";
									break;
								default:
									break;
							}
							result[0] = "Gantt_plannedbarstyle";
							break;
						case 's':
							switch(attvalue.charAt(0)) {
								case 'D':
									result[1] = "Day";
									break;
								case 'M':
									result[1] = "Month";
									break;
								case 'Q':
									result[1] = "Quarter";
									break;
								case 'W':
									result[1] = "Week";
									break;
								case 'Y':
									result[1] = "Year";
									break;
								default:
									break;
							}
							result[0] = "Gantt_timescale";
							break;
						case 't':
							switch(attname.charAt(6)) {
								case 'h':
									switch(attvalue.charAt(0)) {
										case 'V':
											result[1] = "Vertical";
											break;
										case 'H':
											result[1] = "Horizontal";
											break;
										default:
											break;
									}
									result[0] = "Gantt_headtype";
									break;
								case 's':
									switch(attvalue.charAt(0)) {
										case 'S':
											result[1] = "Setting";
											break;
										case 'A':
											result[1] = "Auto";
											break;
										case 'P':
											result[1] = "Parameter";
											break;
										default:
											break;
									}
									result[0] = "Gantt_startdate";
									break;
								case 'w':
									switch(attvalue.charAt(0)) {
										case 'M':
											result[1] = "Mon-Sun";
											break;
										case 'S':
											result[1] = "Sun-Mon";
											break;
										default:
											break;
									}
									result[0] = "Gantt_weektype";
									break;
								default:
									break;
							}
							break;
						case 'y':
							switch(attvalue.charAt(0)) {
								case 'D':
									result[1] = "Default";
									break;
								default:
									break;
							}
							result[0] = "Gantt_todaylinestyle";
							break;
						default:
							break;
					}
					break;
				case 'H':
					result[0] = "Height";
					break;
				case 'h':
					switch(attname.charAt(1)) {
						case 'e':
							result[0] = "height";
							break;
						case 'a':
							result[0] = "halign";
							break;
						default:
							break;
					}
					// falls through to the image attribute checks
				case 'i':
					// This switch runs for 'i' names and also for every 'h' name. "height" and
					// "halign" keep their result[0] because their second letters, 'e' and 'a', hit
					// the default here.
					switch(attname.charAt(1)) {
						case 'm':
							switch(attname.charAt(5)) {
								case 's':
									result[0] = "imagestyle";
									break;
								case 'u':
									result[0] = "imageurl";
									break;
								default:
									break;
							}
							break;
						case 's':
							result[0] = "is&indata";
							break;
						default:
							break;
					}
					break;
				case 'I':
					switch(attname.charAt(1)) {
						case 's':
							result[0] = "Is&inData";
							break;
						case 'g':
							result[0] = "Ignore New Page";
							break;
						case 'm':
							result[0] = "Image Style";
							break;
						case 'n':
							result[0] = "Invisible";
							break;
						default:
							break;
					}
					break;
				case 'l':
					switch(attname.charAt(5)) {
						case 'a':
							result[0] = "lastpageskip";
							break;
						case 'o':
							result[0] = "leftpose";
							break;
						case 'i':
							result[0] = "leftline";
							break;
						default:
							break;
					}
					break;
				case 'L':
					switch(attname.charAt(1)) {
						case 'e':
							// A bare four-character name maps to Left. Longer ones map only when
							// position 4 is 'L'.
							if(attname.length() == 4) {
								result[0] = "Left";
							} else {
								if(attname.charAt(4) == 'L') {
									result[0] = "LeftLine";
								}
							}
							break;
						case 'i':
							result[0] = "Line Spacing";
							break;
						case 'a':
							result[0] = "Last Page Skip";
							break;
						default:
							break;
					}
					break;
				case 'm':
					result[0] = "movable";
					break;
				case 'M':
					switch(attname.charAt(1)) {
						case 'a':
							result[0] = "Margin";
							break;
						case 'o':
							result[0] = "Movable";
							break;
						default:
							break;
					}
					break;
				case 'n':
					switch(attname.charAt(2)) {
						case 'f':
							result[0] = "nofill";
							break;
						case 'b':
							result[0] = "noborder";
							break;
						case 't':
							result[0] = "notprintable";
							break;
						default:
							break;
					}
					break;
				case 'N':
					result[0] = "No Fill";
					break;
				case 'p':
					switch(attname.charAt(5)) {
						case 'o':
							result[0] = "printonly";
							break;
						case 'a':
							result[0] = "paintallow";
							break;
						case 'n':
							result[0] = "pageendstop";
							break;
						default:
							break;
					}
					break;
				case 'P':
					result[0] = "Printing Scale";
					break;
				case 'r':
					switch(attname.charAt(5)) {
						case 't':
							result[0] = "repeatnum";
							break;
						case 'r':
							result[0] = "rightrelated";
							break;
						case 'l':
							result[0] = "rightline";
							break;
						default:
							break;
					}
					break;
				case 'R':
					switch(attname.charAt(1)) {
						case 'i':
							result[0] = "RightLine";
							break;
						case 'e':
							switch(attname.charAt(7)) {
								case 'o':
									result[0] = "Region_out_direction";
									break;
								case 'h':
									result[0] = "Region_hgap";
									break;
								case 'v':
									result[0] = "Region_vgap";
									break;
								default:
									break;
							}
							break;
						case 'a':
							result[0] = "Ratio";
							break;
						default:
							break;
					}
					break;
				case 's':
					switch(attname.charAt(1)) {
						case 'h':
							result[0] = "shrink";
							break;
						case 'p':
							result[0] = "spacing";
							break;
						case 't':
							result[0] = "stretch";
							break;
						default:
							break;
					}
					break;
				case 'S':
					switch(attname.charAt(1)) {
						case 'c':
							result[0] = "Scale";
							break;
						case 'i':
							result[0] = "Size";
							break;
						case 't':
							result[0] = "Stop at Page End";
							break;
						default:
							break;
					}
					break;
				case 't':
					switch(attname.charAt(3)) {
						case 'p':
							result[0] = "toppose";
							break;
						case 'l':
							result[0] = "topline";
							break;
						case 'n':
							result[0] = "transparent";
							break;
						default:
							break;
					}
					break;
				case 'T':
					// A three-character 'T' name maps to Top before position 3 is read, since that
					// position would be out of range for it.
					if(attname.length() == 3) {
						result[0] = "Top";
					} else {
						switch(attname.charAt(3)) {
							case 'L':
								result[0] = "TopLine";
								break;
							case 't':
								result[0] = "Text Direction";
								break;
							case 'e':
								switch(attname.charAt(1)) {
									case 'y':
										result[0] = "Type";
										break;
									case 'i':
										result[0] = "Tile Position";
										break;
									default:
										break;
								}
								break;
							case 'l':
								result[0] = "Title Gap";
								break;
							default:
								break;
						}
					}
					break;
				case 'v':
					switch(attname.charAt(1)) {
						case 'i':
							result[0] = "visible";
							break;
						case 'a':
							result[0] = "valign";
							break;
						default:
							break;
					}
					break;
				case 'w':
					switch(attname.charAt(1)) {
						case 'i':
							result[0] = "width";
							break;
						case 'r':
							result[0] = "wrapspace";
							break;
						case 'o':
							result[0] = "wordwrap";
							break;
						default:
							break;
					}
					break;
				case 'W':
					switch(attname.charAt(1)) {
						case 'o':
							result[0] = "Word Wrap";
							break;
						case 'i':
							result[0] = "Width";
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}}catch(Exception e) {
			System.out.println("can't figure out complete attribute name of '" + attname + "'");
			result[0] = attname;
	 
		}
	 
		// Covers names that reach a default case without error, so result[0] is not left null for
		// a non-null name.
		if(result[0] == null) {
			result[0] = attname;
		}
	 
		return result;
	 
	}
}
