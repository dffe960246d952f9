/*
 * Builds request messages for an in-process message handler and decodes its responses, so servlet
 * code can fetch repository items, default parameters and data modules. Each fetch method writes a
 * message class name, the shared Environment, a numeric code and its arguments into a byte buffer.
 * It passes those bytes as input to MessageHandler.handleStandardRequest, collects the handler's
 * output in the same reset buffer, and parses it with receiveMessageWithoutCloseSocket. The
 * Environment and dispatcher are set once in the constructor and reused by every call, so user,
 * password and viewer type are the same for all requests from one instance.
 */
package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkResponseDataModule;
import oz.framework.cp.message.FrameworkResponseParameter;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.cp.message.repository.OZRepositoryResponseItem;
import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.server.MessageHandler;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZServletAPIImpl {

  /**
   * Credentials and protocol settings written at the head of every request; built in the
   * constructor and shared by all calls.
   */
  Environment environment = null;

  private Hashtable sessionTable = new Hashtable();

  private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Servlet-API");

  /**
   * Receives each serialized request in place of a remote peer; created from the ResourceManager
   * passed to the constructor.
   */
  private MessageHandler dispatcher;

  /**
   * Stores the given user and password in a fresh Environment and fixes the viewer type before any
   * request is built; the ResourceManager goes only to the MessageHandler.
   */
  public OZServletAPIImpl(String user, String passwd, ResourceManager resourceManager) {
    environment = new Environment();
    environment.setUser(user);
    environment.setPasswd(passwd);
    environment.setViewerType(65280);
    dispatcher = new MessageHandler(resourceManager);
  }

  /**
   * Asks the repository for an item by name, type and key and returns the stream carried in the
   * response. An IOException while writing or reading is logged and rethrown as an OZCPException
   * with the same message, and a server error reply arrives as an OZCPException from the decoder.
   */
  @SuppressWarnings("resource")
  public InputStream getDirectItem(String name, int itemType, String key, HttpServlet servlet,
      HttpServletRequest request) throws OZCPException {
    InputStream inputStream = null;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      OZDataOutputStream out = new OZDataOutputStream(bout);
      // request header: message class, environment and protocol version
      out.writeString("oz.framework.cp.message.repository.OZRepositoryRequestItem");

      environment.write(out);
      out.writeInt(147);

      out.writeString(name);
      out.writeInt(itemType);
      out.writeString(key);

      // The trailing time field is written only when the peer's protocol version value reaches
      // this threshold; in this method it is always sent as 0.
      if (environment.getCPYourVersion() >= 20040715) {
        long localTime = 0;
        out.writeLong(localTime);
      }

      // Closing the data stream flushes every written byte into bout before its contents are
      // copied out.
      out.flush();
      out.close();

      // hand the serialized request to the server in-process and read back its response
      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
      OZDataInputStream in = new OZDataInputStream(bin);
      // toByteArray has already copied the request into bin, so bout can be cleared and reused to
      // capture the response.
      bout.reset();

      OZDataOutputStream responseOut = new OZDataOutputStream(bout);
      // The handler reads the request from in and writes its whole reply into responseOut, so bout
      // holds a complete response once it returns; getSession(false) passes the existing session
      // or null without creating one.
      dispatcher.handleStandardRequest(10001, in, responseOut, "client_ip", servlet,
        request.getSession(false), request, true, false, null);
      bout.flush();
      // A new input over the reply bytes lets the shared decoder read the version, class name and
      // body.
      bin = new ByteArrayInputStream(bout.toByteArray());
      OZDataInputStream responseIn = new OZDataInputStream(bin);
      OZRepositoryResponseItem response =
          (OZRepositoryResponseItem) receiveMessageWithoutCloseSocket(responseIn);
      inputStream = response.getInputStream();

    } catch (IOException e) {
      log.error("Error occured during get item direct", e);
      throw new OZCPException(e.getMessage());
    }

    return inputStream;
  }

  /**
   * Same round trip as getDirectItem but with a different request code, a fixed item type and the
   * caller's localTime, which is written only for peers at or above the version threshold.
   */
  @SuppressWarnings("resource")
  public InputStream getObjStream(String name, String key, long localTime, HttpServlet servlet,
      HttpServletRequest request) throws OZCPException {
    InputStream inputStream = null;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      OZDataOutputStream out = new OZDataOutputStream(bout);
      out.writeString("oz.framework.cp.message.repository.OZRepositoryRequestItem");
      environment.write(out);
      out.writeInt(142);

      out.writeString(name);
      out.writeInt(10000);
      out.writeString(key);
      if (environment.getCPYourVersion() >= 20040715) out.writeLong(localTime);
      out.flush();
      out.close();

      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
      OZDataInputStream oin = new OZDataInputStream(bin);
      bout.reset();

      OZDataOutputStream responseOut = new OZDataOutputStream(bout);
      dispatcher.handleStandardRequest(10001, oin, responseOut, "client_ip", servlet,
        request.getSession(false), request, true, false, null);
      bout.flush();
      bin = new ByteArrayInputStream(bout.toByteArray());
      oin = new OZDataInputStream(bin);

      OZRepositoryResponseItem response =
          (OZRepositoryResponseItem) receiveMessageWithoutCloseSocket(oin);
      inputStream = response.getInputStream();

    } catch (IOException e) {
      log.error("Error occured during getObjStream", e);
      throw new OZCPException(e.getMessage());
    }

    return inputStream;
  }

  /**
   * Delegates with type 10000, the same type value that getObjStream and getDataModule write.
   */
  public Parameter[] getDefaultParameter(String name, String key, HttpServlet servlet,
      HttpServletRequest request) throws OZCPException {
    return getDefaultParameter(name, key, 10000, servlet, request);
  }

  public Parameter[] getDefaultFormParameter(String name, String key, HttpServlet servlet,
      HttpServletRequest request) throws OZCPException {
    return getDefaultParameter(name, key, 20001, servlet, request);
  }

  /**
   * Sends a parameter request for the named item and type and returns the Parameter array from the
   * FrameworkResponseParameter reply; an IOException is logged and rethrown as OZCPException.
   */
  @SuppressWarnings("resource")
  public Parameter[] getDefaultParameter(String name, String key, int type, HttpServlet servlet,
      HttpServletRequest request) throws OZCPException {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      OZDataOutputStream out = new OZDataOutputStream(bout);
      out.writeString("oz.framework.cp.message.FrameworkRequestParameter");
      environment.write(out);
      out.writeInt(381);

      out.writeString(name);
      out.writeInt(type);
      out.writeString(key);

      out.flush();
      out.close();

      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
      OZDataInputStream oin = new OZDataInputStream(bin);
      bout.reset();

      OZDataOutputStream responseOut = new OZDataOutputStream(bout);
      dispatcher.handleStandardRequest(10001, oin, responseOut, "client_ip", servlet,
        request.getSession(false), request, true, false, null);
      bout.flush();
      bin = new ByteArrayInputStream(bout.toByteArray());
      oin = new OZDataInputStream(bin);
      FrameworkResponseParameter frameworkResponseParameter =
          (FrameworkResponseParameter) receiveMessageWithoutCloseSocket(oin);
      return frameworkResponseParameter.getParameters();
    } catch (IOException e) {
      log.error("Error occured during getDefaultParameter", e);
      throw new OZCPException(e.getMessage());
    }
  }

  /**
   * Requests a data module with the given parameters and limits and converts the result into an
   * HCDataModule. Only dmType 1 is accepted: any other value fails at once with code 10903000,
   * before anything is written. An IOException becomes an OZCPException with code 10902000, while
   * an OZCPException passes through unchanged.
   */
  @SuppressWarnings("resource")
  public HCDataModule getDataModule(String name, String key, Parameter[] parameters,
      boolean needEnc, boolean needCache, int dmType, int reportType, String[] histoField,
      MaxRowsOfSet[] maxcountOfSets, int maxRow, HttpServlet servlet, HttpServletRequest request)
      throws OZCPException {

    try {
      if (dmType != 1) {
        throw new OZCPException(10903000, "DM_TYPE is not the NORMAL");
      }

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      OZDataOutputStream out = new OZDataOutputStream(bout);
      out.writeString("oz.framework.cp.message.FrameworkRequestDataModule");
      environment.write(out);
      out.writeInt(380);

      out.writeString(name);

      out.writeInt(10000);
      out.writeString(key);
      out.writeBoolean(needCache);
      out.writeBoolean(needEnc);
      // Peers at or above this version expect an extra string field at this point, which is sent
      // empty.
      if (environment.getCPYourVersion() >= 20140527) {
        out.writeString("");
      }

      // newer servers take the parameter block as a separately encoded item
      if ((environment.getCPYourVersion() >= 20110224) && (needEnc)) {
        // The count and the name/value pairs go to their own buffer first so
        // StreamUtil.writeZipItem can emit them as one item; for example, two parameters give an
        // int 2 followed by four strings.
        ByteArrayOutputStream paramBytes = new ByteArrayOutputStream();
        OZDataOutputStream paramOut = new OZDataOutputStream(paramBytes);
        int nParameter = parameters.length;
        paramOut.writeInt(nParameter);
        for (int i = 0; i < nParameter; i++) {
          paramOut.writeString(parameters[i].name);
          paramOut.writeString(parameters[i].value);
        }
        paramOut.flush();
        ByteArrayInputStream paramIn = new ByteArrayInputStream(paramBytes.toByteArray());
        StreamUtil.writeZipItem(out, paramIn);
        paramIn.close();
      } else {
        // Older peers, or requests without needEnc, get the same count and pairs written inline.
        int nParameter = parameters.length;
        out.writeInt(nParameter);
        for (int i = 0; i < nParameter; i++) {
          out.writeString(parameters[i].name);
          out.writeString(parameters[i].value);
        }
      }

      out.writeInt(dmType);
      out.writeInt(maxRow);
      out.writeInt(reportType);
      // Arrays are written length-first so the reader knows how many entries follow; parameters,
      // histoField and maxcountOfSets must be non-null.
      out.writeInt(histoField.length);
      for (int i = 0; i < histoField.length; i++) {
        out.writeString(histoField[i]);
      }
      out.writeInt(maxcountOfSets.length);
      for (int i = 0; i < maxcountOfSets.length; i++) {
        maxcountOfSets[i].Write(out);
      }
      out.flush();
      out.close();

      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
      OZDataInputStream oin = new OZDataInputStream(bin);
      bout.reset();

      OZDataOutputStream responseOut = new OZDataOutputStream(bout);
      dispatcher.handleStandardRequest(10001, oin, responseOut, "client_ip", servlet,
        request.getSession(false), request, true, false, null);
      bout.flush();
      bin = new ByteArrayInputStream(bout.toByteArray());
      oin = new OZDataInputStream(bin);
      OZCPResponseAbstract lastResult = receiveMessageWithoutCloseSocket(oin);
      // A data-module reply yields a converted module only for dm type 1; any other dm type, or
      // reportType 16, returns null.
      if (lastResult instanceof FrameworkResponseDataModule) {
        HCDataModule module = null;
        FrameworkResponseDataModule res = (FrameworkResponseDataModule) lastResult;
        switch (res.getDmType()) {
          case 1:
            if (reportType == 16) {
              module = null;
            } else
              module = toReportDataModule(res.getDataModule(), reportType);
            break;
        }
        return module;
      } else if ((Object) lastResult instanceof OZCPException) {
        throw (OZCPException) (Object) lastResult;
      } else
        throw new OZCPException(lastResult.getClass().toString());
    } catch (IOException e) {
      log.error("IO Error occured getting datamodule from server ", e);
      throw new OZCPException(10902000, e.getMessage());
    }
  }

  /**
   * Decodes one response: an int version, then the fully qualified class name, then a body read by
   * the new message's own read method. The stream is left open. A server error message becomes an
   * OZCPException with its code and text. A missing class, or any other failure while creating or
   * reading, is logged and wrapped in an OZCPException, and a null cause message becomes the text
   * null.
   */
  public OZCPResponseAbstract receiveMessageWithoutCloseSocket(OZDataInputStream dataInputStream)
      throws IOException, OZCPException {

    OZCPResponseAbstract response;
    log.debug("Opened a input-stream.");
    int versionNo;
    String className;
    versionNo = dataInputStream.readInt();
    className = dataInputStream.readString();
    log.debug("[version:" + versionNo + "][className:" + className + "]");
    response = null;
    try {
      // the response message class is named by the server and instantiated reflectively
      response = (OZCPResponseAbstract) Class.forName(className).newInstance();
      response.read(dataInputStream);
      // An error message from the server is turned into a thrown OZCPException carrying its code and text.
      if (response instanceof OZCPExceptionMessage) {
        throw new OZCPException(((OZCPExceptionMessage) response).getCode(), ((OZCPExceptionMessage) response).getMessage());
      }
    } catch (ClassNotFoundException classNotFoundExecption) {
      log.error("Can't find Response message which is send from server in classpath ",
          classNotFoundExecption);

      throw new OZCPException(classNotFoundExecption.getMessage());
    } catch (OZCPException ozcpException) {
      throw ozcpException;
    } catch (Exception exception) {
      log.error("Error occured reading response message " + className, exception);
      throw new OZCPException(String.valueOf(exception.getMessage()));
    }
    log.info("Received a message : " + response);
    return response;
  }

  /**
   * Returns null unless reportType is 17. Otherwise it creates an HCDataModule from the factory,
   * copies dm into it with ConvertI2HC, and only then initializes its batch report stream from dm.
   * An IOException is logged and rethrown unchanged.
   */
  private static HCDataModule toReportDataModule(IDataModule dm, int reportType)
      throws IOException {
    log.debug("Run Basic Module Report :::");
    HCDataModule reportDatamodule = null;
    try {
      if (reportType != 17) {
        return null;
      }

      reportDatamodule =
          HCDataModuleFactory.GetInstance(1);
      ConvertI2HC convertI2HC = new ConvertI2HC(dm, reportDatamodule);
      convertI2HC.Transe();

      reportDatamodule.InitBatchReportStream(dm);

    } catch (IOException ioException) {
      log.debug("Error occured during Basic style datamodule for report");

      throw ioException;
    }
    return reportDatamodule;
  }

  /**
   * Copies inputStream to outputStream in chunks of at most 1024 bytes until read returns a
   * negative value, and returns the total count; for example, a 2500-byte source read in full
   * chunks gives 1024, 1024 and 452 and returns 2500. Neither stream is flushed or closed.
   */
  public static int copy(InputStream inputStream, OutputStream outputStream) throws IOException {
    byte[] buffer = new byte[1024];
    int len;
    int size = 0;
    while ((len = inputStream.read(buffer)) >= 0) {
      outputStream.write(buffer, 0, len);
      size += len;
    }
    return size;
  }

}
