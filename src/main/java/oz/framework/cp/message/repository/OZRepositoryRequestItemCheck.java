/*
 * Serves item check-in, check-out, undo of check-out, check-out status and version-history
 * requests. fetchMessage uses the type and fields already decoded by the parent's read. It calls
 * the matching item or item-history operation on the repository adapter manager, fills an
 * OZRepositoryResponseItemCheck carrying the same type, and writes that response. Repository,
 * server and I/O exceptions are logged and rethrown as OZCPException.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

public class OZRepositoryRequestItemCheck extends OZRepositoryRequestItemCheckCM{
	
		private String sessionID = "";
	
	public void fetchMessage(	OZDataOutputStream writer
								,HttpServlet servlet
								,HttpServletRequest request
	) throws OZCPException{
		try{
			cat.debug("Reading Message is successfully completed");
			OZRepositoryResponseItemCheck response = new OZRepositoryResponseItemCheck();
						
			cat.debug("Function Type ["+OZRepositoryRequestUser.getRepositoryTypeName(getType())+"]");
			
			OZRepositoryAdapterManager oZRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
			
			response.setType(getType());			
			translateEnv(response.getEnvironment());
			
			// One-element holders handed to the check-in, check-out and undo calls for a result
			// code and a message; only outMessage[0] is read back, and only for type 166.
			int[] outResultCode = new int[1];
			String[] outMessage = new String[1];
			// The item API takes ID arrays, so the one converted ID is wrapped and slot 0 of each
			// returned array is read; the history calls take the plain converted ID instead.
			String[] _strItemId = new String[]{OZCompatiblizer.getItemID(getItemId())};
			switch(getType()){
				case 164: //Item 체크인
					boolean[] isSucCheckIn = oZRepositoryAdapterManager.getOZRepositoryItem().checkInItem(sID,
						_strItemId, // psItemID
						new InputStream[]{getInputStream()},
						"", // m_strComment
						new boolean[]{getKeepCheckOut()},
						outResultCode,
						outMessage
					);
					// After a successful check-in the check-out state is queried again rather than
					// assumed, so the response tells whether the user still holds the item; a
					// failed check-in reports false.
					if(isSucCheckIn[0]==true)
						response.setCheckOutUser(oZRepositoryAdapterManager.getOZRepositoryItem().isCheckOutUser(sID, _strItemId)[0]);
					else
						response.setCheckOutUser(false);
					break;
				case 163: //Item 체크아웃
					// The return value is not kept; the item size is sent as 0 and the comment as
					// empty.
					oZRepositoryAdapterManager.getOZRepositoryItem().checkOutItem(sID,
						_strItemId,// psItemID
						new String[]{getCheckoutFolder()},// psCheckOutPath
						new long[]{0},// plistItemSize
						new String[]{""},// m_strComment
						outResultCode,
						outMessage
					);										
					break;				
				case 165:
					oZRepositoryAdapterManager.getOZRepositoryItemHistory().rollBackItem(
						sID,
						OZCompatiblizer.getItemID(getItemId()), // Item ID
						getItemVersion(), // Version
						"" // comment
					);
					break;				
				case 169: // Delete 
					oZRepositoryAdapterManager.getOZRepositoryItemHistory().removeHistoryItem(sID, OZCompatiblizer.getItemID(getItemId()), getItemVersion());
					break;
				case 168: // 히스토리 리스트를 받아온다. 
					response.setHistoryInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryItemHistory().getHistoryItemList(sID, OZCompatiblizer.getItemID(getItemId()))));
					break;
				case 167: // 특정 버전의 히스토리 아이템 정보를 가져온다.
					InputStream isHistoryItem = oZRepositoryAdapterManager.getOZRepositoryItemHistory().getItemByVersion(sID, OZCompatiblizer.getItemID(getItemId()), getItemVersion());
					response.setInputStream(isHistoryItem);						
					break;				
				case 170:
					boolean[] isCheckOutUsers = oZRepositoryAdapterManager.getOZRepositoryItem().isCheckOutUser(sID, _strItemId);
					response.setCheckOutUser(isCheckOutUsers[0]);
					break;				
				case 166: // 체크 아웃 취소
					oZRepositoryAdapterManager.getOZRepositoryItem().undoCheckOutItem(
						sID,
						_strItemId, // psItemID
						new boolean[]{false},
						outResultCode,
						outMessage
					);
					// The state is queried again only when slot 0 holds an empty message; any
					// message text makes the response report false.
					if (outMessage==null || "".equals(outMessage[0])){
						boolean[] isUndoCheckOutUsers = oZRepositoryAdapterManager.getOZRepositoryItem().isCheckOutUser(sID, _strItemId);
						response.setCheckOutUser(isUndoCheckOutUsers[0]);
					}else{
						response.setCheckOutUser(false);
					}
					break;				
			}
			// Also reached for a type with no case, in which case only the type and environment
			// are set on the response.
			response.write(writer);			
		}catch(OZRepositoryException e){			
			cat.error("Exception occured during fetching",e);
			// Repository errors keep their error code, server errors carry only the message, and
			// I/O errors get the fixed code 10901000.
			throw new OZCPException(e.getErrorCode(),e.getMessage());			
		} catch (ServerException e) {
			cat.error("Exception occured during fetching",e);
			throw new OZCPException(e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching",e);
			throw new OZCPException(10901000,e.getMessage());
		}
	}	
}
