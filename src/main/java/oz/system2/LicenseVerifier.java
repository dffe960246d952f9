/*
 * Verifies license data. verify rebuilds the signed text from the items' values, parses three
 * certificates from static PEM fields and checks the chain root to CA to issuer. It then checks
 * two SHA1withRSA signatures and matches the root's key identifier and serial against embedded
 * values. computeLicenseHash digests the license file bytes plus a selected set of items.
 * setCertificate must supply ROOT, CA and ISSUER before verify runs.
 */
package oz.system2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Vector;

import oz.util.AppenderLoader;
import oz.util.Base64Decoder;
import oz.util.StringUtil2;

public class LicenseVerifier
{
    /**
     * PEM text built by setCertificate. Each field is null until its type is set, and
     * loadCertificates parses one certificate from each.
     */
    static String rootCert = null;
    static String caCert = null;
    static String issuerCert = null;

    /**
     * byte 비교 로직
     */
    private static boolean regionMatches(byte[] origin, int offset0, byte[] target, int offset1)
    {
        // i starts at -1, so unequal region lengths return false without comparing. Otherwise i
        // counts matching bytes and equals the region length only when all match. Example: a
        // 20-byte origin at 0 against a 24-byte target at 4 compares 20 bytes.
        int i = -1;
        if (origin.length-offset0 == target.length-offset1) {
        	for(i = 0; i < origin.length && origin[i+offset0] == target[i+offset1]; i++)
        		;
        }

        return i == origin.length-offset0;
    }

    /**
     * 라이센스파일 검증 로직
     *
     */
    public static boolean verify(Vector licenseItemVector, String sign, String caSign, String certificate)
    throws Exception
    {
        // Sorting with LicenseItemComparator reorders the caller's vector and fixes the text
        // order. With values v1 and v2 the text is "v1:v2:" followed by the fixed trailing marker.
        Collections.sort(licenseItemVector, new LicenseItemComparator());
        StringBuffer stringbuffer = new StringBuffer();
        LicenseItem licenseitem;
        for(int i = 0; i < licenseItemVector.size(); i++)
        {
            licenseitem = (LicenseItem)licenseItemVector.elementAt(i);
            stringbuffer.append(licenseitem.getValue() + ":");
        }

        stringbuffer.append("ACMECORP");
        String signedData = stringbuffer.toString();

        X509Certificate[] _x509cert = loadCertificates(certificate);
        X509Certificate x509ca = _x509cert[0];
        X509Certificate x509sw = _x509cert[1];
        X509Certificate x509c = _x509cert[2];

        //		Root CA에서 자기자신을 서명하는 서명함수로 Root CA 서명을 확인하는 로직.
        x509ca.verify(x509ca.getPublicKey());
        // X509Certificate.verify throws on a bad signature, so a broken chain surfaces as an
        // exception rather than a false return.
        x509sw.verify(x509ca.getPublicKey());
        x509c.verify(x509sw.getPublicKey());
        
        // The second signature covers the text, "<<<" and the first signature, so caSign binds to
        // sign.
        if (verifySignature(x509c.getPublicKey(), signedData, sign) &&
            verifySignature(x509sw.getPublicKey(), signedData+"<<<"+sign, caSign)) {

            byte[] rootsubjectkeyid = Base64Decoder.decode("uRhNSfdUeaVpbcNdFMcrzWV9BB0=");

            if (regionMatches(rootsubjectkeyid, 0, x509ca.getExtensionValue("2.5.29.14"), 4))
            {
                byte rootserial[] = Base64Decoder.decode("K6cCSw==");
                // The serial is compared as BigInteger two's-complement bytes.
                if (regionMatches(rootserial, 0, x509ca.getSerialNumber().toByteArray(), 0))
                {
                    return true;
                }

            }
            return false;
        }

        return false;
    }

    /**
     * Wraps a base64 certificate body in PEM header and footer lines. An unrecognised type changes
     * nothing.
     */
    public static void setCertificate(String type, String value)
    {
        String define_crt = "-----BEGIN CERTIFICATE-----";
        String define_crt_end = "-----END CERTIFICATE-----";

        if ("ROOT".equals(type))
        {
            rootCert = define_crt + "\n";
            rootCert += value + "\n";
            rootCert += define_crt_end + "\n";
        }
        else if ("CA".equals(type))
        {
            caCert = define_crt + "\n";
            caCert += value + "\n";
            caCert += define_crt_end + "\n";
        }
        else if ("ISSUER".equals(type))
        {
            issuerCert = define_crt + "\n";
            issuerCert += value + "\n";
            issuerCert += define_crt_end + "\n";
        }
    }

    /**
     * 인증서 로드 메소드
     */
    private static X509Certificate[] loadCertificates(String path)
    throws Exception
    {
        try {
        	if (AppenderLoader.useBouncyCastle) {
        		// Security.addProvider returns -1 and adds nothing if the provider is already
        		// installed, so repeated calls are harmless.
        		Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
        	}
        	
    		File file = null;          
    		String providerPath = null;
    		        
    		file = new File(path);
    		// The provider name is the first line of license.provider in the directory of the
    		// given path. If that file is missing, unreadable or empty, the default X.509 factory
    		// is used.
    		providerPath = file.getParent() + File.separator + "license.provider";
    		
    		file = new File(providerPath);

    		BufferedReader reader = null;
    		String provider = null;
    		if (file.exists()) 
    		{
    			try
    			{
    				reader = new BufferedReader(new FileReader(providerPath));
    				provider = reader.readLine();
    			}
    			catch(Exception e)
    			{
    				provider = null;
    			}
    			finally
    			{
    				if (reader != null) try{reader.close();}catch(IOException e){}
    			}
    		}
    		
    		CertificateFactory certificatefactory = null;
    		if (StringUtil2.isNullOrEmpty(provider ))
    			certificatefactory = CertificateFactory.getInstance("X.509");
    		else 
    			certificatefactory = CertificateFactory.getInstance("X.509", provider);
    		
            X509Certificate[] _x509cert = new X509Certificate[3];

            // Only the first certificate parsed from each PEM string is kept.
            _x509cert[0] = ((X509Certificate[])certificatefactory.generateCertificates(new ByteArrayInputStream(rootCert.getBytes())).toArray(new X509Certificate[0]))[0];

            _x509cert[1] = ((X509Certificate[])certificatefactory.generateCertificates(new ByteArrayInputStream(caCert.getBytes())).toArray(new X509Certificate[0]))[0];

            _x509cert[2] = ((X509Certificate[])certificatefactory.generateCertificates(new ByteArrayInputStream(issuerCert.getBytes())).toArray(new X509Certificate[0]))[0];

            return _x509cert;
        }
        catch(Exception e) {
            throw e;
        }
    }

    /**
     * 서명함수 체크
     */
    private static boolean verifySignature(PublicKey pubkey, String s, String sign)
    {
        try
        {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(pubkey);
            signature.update(s.getBytes("UTF-8"));
            return signature.verify(Base64Decoder.decode(sign));
        }
        catch(Exception e)
        {
            // Any exception is printed and yields false, unlike the chain checks in verify, which
            // throw.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 
     * 라이센스 파일 내용과 항목으로 해시를 계산한다.
     *
     */    
    public static String computeLicenseHash(String licenseFilePath, Vector items) throws NoSuchAlgorithmException, IOException
    {
    	ByteArrayOutputStream bos 	= null;
    	BufferedInputStream bis 	= null;
    	    	
    	try
    	{
	    	bos 	= new ByteArrayOutputStream();
	    	bis 	= new BufferedInputStream(new FileInputStream(licenseFilePath));
	    	
	    	int allreadyread = -1;
	    	byte[] buf = new byte[1024];
	    	while((allreadyread = bis.read(buf)) > 0)
	    	{
	    		bos.write(buf, 0, allreadyread);    		
	    	}
	    	    
	    	Collections.sort(items, new LicenseItemComparator());
	    	
            // Stays 1000 when SPECIAL-VERSION is absent or not an integer. Only the first matching
            // item is read.
            int specialVersion = 1000;
	    	for( int index = 0; index < items.size(); index++ )
	    	{
	    		LicenseItem licenseItem = (LicenseItem)items.elementAt(index);	    		
	    		if( licenseItem.getName().equalsIgnoreCase("SPECIAL-VERSION") )
	    		{
	    			try
	    			{
	    				specialVersion = Integer.parseInt(licenseItem.getValue());
	    			}
	    			catch(NumberFormatException nfe)
	    			{
	    				specialVersion = 1000;
	    			}
	    			break;
	    		}
	    	}

	    	StringBuffer stringbuffer = new StringBuffer();
	    	// In the 1000 mode only the four named items are included; any other value includes
	    	// every item except the four excluded names. Each contributes "NAME=value:". Example:
	    	// USE-SERVERBIND=Y and KEY=x in the 1000 mode add only "USE-SERVERBIND=Y:".
	    	if( specialVersion == 1000 )
	    	{
		    	for( int index = 0; index < items.size(); index++ )
		    	{
		    		LicenseItem licenseItem = (LicenseItem)items.elementAt(index);
		    		if( licenseItem.getName().equalsIgnoreCase("USE-WEBSERVICE") ||
		    				licenseItem.getName().equalsIgnoreCase("USE-CLEARQUEST") ||
		    				licenseItem.getName().equalsIgnoreCase("USE-SERVERBIND") ||
		    				licenseItem.getName().equalsIgnoreCase("FOR-ALLOW") )
		    		{
		    			stringbuffer.append(licenseItem.getName() + "=" + licenseItem.getValue() + ":");
		    		}
		    	}
	    	}
	    	else
	    	{
		    	for( int index = 0; index < items.size(); index++ )
		    	{
		    		LicenseItem licenseItem = (LicenseItem)items.elementAt(index);
		    		if( licenseItem.getName().equalsIgnoreCase("PRODUCT-VERSION") ||
		    				licenseItem.getName().equalsIgnoreCase("MODULEPATH") ||
		    				licenseItem.getName().equalsIgnoreCase("SPECIAL-VERSION") ||
		    				licenseItem.getName().equalsIgnoreCase("KEY") )
		    		{
		    			
		    		}
		    		else
		    			stringbuffer.append(licenseItem.getName() + "=" + licenseItem.getValue() + ":");
		    	}	    		
	    	}
	    	stringbuffer.append("ACMECORP");    	

	    	byte[] hashByte = stringbuffer.toString().getBytes("UTF-8");
	    	// The digest input is the raw file bytes followed by this UTF-8 text.
	    	bos.write(hashByte, 0, hashByte.length);
	    	bos.flush();
	    		    	
	    	return (new ShaDigester()).shaHex(bos.toByteArray());
    	}    	
    	catch (FileNotFoundException e)
    	{
    		// Rethrown as a plain IOException carrying the original message text.
    		throw new IOException(e.toString());
    	}
    	finally
    	{
    		if( bis != null )
    			try { bis.close(); } catch(IOException ie) { }
    		if( bos != null )
    			try { bos.close(); } catch(IOException ie) { }
    	}
    }

}
