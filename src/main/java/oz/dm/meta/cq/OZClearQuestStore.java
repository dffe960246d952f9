/*
 * Holds the ClearQuest connection settings and the session through which this store's data sets
 * run their queries. setAttr reads the settings, init checks the license and logs on, and free
 * logs off. setAttr must therefore come before init, and getSession returns null until init has
 * run.
 */
package oz.dm.meta.cq;

import com.rational.clearquest.cqjni.CQClearQuest;
import com.rational.clearquest.cqjni.CQException;
import com.rational.clearquest.cqjni.CQSession;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.OZAbstractDataStore;
import oz.framework.db.Auth;
import oz.framework.policy.ExceptionFactory;
import oz.server.LicenseManager;
import oz.server.OZServer;

public class OZClearQuestStore extends OZAbstractDataStore {
  private String schema;
  private String database;
  private String username;
  private String password;
  /**
   * ClearQuest session
   */
  private CQSession session;

  /**
   * Protected; OZClearQuestDataSet in the same package calls it.
   */
  protected CQSession getSession() {
    return session;
  }

  /**
   * Does nothing when no session was created; a logoff failure is only logged, not thrown.
   */
  public void free() {
    if ( null == session ) {
      return;
    }

    CQClearQuest ca = new CQClearQuest();
    try {
      ca.SessionLogoff( session, 0L );
      if ( cat.isDebugEnabled() ) {
        cat.debug( "Success to sign off ClearQuest system. " );
      }
    } catch ( CQException ex ) {
      cat.error( "Error signing off ClearQuest system. ", ex );
    }
  }

  public void init() throws OZBindException {
    // The license check is skipped in bare stand-alone mode.
    if ( !OZServer.isBareStandAlone ) if ( LicenseManager.useClearQuest == false ) { throw ExceptionFactory.createBindException( 13001004, this.getName(), "ClearQuest License fail." ); }


    // Initialize ClearQuest system.
    session = new CQSession();
    try {
      // Logs on with the attributes read by setAttr. On failure the session is already assigned,
      // so a later free() still attempts a logoff.
      session.UserLogon( username, password, database, schema );
    }
    catch ( CQException cqe ) {
      String msg = "Failed to log on to the ClearQuest system; " + cqe.getLocalizedMessage();
      cat.error( msg );
      throw ExceptionFactory.createBindException( 10102003, this.getName(), msg, cqe );
    }
    if ( cat.isDebugEnabled() ) {
      cat.debug( "Success to logon to the ClearQuest system. " + schema + "/" + database + "/" + username );
    }
  }

  // xml tag로부터 연결 정보를 뽑아낸다.
  public void setAttr( AttributeList attr ) {
    super.setAttr( attr );
    schema = attr.getValue( "SCHEMA" );
    database = attr.getValue( "DATABASE" );
    username = attr.getValue( "USERNAME" );
    password = attr.getValue( "PASSWORD" );
    // "encripted_" 접두어가 붙은 password는 디코딩한다.
    if ( password.indexOf( "encripted_" ) >= 0 ) {
      // Decoding starts just after the first occurrence of the marker, so any text before the
      // marker is dropped as well.
      password = Auth.decode( password.substring( password.indexOf( "encripted_" ) + "encripted_".length() ) );
    }

  }
}
