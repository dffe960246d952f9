/*
 * Reads and writes the data action request message, choosing the wire layout by the peer's
 * protocol level from env. read() restores the environment, the DAC method and the action list
 * into dt, which FrameworkRequestDAC then executes, and write() produces the matching layout.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.dac.DACInfo;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestDACCM extends OZCPRequestAbstract implements OZFrameworkConst
{
  /**
   * Shared with the subclass, so both classes log under the FrameworkRequestDAC name.
   */
  protected final static OZLog cat = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestDAC" );

  protected DACInfo dt;

  public FrameworkRequestDACCM()
  {
    setClassName( "oz.framework.cp.message.FrameworkRequestDAC" );
  }

  /**
   * Selects the query builder and, when it equals DAC_METHOD_1, the openRead mode; older layouts
   * carry no method field and leave it 0.
   */
  public int m_DACMethod = 0;

  public static final int DAC_METHOD_0 = 0;
  public static final int DAC_METHOD_1 = 1;

  public DACInfo getTransaction()
  {
    return dt;
  }

  public void setTransaction( DACInfo transaction )
  {
    this.dt = transaction;
  }

  @Override
  public void read( OZDataInputStream dis ) throws IOException
  {
    try
    {
      env.read( dis );

      dt = new DACInfo();

      // At the newest level a flag says whether the method and items come packed in a zip item
      // read as a separate stream; both branches read the same fields.
      if( env.getCPYourVersion() >= 20110224 )
      {
        if( dis.readBoolean() )
        {
          OZDataInputStream subDis = new OZDataInputStream( StreamUtil.readZipItem( dis ) );
          m_DACMethod = subDis.readInt();

          dt.openRead( subDis, DAC_METHOD_1 == m_DACMethod );

          if( cat.isDebugEnabled() )
            cat.debug( "Ready to read data action transaction concurrently." );
        }
        else
        {
          m_DACMethod = dis.readInt();
          dt.openRead( dis, DAC_METHOD_1 == m_DACMethod );

          if( cat.isDebugEnabled() )
            cat.debug( "Ready to read data action transaction concurrently." );
        }
      }
      else if( env.getCPYourVersion() >= 20060614 )
      {
        m_DACMethod = dis.readInt();
        dt.openRead( dis, DAC_METHOD_1 == m_DACMethod );
        if( cat.isDebugEnabled() )
          cat.debug( "Ready to read data action transaction concurrently." );
      }
      else if( env.getCPYourVersion() >= 20051223 )
      {
        dt.readV3( dis );
      }
      else if( env.getCPYourVersion() >= 20050407 )
      {
        dt.readV2( dis );
      }
      else
      {
        dt.read2( dis );
      }

      // Set only after a complete read; an IOException is logged and rethrown without it.
      setType( DATAMODULE_DAC );
    }
    catch( IOException ex )
    {
      cat.error( "Error occured during reading Message via network", ex );
      throw ex;
    }
  }

  @Override
  public void write( OZDataOutputStream dos ) throws IOException
  {
    try
    {
      dos.writeString( getClassName() );
      env.write( dos );

      // The zip flag is always written false, so this side never sends the packed form.
      if( env.getCPYourVersion() >= 20060614 )
      {
        // read() takes the zip flag (from 20110224) and the DAC method before the items
        if( env.getCPYourVersion() >= 20110224 )
          dos.writeBoolean( false );
        dos.writeInt( m_DACMethod );
        dt.writeV3( dos );
      }
      else if( env.getCPYourVersion() >= 20051223 )
      {
        dt.writeV3( dos );
      }
      else if( env.getCPYourVersion() >= 20050407 )
      {
        dt.writeV2( dos );
      }
      else
      {
        dt.write2( dos );
      }

      dos.flush();
    }
    catch( IOException ex )
    {
      cat.error( "Error occured in writing Message on network", ex );
      throw ex;
    }
  }
}
