/*
 * Reads and writes a small binary header placed in front of OZ files, and unwraps the payload
 * behind it. A header holds a three-character type, four version bytes, a two-byte little-endian
 * description length, a reserved byte and the description. FetchHeader buffers the whole input,
 * parses the header and returns a stream over the payload. It decrypts and gunzips the payload
 * when the description starts with '@', and splits "ozR" containers into their nested sections.
 * The decryption password comes from GetUserPass, which matches the description against the hex
 * keys in s_PasswordMap.
 */
package com.ralreto.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.io.DecryptingInputStream;
import oz.util.StreamUtil;

public class OZCommonFileHeader {

    /**
     * Shared by every instance and filled from outside this class. Only the keys are used here,
     * each a hex string of even length; an odd length makes the last substring in the decoding
     * loops run past the end and throw.
     */
    public static Hashtable s_PasswordMap = new Hashtable();

    /**
     * Holds the type read by the last ParseHeader, kept separate from m_fileType, which is the
     * type the caller expects.
     */
    private String header;

    public OZCommonFileHeader() {
        this("");
    }

    public OZCommonFileHeader(String sFileType) {
        m_fileType = sFileType;
        version = new VERSION_INFO();
    }

    /**
     * Returns false and writes nothing when out is null or the type is not exactly three
     * characters, matching the three type bytes that ParseHeader always reads.
     */
    public boolean WriteHeader(OutputStream out) throws Exception {
        if (out == null) {
            return false;
        }

        if (m_fileType != null && m_fileType.length() == 3) {
            OZDataOutputStream dataOut = new OZDataOutputStream(out);

            dataOut.write(m_fileType.getBytes());
            dataOut.writeByte(version.v1);
            dataOut.writeByte(version.v2);
            dataOut.writeByte(version.v3);
            dataOut.writeByte(version.v4);

            int nDescLen = 0;
            if (m_pDescBytes != null) {
                nDescLen = m_pDescBytes.length;
            }

            // The length goes out low byte first, then a reserved 0; for example, 300 bytes gives
            // 0x2C, 0x01, 0x00. Longer lengths keep only their low 16 bits.
            if (nDescLen > 0) {
                dataOut.writeByte((byte) (nDescLen & 0x00FF));
                dataOut.writeByte((byte) ((nDescLen >> 8) & 0x00FF));
                dataOut.writeByte((byte) 0x00);
                dataOut.write(m_pDescBytes);
            } else {
                // Writes three zero bytes, the same bytes as a length of 0 followed by the
                // reserved byte.
                dataOut.writeShort((short) 0);
                dataOut.write((byte) 0);
            }

            dataOut.flush();

            return true;
        }

        return false;
    }

    public String ParseHeader(InputStream in) throws IOException {
        return ParseHeader(in, null);
    }

    /**
     * Reads the fixed 10 bytes and then the description, storing the type in header and the
     * version and description on this object. pnHeaderSize[0] receives the total size, for example
     * 12 for a 2-byte description. A null stream yields "" and a size of 0. m_pDescBytes is
     * replaced only when a description is present, so a length of 0 leaves the earlier value in
     * place.
     */
    public String ParseHeader(InputStream in, int[] pnHeaderSize) throws IOException {
        if (in == null) {
            if (pnHeaderSize != null && pnHeaderSize.length > 0) {
                pnHeaderSize[0] = 0;
            }
            return "";
        }

        OZDataInputStream dataIn = new OZDataInputStream(in);
        char[] buf = new char[3];
        for (int i = 0; i < 3; i++)
            buf[i] = (char) dataIn.readByte();

        String sHeaderType = new String(buf);
        this.header = sHeaderType;

        version.v1 = dataIn.readByte();
        version.v2 = dataIn.readByte();
        version.v3 = dataIn.readByte();
        version.v4 = dataIn.readByte();

        // Combines the bytes low byte first, matching WriteHeader; the & 0xff keeps each byte
        // unsigned before it is shifted.
        short nDescLen = (short) ((dataIn.readByte() & 0xff) | ((dataIn.readByte() & 0xff) << 8));

        // reserved byte
        dataIn.readByte();

        if (nDescLen > 0) {
            byte[] buffer = new byte[nDescLen];
            dataIn.read(buffer);
            SetDescription(buffer);
        }

        if (pnHeaderSize != null && pnHeaderSize.length > 0) {
            pnHeaderSize[0] = 10 + nDescLen;
        }

        return sHeaderType;
    }

    public InputStream FetchHeader(InputStream in) throws OZCPException, IOException {
        return FetchHeader(in, false);
    }

    /**
     * Copies the whole input into memory and closes it, so the caller's stream is used up and the
     * returned stream does not depend on it. For an "ozR" header the body is split into sections.
     * A header of another type than m_fileType (ignoring case) is accepted only as raw XML.
     * Otherwise the stream is returned after the header, decrypted when needed.
     */
    public InputStream FetchHeader(InputStream in, boolean bKeepHeader) throws OZCPException, IOException {
        // bKeepHeader: for an ozR file, rebuild the record with the inner ozr/odi/res headers stripped

        ByteArrayOutputStream bTemp = new ByteArrayOutputStream();
        InputStream inTemp = null;
        StreamUtil.copyStream(in, bTemp);
        byte[] pBuffer = bTemp.toByteArray();
        bTemp.close();
        in.close();

        inTemp = new ByteArrayInputStream(pBuffer);

        int[] nnOffset = new int[1];
        nnOffset[0] = 0;
        String sHeaderType = ParseHeader(inTemp, nnOffset);
        if (true == "ozR".equals(sHeaderType)) {
            int nHeaderOffset = nnOffset[0];
            // A description of at least two bytes that begins with 0x40, the '@' that
            // GetDescription(String) writes, marks the body as encrypted. The rest of inTemp is
            // decrypted and gunzipped into a new buffer, so offsets restart at 0.
            if (null != m_pDescBytes && m_pDescBytes.length > 1 && 0x40 == m_pDescBytes[0]) {
                String sUserPass = GetUserPass();
                // An empty result means GetUserPass found no '/' or no key in s_PasswordMap that
                // matches.
                if (sUserPass.length() == 0) {
                    throw new OZInvalidPasswordException(21001001, "Cannot find password for " + m_fileType);
                }
                InputStream decryptedInput = new GZIPInputStream(new DecryptingInputStream(inTemp, getBytesFromHexaString(sUserPass)));
                bTemp = new ByteArrayOutputStream();
                StreamUtil.copyStream(decryptedInput, bTemp);
                pBuffer = bTemp.toByteArray();
                bTemp.close();
                decryptedInput.close();
                nHeaderOffset = 0;
            }

            if (pBuffer.length - nHeaderOffset < 8) {
                throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
            }

            // Both ints are big-endian; for example, bytes 00 00 07 D1 give a mark of 2001. Marks
            // above 2000 select the layout in which the odi section carries its own 4-byte length
            // and may be followed by res bytes.
            int nMark = ((pBuffer[nHeaderOffset + 0] & 0xff) << 24
                    | (pBuffer[nHeaderOffset + 1] & 0xff) << 16 | (pBuffer[nHeaderOffset + 2] & 0xff) << 8
                    | (pBuffer[nHeaderOffset + 3] & 0xff));

            int nHeaderSize = ((pBuffer[nHeaderOffset + 4] & 0xff) << 24
                    | (pBuffer[nHeaderOffset + 5] & 0xff) << 16 | (pBuffer[nHeaderOffset + 6] & 0xff) << 8
                    | (pBuffer[nHeaderOffset + 7] & 0xff));
            nHeaderOffset += 8;

            // Rejects a section size that runs past the buffer before any copy uses it.
            if (nHeaderSize < 0 || nHeaderSize > (pBuffer.length - nHeaderOffset)) {
                throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
            }

            if (bKeepHeader) {
                // Records on this object that a container was unwrapped, so GetFileType reports
                // ozR afterwards.
                m_fileType = "ozR";
                byte[] pHBuffer = new byte[nHeaderSize];
                System.arraycopy(pBuffer, nHeaderOffset, pHBuffer, 0, nHeaderSize);
                // Each section carries its own header, which a nested instance expecting that
                // section's type strips, decrypting the section if it is marked.
                InputStream in1 = new OZCommonFileHeader("OZR").FetchHeader(new ByteArrayInputStream(pHBuffer));
                ByteArrayOutputStream bOut1 = new ByteArrayOutputStream();
                StreamUtil.copyStream(in1, bOut1);
                byte[] pOZRBuffer = bOut1.toByteArray();
                bOut1.close();
                in1.close();
                byte[] pODIBuffer = null;
                byte[] pRESBuffer = null;
                if (nMark > 2000) { // sized odi section followed by an optional res section
                    int nSize = nHeaderOffset + nHeaderSize;
                    // The 4-byte odi length must fit in what remains after the ozr section.
                    if (pBuffer.length - nSize < 4) {
                        throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
                    }
                    int nODISize = ((pBuffer[nSize + 0] & 0xff) << 24
                            | (pBuffer[nSize + 1] & 0xff) << 16 | (pBuffer[nSize + 2] & 0xff) << 8
                            | (pBuffer[nSize + 3] & 0xff));
                    nSize += 4;
                    // A zero or negative odi length leaves pODIBuffer null, which the rebuild
                    // writes back as a length of 0.
                    if (nODISize > 0) {
                        if (nODISize > pBuffer.length - nSize) {
                            throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
                        }
                        pHBuffer = new byte[nODISize];
                        System.arraycopy(pBuffer, nSize, pHBuffer, 0, nODISize);
                        in1 = new OZCommonFileHeader("odi").FetchHeader(new ByteArrayInputStream(pHBuffer));
                        bOut1 = new ByteArrayOutputStream();
                        StreamUtil.copyStream(in1, bOut1);
                        pODIBuffer = bOut1.toByteArray();
                        bOut1.close();
                        in1.close();
                        nSize += nODISize;
                    }
                    // Any bytes left after the odi section form the res section; if none are left,
                    // pRESBuffer stays null.
                    if (pBuffer.length > nSize) {
                        pHBuffer = new byte[pBuffer.length - nSize];
                        System.arraycopy(pBuffer, nSize, pHBuffer, 0, pBuffer.length - nSize);
                        in1 = new OZCommonFileHeader("res").FetchHeader(new ByteArrayInputStream(pHBuffer));
                        bOut1 = new ByteArrayOutputStream();
                        StreamUtil.copyStream(in1, bOut1);
                        pRESBuffer = bOut1.toByteArray();
                        bOut1.close();
                        in1.close();
                    }
                } else {
                    // the rest of the buffer is the odi section
                    pHBuffer = new byte[pBuffer.length - nHeaderOffset - nHeaderSize];
                    System.arraycopy(pBuffer, nHeaderOffset + nHeaderSize, pHBuffer, 0, pBuffer.length - nHeaderOffset - nHeaderSize);
                    in1 = new OZCommonFileHeader("odi").FetchHeader(new ByteArrayInputStream(pHBuffer));
                    bOut1 = new ByteArrayOutputStream();
                    StreamUtil.copyStream(in1, bOut1);
                    pODIBuffer = bOut1.toByteArray();
                    bOut1.close();
                    in1.close();
                }
                // The rebuilt layout is the mark, the ozr length and the ozr payload. For marks
                // above 2000 it is followed by the odi length (0 when absent), the odi payload and
                // the res payload; otherwise only by the odi payload. The lengths now describe the
                // unwrapped payloads, not the original sections.
                bOut1 = new ByteArrayOutputStream();
                DataOutputStream oOut = new DataOutputStream(bOut1);
                oOut.writeInt(nMark);
                oOut.writeInt(pOZRBuffer.length);
                oOut.write(pOZRBuffer);
                if (nMark > 2000) {
                    if (pODIBuffer != null) {
                        oOut.writeInt(pODIBuffer.length);
                        oOut.write(pODIBuffer);
                    } else {
                        oOut.writeInt(0);
                    }
                    if (pRESBuffer != null) {
                        oOut.write(pRESBuffer);
                    }
                } else {
                    if (pODIBuffer != null) {
                        oOut.write(pODIBuffer);
                    }
                }
                oOut.flush();
                pBuffer = bOut1.toByteArray();
                oOut.close();
                return new ByteArrayInputStream(pBuffer);
            } else {
                // Without bKeepHeader only one section comes back: the odi section when m_fileType
                // is odi, the ozr section when it is ozr. Any other expected type fails.
                if (true == m_fileType.equalsIgnoreCase("odi")) {
                    int nSize = nHeaderOffset + nHeaderSize;
                    // When the mark is at most 2000, everything after the ozr section is odi; the
                    // size check above keeps this value from going negative.
                    int nODISize = pBuffer.length - nSize;
                    if (nMark > 2000) { // sized odi section followed by an optional res section
                        if (nODISize < 4) {
                            throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
                        }
                        nODISize = ((pBuffer[nSize + 0] & 0xff) << 24
                                | (pBuffer[nSize + 1] & 0xff) << 16 | (pBuffer[nSize + 2] & 0xff) << 8
                                | (pBuffer[nSize + 3] & 0xff));
                        nSize += 4;
                        if (nODISize < 0 || nODISize > pBuffer.length - nSize) {
                            throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
                        }
                    }
                    byte[] pHBuffer = new byte[nODISize];
                    System.arraycopy(pBuffer, nSize, pHBuffer, 0, nODISize);
                    return new OZCommonFileHeader(m_fileType).FetchHeader(new ByteArrayInputStream(pHBuffer));
                } else if (true == m_fileType.equalsIgnoreCase("ozr")) {
                    byte[] pHBuffer = new byte[nHeaderSize];
                    System.arraycopy(pBuffer, nHeaderOffset, pHBuffer, 0, nHeaderSize);
                    return new OZCommonFileHeader(m_fileType).FetchHeader(new ByteArrayInputStream(pHBuffer));
                } else {
                    throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
                }
            }
        } else if (false == m_fileType.equalsIgnoreCase(sHeaderType)) {
            // An XML document with no OZ header is passed through whole, from byte 0. The check
            // needs more than five bytes, so a buffer holding only "<?xml" fails.
            if (pBuffer.length > 5 && pBuffer[0] == '<' && pBuffer[1] == '?' && pBuffer[2] == 'x' && pBuffer[3] == 'm' && pBuffer[4] == 'l') {
                return new ByteArrayInputStream(pBuffer);
            } else {
                throw new OZCPException("Error occurred during fetching file header; " + m_fileType);
            }
        }
        // For a plain header of the expected type, the same '@' marker decides whether the payload
        // after the header is decrypted and gunzipped as it is read.
        if (null != m_pDescBytes && m_pDescBytes.length > 1 && 0x40 == m_pDescBytes[0]) {
            String sUserPass = GetUserPass();
            if (sUserPass.length() == 0) {
                throw new OZInvalidPasswordException(21001001, "Cannot find password for " + m_fileType);
            }
            inTemp = new GZIPInputStream(new DecryptingInputStream(inTemp, getBytesFromHexaString(sUserPass)));
        }

        return inTemp;
    }

    public void SetFileType(String sFileType) {
        m_fileType = sFileType;
    }

    public String GetFileType() {
        return m_fileType;
    }

    public String GetHeader() {
        return header;
    }

    protected String m_fileType;

    /**
     * Copies the four bytes into the existing version object, so later changes to pVersion do not
     * reach this header; null is ignored.
     */
    public void SetVersion(VERSION_INFO pVersion) {
        if (pVersion != null) {
            version.v1 = pVersion.v1;
            version.v2 = pVersion.v2;
            version.v3 = pVersion.v3;
            version.v4 = pVersion.v4;
        }
    }

    public VERSION_INFO GetVersion() {
        return version;
    }

    /**
     * Created by the constructor and updated in place by ParseHeader and SetVersion, so the object
     * GetVersion returns changes with later parses.
     */
    protected VERSION_INFO version;

    /**
     * The cast keeps only the low 16 bits, the same bits WriteHeader emits.
     */
    public short GetDescLen() {
        if (m_pDescBytes == null) {
            return 0;
        } else {
            return (short) m_pDescBytes.length;
        }
    }

    public boolean SetDescription(byte[] pDesc) {
        m_pDescBytes = pDesc;

        return true;
    }

    public boolean SetDescriptionText(String sDesc) {

        return SetDescriptionText(sDesc, "UTF8");
    }

    /**
     * Null text returns false. An encoding name the platform rejects prints the stack trace and
     * returns false.
     */
    public boolean SetDescriptionText(String sDesc, String sEncName) {
        if (sDesc == null) {
            return false;
        }

        try {
            return SetDescription(sDesc.getBytes(sEncName));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] GetDescription() {
        return m_pDescBytes;
    }

    public String GetDescriptionText() {
        return GetDescriptionText("UTF8");
    }

    public String GetDescriptionText(String sEncName) {
        if (m_pDescBytes == null) {
            return null;
        } else {
            try {
                return new String(m_pDescBytes, sEncName);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Consumes the header bytes from inStream and updates this object's version and description as
     * ParseHeader does. A header without a description leaves any earlier description in place for
     * the check.
     */
    public boolean IsEncrypted(InputStream inStream) throws IOException {
        boolean bEncrypted = false;

        ParseHeader(inStream);

        byte[] pDesc = GetDescription();
        if (pDesc != null && pDesc[0] == 0x40) {
            bEncrypted = true;
        }

        return bEncrypted;
    }

    /**
     * Compares exactly and case-sensitively, unlike FetchHeader, which ignores case.
     */
    public boolean IsHeaderOf(String sHeaderType) {
        if (m_fileType == null) {
            return false;
        }

        return m_fileType.equals(sHeaderType);
    }

    protected byte[] m_pDescBytes;

    /**
     * Expects a description shaped "@" + user ID + "/" + encrypted password, as
     * GetDescription(String) builds it. Each key in s_PasswordMap is decoded from hex and used to
     * encrypt the fixed title, and the first key whose result equals the user ID decrypts the
     * password. Returns "" when the marker or the '/' is missing, or when no key matches.
     */
    public String GetUserPass() {
        if (false == (GetDescription() != null && GetDescription()[0] == 0x40)) {
            return "";
        }
        String sDesc = new String(GetDescription());
        int nPos = 0;
        if ((nPos = sDesc.indexOf('/')) < 1) {
            return "";
        }

        String sTitle1 = "user_oz_license";

        String sUserID = sDesc.substring(1, nPos);
        String sUserPass = sDesc.substring(nPos + 1);

        boolean bMatched = false;
        String sResult = "";
        Iterator elements = s_PasswordMap.keySet().iterator();
        byte[] pDecKey = null;
        String sKey = null;
        while (elements.hasNext()) {
            sKey = elements.next().toString();
            int nLen = sKey.length();
            pDecKey = new byte[nLen / 2];
            for (int i = 0; i < nLen; i += 2) {
                pDecKey[i / 2] = Short.decode("0x" + sKey.substring(i, i + 2)).byteValue();
            }
            if (oz.framework.cp.io.EncryptingOutputStream.encryptToHex(pDecKey, sTitle1).equals(sUserID)) {
                bMatched = true;
                break;
            }
        }
        if (bMatched) {
            sResult = oz.framework.cp.io.DecryptingInputStream.decryptHex(pDecKey, sUserPass);
        }

        return sResult;
    }

    /**
     * Returns null when no key is registered. Otherwise it picks length random lowercase letters
     * with SecureRandom and returns their bytes as hex, so a length of 8 gives 16 hex characters.
     * A length of 0 yields null, because byteArrayToHex returns null for an empty array.
     */
    public String GetUserPassKey(int length) {
        if (s_PasswordMap.size() == 0) {
            return null;
        }
        StringBuffer sf = new StringBuffer();
        Random random = new SecureRandom();
        String sCharSet = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z";
        String[] arr = oz.util.StringUtil2.tokenize(sCharSet, ",");
        for (int i = 0; i < length; i++) {
            sf.append(arr[random.nextInt(arr.length)]);
        }
        return byteArrayToHex(sf.toString().getBytes());
    }

    /**
     * Writes two lowercase hex digits per byte: prefixing "0" and keeping the last two characters
     * pads small values, so 10 gives "0a" and -1 gives "0ff", which becomes "ff". Null or empty
     * input gives null.
     */
    public static String byteArrayToHex(byte[] bytes) {
        String stmp = null;
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            stmp = "0" + Integer.toHexString(0xFF & bytes[i]);
            sb.append(stmp.substring(stmp.length() - 2));
        }
        return sb.toString();
    }


    /**
     * Builds the description format that GetUserPass parses: "@", the fixed title encrypted with
     * the first key the map's iterator yields, "/", then sLicenseDescText encrypted with that same
     * key. With several keys registered, which one is used follows the Hashtable's iteration
     * order.
     */
    public String GetDescription(String sLicenseDescText) {
        Iterator elements = s_PasswordMap.keySet().iterator();
        boolean bMatched = false;
        StringBuffer description = new StringBuffer();
        description.append("@");
        String sResult = "";
        byte[] pDecKey = null;
        if (elements.hasNext()) {
            String sKey = elements.next().toString();
            int nLen = sKey.length();
            pDecKey = new byte[nLen / 2];
            for (int i = 0; i < nLen; i += 2) {
                pDecKey[i / 2] = Short.decode("0x" + sKey.substring(i, i + 2)).byteValue();
            }
            description.append(oz.framework.cp.io.EncryptingOutputStream.encryptToHex(pDecKey, "user_oz_license"));
        }
        description.append("/");
        description.append(oz.framework.cp.io.EncryptingOutputStream.encryptToHex(pDecKey, sLicenseDescText));
        return description.toString();
    }

    /**
     * Decodes each pair of hex digits into one byte, so "0aff" gives {10, -1}. The string must
     * have an even length, because an odd one makes the last substring run past the end.
     */
    public static byte[] getBytesFromHexaString(String hex) {
        int nLen = hex.length();
        byte[] pDecKey = new byte[nLen / 2];
        for (int i = 0; i < nLen; i += 2) {
            pDecKey[i / 2] = Short.decode("0x" + hex.substring(i, i + 2)).byteValue();
        }

        return pDecKey;
    }
}
