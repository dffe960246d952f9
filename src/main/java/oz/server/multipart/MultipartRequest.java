/*
 * Turns the body of a multipart HTTP request into a Base64 text response. handleMultipart checks
 * the Content-type header and requires a known content length, reads the boundary from the header,
 * and then walks the parts with MultipartStream. Parts whose headers lack a content type are
 * drained into a DiscardOutputStream. The first part that has one is buffered in memory,
 * Base64-encoded and written back as text/plain. isMultipart performs the same header test without
 * throwing.
 */
package oz.server.multipart;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.util.DiscardOutputStream;
import oz.version.OZSERVERFRAMEWORKVER;

public class MultipartRequest {
    private static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
            + ".server");

    public boolean isMultipart(HttpServletRequest request) {
        String ct = request.getHeader("Content-type");

        if (ct == null)
            return false;

        // The prefix test is case-sensitive, so a header beginning "Multipart/" is not treated as
        // multipart.
        if (ct.startsWith("multipart/"))
            return true;
        else
            return false;
    }

    public void handleMultipart(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if (null == request)
            throw new NullPointerException("request parameter");

        String ct = request.getHeader("Content-type");

        if (null == ct || !ct.startsWith("multipart/"))
            throw new Exception(
                    "The request doesn't contain a multipart/form-data or multipart/mixed stream, content type header is "
                            + ct);

        // The servlet API returns -1 when the body length is not known in advance, for example
        // with chunked transfer.
        if (request.getContentLength() == -1)
            throw new Exception("The request was rejected because it's size is unknown");

        try {
            // the boundary follows "boundary=" in the content type header
            int boundaryIndex = ct.indexOf("boundary=");

            if (boundaryIndex < 0)
                throw new Exception(
                        "The request was rejected because no multipart boundary was found");

            // The 9 skips "boundary="; the value ends at the next ';' and any surrounding
            // quotes are removed before it is used as the boundary bytes.
            String boundaryValue = ct.substring(boundaryIndex + 9);
            // Worked example: from the header multipart/form-data; boundary="abc"; x=1, the
            // substring is "abc"; x=1, cutting at ';' leaves "abc", and stripping the quotes
            // leaves abc.
            int paramEnd = boundaryValue.indexOf(';');
            if (paramEnd >= 0)
                boundaryValue = boundaryValue.substring(0, paramEnd);
            boundaryValue = boundaryValue.trim();
            if (boundaryValue.length() >= 2 && boundaryValue.startsWith("\"")
                    && boundaryValue.endsWith("\""))
                boundaryValue = boundaryValue.substring(1, boundaryValue.length() - 1);
            // getBytes without a charset uses the platform default encoding to form the boundary
            // bytes.
            byte[] boundary = boundaryValue.getBytes();
            ServletInputStream input = request.getInputStream();

            MultipartStream multi = new MultipartStream(input, boundary);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // A false result means no opening boundary was found in the body, so there is no part
            // to read.
            boolean nextPart = multi.findBoundary();

            if (nextPart == false)
                throw new Exception(
                        "The request was rejected because no multipart boundary was found");

            // only the first part with a content type is kept, earlier parts are discarded
            for (; nextPart; nextPart = multi.nextPart()) {
                String headers = multi.getHeaders();

                // The whole header block is searched case-insensitively as a substring, so any
                // header text containing "content-type" selects the part.
                if (headers.toLowerCase().indexOf("content-type") >= 0) {
                    // If no part matches, baos stays empty and the Base64 of an empty buffer is
                    // sent.
                    multi.writeContent(baos);

                    break;
                } else {
                    multi.writeContent(new DiscardOutputStream());
                }
            }

            // The selected part is held in memory twice, once as raw bytes and once in encoded
            // form.
            byte[] b = Base64.encode(baos.toByteArray()).getBytes();

            logger.debug("multipart original data size = " + baos.size()
                    + ", Base64 encode data size = " + b.length);

            response.setContentType("text/plain");
            // The content length is the encoded byte count, not the raw part size logged above.
            response.setContentLength(b.length);

            OutputStream sout = new BufferedOutputStream(response.getOutputStream());

            sout.write(b, 0, b.length);
            // The flush pushes out the buffered bytes; the servlet output stream itself is not
            // closed here.
            sout.flush();

            baos.close();
            logger.info("Success to multipart data sending.");
        } catch (IOException e) {
            // Only IOExceptions are wrapped here, and only their message is kept; exceptions such
            // as the missing-boundary one propagate unchanged.
            throw new Exception("Processing of multipart/form-data request failed. "
                    + e.getMessage());
        }
    }

}
