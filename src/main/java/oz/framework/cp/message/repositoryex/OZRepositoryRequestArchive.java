/*
 * Carries a repository archive request between client and server. write sends the class name, the
 * environment, an int type code and then the fields for that type; read restores the same fields
 * on the receiving side. fetchMessage then dispatches on the type code to the repository adapter
 * and writes an OZRepositoryResponseArchive back. The type code decides which of cID, recursive,
 * itemStream, itemIDs and gID are meaningful, so a sender must set the type and its matching
 * fields before calling write. The two item-list types share one wire layout but reach different
 * adapter methods.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryArchive;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestArchive extends OZCPRequestAbstract {
  protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestArchive");

  public OZRepositoryRequestArchive() {
    // write sends this name ahead of the environment block, so changing it changes the header of
    // every message this class produces.
    setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestArchive");
  }

  //-----------------------------------------
  // Functions
  //-----------------------------------------
  /**
   * RequestArchiveInfo - distributeRepository(), upLoadZipItem()
   * @param _cID String
   */
  private String cID;
  public void setcID(String _cID) {
    cID = _cID;
  }
  public String getcID() {
    return cID;
  }

  /**
   * RequestArchiveInfo - distributeRepository(), distributeGroupUser()
   * @param _recursive boolean
   */
  private boolean recursive;
  public void setRecursive(boolean _recursive){
    recursive = _recursive;
  }
  public boolean getRecursive(){
    return recursive;
  }

  /**
   * RequestArchiveInfo - upLoadZipItem()
   * @param _itemStream InputStream
   */
  private InputStream itemStream;
  public void setItemStream(InputStream _itemStream) {
    itemStream = _itemStream;
  }
  /**
   * Returns the zip payload set through setItemStream, or the one read for the upload type; it
   * stays null for other types unless set explicitly.
   */
  public InputStream getInputStream() {
    return itemStream;
  }

  /**
   * RequestArchiveInfo - distributeRepository(), distributeRepositoryByDatetime()
   * @param _itemIDs String[]
   */
  private String[] itemIDs;
  public void setItemIDs(String[] _itemIDs) {
    itemIDs = _itemIDs;
  }
  public String[] getItemIDs() {
    return itemIDs;
  }

  /**
   * RequestArchiveInfo - distributeGroupUser()
   * @param _gID String
   */
  private String gID;
  public void setgID(String _gID) {
    gID = _gID;
  }
  public String getgID() {
    return gID;
  }

  //-----------------------------------------
  // Methods
  //-----------------------------------------
  public void read(OZDataInputStream stream) throws IOException {
    // read starts at the environment block. The class name that write emits first is not consumed
    // here, so it must already have been taken off the stream before this call.
    try {
      env.read(stream);

      // Method Type
      setType(stream.readInt());
      // A type code not listed here reads nothing further and raises no error; fetchMessage's
      // default branch rejects it later.
      switch (type) {
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_CATEGORY:
          cID = stream.readString();
          recursive = stream.readBoolean();
          serviceParameter.append("cID="+cID+", isRecursive="+recursive);
          break;
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_UPLOAD_ZIP_ITEM:
          cID = stream.readString();
          // The zip payload follows cID directly on the stream and is read by
          // StreamUtil.readZipItem, the counterpart of StreamUtil.writeZipItem in write.
          itemStream = StreamUtil.readZipItem(stream);
          serviceParameter.append("cID="+cID);
          break;
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS:
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME:
          // The wire layout is an int count followed by that many strings. For example, a count of
          // 2 reads two IDs into a two-element array, and a count of 0 yields an empty array.
          int leng = stream.readInt();
          // A negative count is rejected before any string is read; the catch below logs the
          // IOException and rethrows it.
          if (leng < 0) {
            throw new IOException("Invalid item count: " + leng);
          }
          List<String> ids = new ArrayList<String>();
          for (int i = 0; i < leng; i++) {
            ids.add(stream.readString());
          }
          itemIDs = ids.toArray(new String[ids.size()]);
          // Only the number of IDs goes into the service parameter text, not the IDs themselves.
          serviceParameter.append("item ids="+leng);
          break;
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_GROUP_USER:
          gID = stream.readString();
          recursive = stream.readBoolean();
          serviceParameter.append("gID="+gID+", isRecursive="+recursive);
          break;
        /******************************************************/
      }

    } catch (IOException e){
      // Logs the error and rethrows the same exception, so the caller still sees the original
      // IOException.
      cat.error("Error occured during reading Message via network", e);
      throw e;
    }
  }

  public void write(OZDataOutputStream stream) throws IOException {
    try{
      // Message Class Name
      stream.writeString(getClassName());
      env.write(stream);

      // Method Type
      stream.writeInt(getType());
      // Each case must write exactly the fields its read case reads, in the same order. An unknown
      // type writes nothing after the type code.
      switch(type){
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_CATEGORY:
          stream.writeString(cID);
          stream.writeBoolean(recursive);
          break;
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_UPLOAD_ZIP_ITEM:
          stream.writeString(cID);
          StreamUtil.writeZipItem(stream, itemStream);
          break;
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS:
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME:
          // The count goes first so that read knows how many strings follow.
          stream.writeInt(itemIDs.length);
          for(int i=0; i<itemIDs.length; i++)
            stream.writeString(itemIDs[i]);
          break;
        /******************************************************/
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_GROUP_USER:
          stream.writeString(gID);
          stream.writeBoolean(recursive);
          break;
        /******************************************************/
      }
      // flush runs once every field for the type has been written.
      stream.flush();
    } catch(IOException e){
      cat.error("Error occured in writing Message on network", e);
      throw e;
    }
  }

  /**
   * 1) Repository 배포
   *
   * 2) 문서 업로드(Item Stream 처리)
   *
   * 3) 지정한 문서들에 대한 ItemStream 제공
   *
   * 4) 그룹에 대한 Repository 배포
   *
   * 5) 지정한 일시 기준으로 문서들의 ItemStream 제공
   */
  public void fetchMessage(OZDataOutputStream stream, HttpServlet servlet,  HttpServletRequest req) throws OZCPException {
    try{
      cat.debug("Reading Message is successfully completed");
      OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
      OZRepositoryResponseArchive response = new OZRepositoryResponseArchive();

      if(cat.isDebugEnabled()) cat.debug("Function Type ["+SecurityPolicy.getInstance().findConstantName(IOZRepositoryArchive.class, getType())+"]");

      // The response echoes the request's type code, and its environment is passed to translateEnv
      // before any adapter call runs.
      response.setType(getType());
      translateEnv(response.getEnvironment());

      switch (getType()) {
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_CATEGORY:
          // sID is not declared in this class; it comes from the inherited request state, while
          // cID and recursive come from this message.
          response.setItemStream(adapter.distributeRepository(sID, cID, recursive));
          break;
        case IOZRepositoryArchive.ACCESS_UPLOAD_ZIP_ITEM:
          // Upload is the only type here whose answer is a success flag rather than an item
          // stream.
          response.setSuccessable(adapter.upLoadZipItem(sID, cID, itemStream));
          break;
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS:
          // Uses the same itemIDs as the by-datetime type but calls the plain distributeRepository
          // overload.
          response.setItemStream(adapter.distributeRepository(sID, itemIDs));
          break;
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_GROUP_USER:
          response.setItemStream(adapter.distributeGroupUser(sID, gID,recursive));
          break;
        case IOZRepositoryArchive.ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME:
          response.setItemStream(adapter.distributeRepositoryByDatetime(sID, itemIDs));
          break;
        default:
          // Any other type code ends here with error 10903000, and nothing is written to the
          // response stream.
          throw new OZCPException(10903000,
              "Requested service is not supported in this version");
      }
      response.write(stream);
    } catch (IOException e) {
      cat.error("IOException occured during fetching" ,e);
      // I/O failures map to the fixed code 10901000, while repository failures keep their own
      // error code; other exceptions are not caught here.
      throw new OZCPException(10901000, e.getMessage());
    } catch (OZRepositoryException e) {
      cat.error("OZRepositoryException occured during fetching" ,e);
      throw new OZCPException(e.getErrorCode(), e.getMessage());
    }
  }
}
