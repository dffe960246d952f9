package oz.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * STAND-IN for the report engine (oz.api.OZReportAPI), which is outside code and is not rebuilt
 * here. The server's export, print and preview handlers load it by name. This plain stand-in lets
 * that code run: it does not lay out a report; it writes, in the requested export format, a short
 * document that lists the report and the settings it was asked to render with, under the result
 * key that the handlers read (export.path + file separator + export.filename).
 */
public class OZReportAPI {

	/**
	 * Export/print run of the servlet handlers.
	 * @return export file path to file content (byte[])
	 */
	public Hashtable runToServer(Object caller, Object request, Object response, Hashtable props, Object log) {
		return render(props);
	}

	/**
	 * Export run of the bare server's preview thread.
	 * @return export file path to file content (byte[])
	 */
	public Hashtable previewRunToServer(Hashtable props, Object log) {
		return render(props);
	}

	/** Returns a data URL that carries the given document. */
	public String MakeOZBinaryURL(byte[] document) {
		return "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(document);
	}

	private Hashtable render(Hashtable props) {
		String format = value(props, "export.format", "pdf").toLowerCase();
		String path = value(props, "export.path", "");
		while (path.endsWith("/") || path.endsWith("\\"))
			path = path.substring(0, path.length() - 1);
		String fileName = value(props, "export.filename", "report." + format);

		StringBuffer text = new StringBuffer();
		text.append("Report engine stand-in: ").append(value(props, "connection.reportname", "(no report name)")).append('\n');
		TreeMap sorted = new TreeMap();
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			sorted.put(String.valueOf(k), String.valueOf(props.get(k)));
		}
		for (Object k : sorted.keySet())
			text.append(k).append('=').append(sorted.get(k)).append('\n');

		Hashtable result = new Hashtable();
		result.put(path + File.separator + fileName, encode(format, text.toString()));
		return result;
	}

	private static String value(Hashtable props, String key, String def) {
		Object v = props == null ? null : props.get(key);
		return (v == null || "".equals(v.toString())) ? def : v.toString();
	}

	private static byte[] encode(String format, String text) {
		try {
			if ("pdf".equals(format))
				return pdf(text);
			if ("html".equals(format) || "htm".equals(format))
				return ("<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>").getBytes("UTF-8");
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A one-page PDF that shows the text lines. */
	private static byte[] pdf(String text) throws UnsupportedEncodingException {
		StringBuffer content = new StringBuffer("BT /F1 10 Tf 40 800 Td 12 TL\n");
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
			StringBuffer ascii = new StringBuffer();
			for (int c = 0; c < l.length(); c++)
				ascii.append(l.charAt(c) < 128 ? l.charAt(c) : '?');
			content.append('(').append(ascii).append(") Tj T*\n");
		}
		content.append("ET");
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
			"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuffer pdf = new StringBuffer("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++)
			pdf.append(String.format("%010d 00000 n \n", offsets[i]));
		pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		byte[] b = pdf.toString().getBytes("ISO-8859-1");
		out.write(b, 0, b.length);
		return out.toByteArray();
	}
}
