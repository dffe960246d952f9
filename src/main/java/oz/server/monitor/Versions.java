/*
 * Collects host and server version facts at construction: OS name and version and Java vendor and
 * version from system properties, the server framework version, fixed CP and DM release strings
 * and numbers, the DM streaming value from VersionInfo, and the CPU count and host name from
 * LicenseChecker. The public fields travel over OZData streams in two layouts: read and write
 * cover the first nine fields, while readex and writeex append cpuCount and hostname. A reader
 * must use the method matching the writer, since the fields carry no markers and their order is
 * fixed.
 */
package oz.server.monitor;

import java.io.IOException;
import java.io.Serializable;

import oz.dm.VersionInfo;
import oz.version.OZSERVERFRAMEWORKVER;

public class Versions implements Serializable
{
    public String osName = "";
    public String osVersion = "";
    public String javaVendor = "";
    public String javaVersion = "";

    public String OZServerVersion = "";
    public String CPRelease = "";
    public int CPProtocol;
    public String DMRelease = "";
    public int DMStreaming;
    
    public int cpuCount = 0 ;
    public String hostname;

    /**
     * Monitor.getVersions builds a new instance per call, so the property and host values reflect
     * the moment of that call.
     */
    public Versions()
    {
        this.osName = System.getProperty( "os.name" );
        this.osVersion = System.getProperty( "os.version" );
        this.javaVendor = System.getProperty( "java.vendor" );
        this.javaVersion = System.getProperty( "java.version" );
        this.OZServerVersion = OZSERVERFRAMEWORKVER.getVersion();
        this.CPRelease = "2.5.1905.08.09";
        this.CPProtocol = 2007;
        this.DMRelease =  "3.0.2003.07.24";
        this.DMStreaming =  VersionInfo.STREAMING;
        this.cpuCount = oz.system2.LicenseChecker.getCpuCount();
        this.hostname = oz.system2.LicenseChecker.getHostName2();
    }

    /**
     * Reads the nine fields in the order write emits them; cpuCount and hostname keep whatever
     * values this object already had.
     */
    public void read( oz.framework.cp.io.OZDataInputStream in) throws IOException
    {
        osName = in.readString();
        osVersion = in.readString();
        javaVendor = in.readString();
        javaVersion = in.readString();

        OZServerVersion = in.readString();
        CPRelease = in.readString();
        CPProtocol = in.readInt();
        DMRelease = in.readString();
        DMStreaming = in.readInt();
    }
    public void write( oz.framework.cp.io.OZDataOutputStream out) throws IOException
    {
        out.writeString( osName );
        out.writeString( osVersion );
        out.writeString( javaVendor );
        out.writeString( javaVersion );

        out.writeString( OZServerVersion);        
        out.writeString( CPRelease);
        out.writeInt( CPProtocol );
        out.writeString( DMRelease );
        out.writeInt( DMStreaming );
    }
    
    /**
     * Same as read, followed by cpuCount and hostname to match writeex; reading a writeex stream
     * with read would leave those two values unconsumed on the stream.
     */
    public void readex( oz.framework.cp.io.OZDataInputStream in) throws IOException
    {
        osName = in.readString();
        osVersion = in.readString();
        javaVendor = in.readString();
        javaVersion = in.readString();

        OZServerVersion = in.readString();
        CPRelease = in.readString();
        CPProtocol = in.readInt();
        DMRelease = in.readString();
        DMStreaming = in.readInt();
        
        cpuCount = in.readInt();
        hostname = in.readString();
    }
    public void writeex( oz.framework.cp.io.OZDataOutputStream out) throws IOException
    {
        out.writeString( osName );
        out.writeString( osVersion );
        out.writeString( javaVendor );
        out.writeString( javaVersion );

        out.writeString( OZServerVersion);        
        out.writeString( CPRelease);
        out.writeInt( CPProtocol );
        out.writeString( DMRelease );
        out.writeInt( DMStreaming );
        
        out.writeInt(cpuCount);
        out.writeString(hostname);
    }
    /**
     * Prints the nine fields covered by write to standard output; cpuCount and hostname are not
     * shown.
     */
    public void _printOut()
    {
        System.out.println("+++++++++++++Versions++++++++++++++");
        System.out.println("  osName :   " + osName);
        System.out.println(" osVersion  :   " + osVersion);
        System.out.println(" javaVendor  :   " + javaVendor);
        System.out.println("  javaVersion :   " + javaVersion);
        System.out.println("   OZServerVersion:   " + OZServerVersion);
        System.out.println("   CPRelease:   " + CPRelease);
        System.out.println(" CPProtocol  :   " + CPProtocol);
        System.out.println("  DMRelease :   " + DMRelease);
        System.out.println("  DMStreaming :   " + DMStreaming);
        System.out.println("+++++++++++++++++++++++++++++++++++");
    }
}
