/*
 * Carries the reply to a repository category request: envelope, an int type code, then a payload
 * whose layout depends on the code. Types 2, 8 and 16 are batches: a count, then one record per
 * element that pairs an id or a success flag with an error code and message. read collects these
 * records into lists and turns them into parallel arrays through the helpers. Other types carry a
 * single string, int or boolean, or a serialized info object or list. Type 2048 has two layouts,
 * chosen by the peer version the envelope reports, and read and write test the same value.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZSearchResult;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * Class Name		 : OZRepositoryResponseCategory.java
 * Description		 : 카테고리 요청에 대한 응답 프로토콜
 *
 */
public class OZRepositoryResponseCategory 
	extends 
		OZCPResponseAbstract {
	/************************************ STATIC ATTRIBUTION DECLARATION *******************************/
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseCategory");
	/************************************ ATTRIBUTION DECLARATION *******************************/

	private int type;
	
	/**
	 * cID is the payload of types 4 and 256; itemCount below belongs to type 64.
	 */
	private String cID;
	
	private String[] cIDs;
	
	private boolean successable;
	
	private boolean[] successables;
	
	private int itemCount;
	
	private OZItemInfoListImpl itemInfoList;
	
	private OZCategoryInfoImpl categoryInfo;

	private OZCategoryInfoListImpl categoryInfoList;
	
	/**
	 * errorCode and errorMsg run parallel to cIDs for type 2 and to successables for types 8 and
	 * 16, so index i of each array describes the same element.
	 */
	private int[] errorCode;
	private String[] errorMsg;
	
	private ISearchResult[] searchResults;
	
	
	/************************************ CONSTRUCTOR DECLARATION *******************************/
	
	public OZRepositoryResponseCategory() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseCategory");
	}
	
	public final int getType() {return type;}
	public final void setType(int type) {this.type = type;}
	
	public void setcID(String cID) {
		this.cID = cID;
	}

	public String getcID() {
		return cID;
	}
	
	public void setcIDs(String[] cIDs) {
		this.cIDs = cIDs;
	}
	
	public String[] getcIDs(){
		return cIDs;
	}

	public void setSuccessable(boolean successable) {
		this.successable = successable;
	}

	public boolean isSuccessable() {
		return successable;
	}
	
	public void setSuccessables(boolean[] successables)
	{
		this.successables = successables;
	}

	public boolean[] getSuccessables()
	{
		return successables;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
	
	public int getItemCount() {
		return itemCount;
	}
	
	public void setItemInfoList(OZItemInfoListImpl itemInfoList) {
		this.itemInfoList = itemInfoList;
	}
	
	public IOZItemInfoList getItemInfoList() {
		return itemInfoList;
	}
	
	public void setCategoryInfo(OZCategoryInfoImpl categoryInfo) {
		this.categoryInfo = categoryInfo;
	}

	public IOZCategoryInfo getCategoryInfo() {
		return categoryInfo;
	}

	public void setCategoryInfoList(OZCategoryInfoListImpl categoryInfoList) {
		this.categoryInfoList = categoryInfoList;
	}

	public IOZCategoryInfoList getCategoryInfoList() {
		return categoryInfoList;
	}

	public void setErrorCode(int[] errorCode) {
		this.errorCode = errorCode;
	}

	public int[] getErrorCode() {
		return errorCode;
	}
	
	public void setErrorMsg(String[] errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String[] getErrorMsg() {
		return errorMsg;
	}
	
	public void setSearchResults(ISearchResult[] searchResults)
	{
		this.searchResults = searchResults;
	}
	
	public ISearchResult[] getSearchResults()
	{
		return searchResults;
	}
	/************************************ FUNCTIONAL METHOD DECLARATION *******************************/
	@Override
	public void read(OZDataInputStream is) throws IOException {
		try {
			env.read(is);
			
			setType(is.readInt());

			// index holds the element count in the batch cases and is used only there.
			int index = 0;
			switch(type){
				case 2		: 
				{
					// readCount rejects a negative count before any list is built. The lists grow
					// as records arrive instead of being sized from the count, so nothing of that
					// size is allocated up front.
					index = readCount(is);
					List<String> idList = new ArrayList<String>();
					List<Integer> codeList = new ArrayList<Integer>();
					List<String> msgList = new ArrayList<String>();
					
					// Each record is id, code, message, the order write uses. For count 2 the
					// stream holds id0, code0, msg0, id1, code1, msg1, which gives three arrays of
					// length 2.
					for(int i = 0; i < index; i++) {
						idList.add(is.readString());
						codeList.add(is.readInt());
						msgList.add(is.readString());
					} // end of for
					
					cIDs = idList.toArray(new String[idList.size()]);
					errorCode = toIntArray(codeList);
					errorMsg = msgList.toArray(new String[msgList.size()]);
					break;
				}
					
				case 4		: 
						cID = is.readString(); 
						break;
					
				// Types 8 and 16 share one layout: a count, then a success flag, code and message
				// for each element.
				case 8		: 
				case 16		: 
				{
					index = readCount(is);
					List<Boolean> successList = new ArrayList<Boolean>();
					List<Integer> codeList = new ArrayList<Integer>();
					List<String> msgList = new ArrayList<String>();
					for(int i = 0; i < index; i++) {
						successList.add(is.readBoolean());
						codeList.add(is.readInt());
						msgList.add(is.readString());
					} // end of for
					
					successables = toBooleanArray(successList);
					errorCode = toIntArray(codeList);
					errorMsg = msgList.toArray(new String[msgList.size()]);
					break;
				}
					
				case 64		: 
						itemCount = is.readInt();
						break;
					
				// Types 128 and 1024 both carry a plain serialized item list in the same field.
				case 128	: 
					itemInfoList = new OZItemInfoListImpl();
					itemInfoList.read(is);
					break;
					
				case 256	: 
						cID = is.readString(); 
						break;
					
				case 512	: 
						categoryInfo = new OZCategoryInfoImpl();
						categoryInfo.read(is);
						break;
					
				case 1024	: 
					itemInfoList = new OZItemInfoListImpl();
					itemInfoList.read(is);
					break;	
					
				case 2048	:
					
					// At or above this version each result is tagged and can be an item or a
					// history entry. Below it, results travel as a plain item list and can only be
					// items. write applies the same test, so both sides must see the same envelope
					// version.
					if(env.getCPYourVersion() >= 20080804)
					{
						int searchResultSize = readCount(is);
						List<ISearchResult> resultList = new ArrayList<ISearchResult>();
						
						for(int i = 0 ; i < searchResultSize; i++)
						{
							ISearchResult searchResult = null;
							// 1 = item, 2 = history
							int type_searchResult = is.readInt();
							
							if(1 == type_searchResult)
							{
								OZItemInfoImpl itemInfo = new OZItemInfoImpl(); 
								itemInfo.read(is);
								
								searchResult = new OZSearchResult(itemInfo);
							}
							else if(2 == type_searchResult)
							{
								OZHistoryInfoImpl historyInfo = new OZHistoryInfoImpl();
								historyInfo.read(is);
								
								searchResult = new OZSearchResult(historyInfo);
							}
							resultList.add(searchResult);
						}
						searchResults = resultList.toArray(new ISearchResult[resultList.size()]);
					}
					else
					{
						// In the older layout every element of the item list becomes an item
						// search result, so the array length equals the list size.
						itemInfoList = new OZItemInfoListImpl();
						itemInfoList.read(is);
						searchResults = new ISearchResult[itemInfoList.getSize()];
						for(int i = 0 ; i < searchResults.length ; i++)
						{
							searchResults[i] = new OZSearchResult(itemInfoList.getItemInfo(i));
						}
					}
					
					break;
					
				case 4096	: 
						categoryInfoList = new OZCategoryInfoListImpl();
						categoryInfoList.read(is);
						break;
					
				// Types 8192, 65536 and 16384 sit in two case groups, but each carries a single
				// boolean with identical bytes.
				case 8192	: 
				case 65536	: 
						successable = is.readBoolean();
						break;
					
				case 16384	: 
						successable = is.readBoolean();
						break;
			}
			
		} catch(IOException e) {
			log.error("Error occured during reading Message via network", e);
			throw e;
		} // end of try - catch
	}

	/**
	 * A count of -1 throws IOException("Invalid element count: -1"), which then reaches the
	 * logging catch in read. Zero is allowed and yields empty arrays.
	 */
	private static int readCount(OZDataInputStream is) throws IOException {
		int count = is.readInt();
		if(count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		return count;
	}

	/**
	 * Unboxes into a primitive array with the same length and order. The lists passed in are
	 * filled from readInt and readBoolean, so no element is null.
	 */
	private static int[] toIntArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = list.get(i).intValue();
		}
		return result;
	}

	private static boolean[] toBooleanArray(List<Boolean> list) {
		boolean[] result = new boolean[list.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = list.get(i).booleanValue();
		}
		return result;
	}

	@Override
	public void write(OZDataOutputStream os) throws IOException {
		try {
			os.writeString(getClassName());
			env.write(os);

			os.writeInt(getType());

			int length = 0;
			switch(type){
				case 2		:
					
					// The count comes from cIDs. errorCode and errorMsg must be at least that
					// long, or indexing them throws ArrayIndexOutOfBoundsException, which the
					// catch below does not log.
					length = cIDs.length;
					
					os.writeInt(length);
					
					for(int i = 0; i < length; i++) {
						os.writeString(cIDs[i]);
						os.writeInt(errorCode[i]);
						os.writeString(errorMsg[i]);
					} // end of for
					
					break;
					
				case 4		: 
					os.writeString(cID); 
					break;
				
				case 8		:
				case 16		: 
					
					// Here the count comes from successables, and errorCode and errorMsg must be
					// at least that long.
					length = successables.length;
					
					os.writeInt(length);
					
					for(int i = 0; i < length; i++) {
						os.writeBoolean(successables[i]);
						os.writeInt(errorCode[i]);
						os.writeString(errorMsg[i]);
					} // end of for

					break;
					
				case 64		: 
						os.writeInt(this.itemCount);
						break;
						
				case 128	: 
						itemInfoList.write(os);
						break;
					
				case 256	: 
					os.writeString(cID); 
					break;
					
				case 512	: 
						categoryInfo.write(os);
						break;
						
				case 1024	: 
						itemInfoList.write(os);
						break;
					
				case 2048	:
					
					// This is the same version test read uses, and the tags 1 and 2 written below
					// are the values read dispatches on.
					if(env.getCPYourVersion() >= 20080804)
					{
						os.writeInt(searchResults.length);
						
						for(int i = 0 ; i < searchResults.length ; i++)
						{
							ISearchResult searchResult = searchResults[i];
							
							// Item is tested before history, so a result that reports both is
							// written as an item.
							if(searchResult.isItemInfo())
							{
								os.writeInt(1);
								
								// The info is wrapped in a new concrete instance, whose own write
								// defines its wire format.
								OZItemInfoImpl itemInfo = new OZItemInfoImpl(searchResult.getItemInfo());
								itemInfo.write(os);
							}
							else if(searchResult.isHistoryInfo())
							{
								os.writeInt(2);
								
								OZHistoryInfoImpl historyInfo = new OZHistoryInfoImpl(searchResult.getHistoryInfo());
								historyInfo.write(os);
							}
						}
					}
					else
					{
						// Older peers get a plain item list built from each result's item info.
						// This local list shadows the field and is not kept after the write.
						OZItemInfoListImpl itemInfoList = new OZItemInfoListImpl();
						for(int i = 0 ; i < searchResults.length ; i++)
						{
							itemInfoList.addItemInfo(searchResults[i].getItemInfo());
						}
						itemInfoList.write(os);
					}
					
					break;
					
				case 4096	: 
						categoryInfoList.write(os);
						break;
						
				case 8192	: 
				case 65536	: 
						os.writeBoolean(successable);
						break;
						
				case 16384	: 
						os.writeBoolean(successable);
						break;
			}
			
			
			// The flush comes after the payload, so the peer receives the whole message.
			os.flush();
		} catch(IOException e) {
			log.error("Error occured in writing Message on network", e);
			throw e;
		} // end of try - catch
	}
	
	
	
}
