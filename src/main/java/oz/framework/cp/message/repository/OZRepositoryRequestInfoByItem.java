package oz.framework.cp.message.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.server.ServerException;
import oz.util.PathUtils;
import oz.util.StringUtil2;

/**
 * Server side of the requests about an item's place: its category, moving it to another category
 * and copying it into one. Items belong to no group in the repository adapters, so the group
 * types (124, 126) are refused as not supported.
 */
public class OZRepositoryRequestInfoByItem extends OZRepositoryRequestInfoByItemCM
{
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException
    {
        try
        {
            cat.debug("Reading Message is successfully completed");
            OZRepositoryResponseInfoByItem response = new OZRepositoryResponseInfoByItem();
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            translateEnv(response.getEnvironment());
            // These single-slot arrays are filled by the adapter when a per-item call fails. Slot
            // 0 belongs to the only item passed.
            int[] errCode = new int[1];
            String[] errMessage = new String[1];
            switch (getType())
            {
                case 123:
                    // The category is registered so the client gets back an int id it can send
                    // later.
                    response.setCategoryId(OZCompatiblizer.registerCategoryID(ozRepositoryManager.getOZRepositoryItem()
                        .getItemInfo(sID, OZCompatiblizer.getItemID(getItemId())).getCategoryID()));
                    break;
                case 125:
                    {
                        // Both ids are converted before the call, because the mapping update below
                        // needs the old item id.
                        String itemId = OZCompatiblizer.getItemID(getItemId());
                        String newCategoryId = OZCompatiblizer.getCategoryID(getNewCategoryId());
                        // The mapping is updated only when the transfer succeeds. If it returns
                        // false, nothing changes and the response is still sent.
                        if (ozRepositoryManager.getOZRepositoryCategory().transferItem(sID, new String[] { itemId }, newCategoryId))
                        {
                            // an item's id is its path, which changes with its category
                            OZCompatiblizer.updateItemID(itemId, PathUtils.joinPath(newCategoryId, PathUtils.getFileName(itemId)));
                        }
                    }
                    break;
                case 201:
                    {
                        String itemId = OZCompatiblizer.getItemID(getItemId());
                        // The item's info is fetched first, because the copy takes its name and
                        // description.
                        IOZItemInfo info = ozRepositoryManager.getOZRepositoryItem().getItemInfo(sID, itemId);
                        InputStream[] data = ozRepositoryManager.getOZRepositoryItem().getItems(sID, new String[] { itemId }, errCode, errMessage);
                        // A null stream means the read failed. The reason is then in slot 0 of the
                        // error arrays.
                        if (data[0] == null)
                        {
                            throw new OZRepositoryException(errCode[0], errMessage[0]);
                        }
                        // in memory, as the protocol's items are: the hybrid adapter reads the data twice
                        try (InputStream item = data[0])
                        {
                            data[0] = new ByteArrayInputStream(item.readAllBytes());
                        }
                        String[] newIds = ozRepositoryManager.getOZRepositoryCategory().createItemInCategory(sID,
                            new String[] { info.getItemName() }, new String[] { info.getDesc() },
                            new String[] { OZCompatiblizer.getCategoryID(getCategoryId()) }, data, "", errCode, errMessage);
                        // A null or empty new id means creation failed.
                        if (StringUtil2.isNullOrEmpty(newIds[0]))
                        {
                            throw new OZRepositoryException(errCode[0], errMessage[0]);
                        }
                        // The copy's new id is registered so the client receives an int for it.
                        response.setItemId(OZCompatiblizer.registerItemID(newIds[0]));
                    }
                    break;
                case 124:
                case 126:
                    // Throwing here skips response.write, so the client receives the error instead
                    // of a response.
                    throw new OZRepositoryException(10611001, "Not supported.");
            }
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
            throw new OZCPException(cause.getErrorCode(), cause.getMessage());
        }
        catch (ServerException e)
        {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(e.getMessage());
        }
        catch (IOException e)
        {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(10901000, e.getMessage());
        }
    }
}
