package oz.api;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * STAND-IN for the report engine (oz.api.OZReportAPI), which is outside code and is not rebuilt
 * here. The server's export, print and preview handlers load it by name. This plain stand-in lets
 * that code run: it does not lay out a report; it writes, in the requested export format, a short
 * document that lists the report and the settings it was asked to render with, under the result
 * key that the handlers read (export.path + file separator + export.filename). The scheduler's
 * runToScheduler methods do the same for each format of export.format and return the result
 * sections that the scheduler parses.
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

	/**
	 * Scheduler run: reads the viewer settings from the parameter file (UTF-8, items separated by
	 * sep), writes each requested export file and returns the result sections the scheduler reads.
	 */
	public String runToScheduler(String paramFile, String sep, Object log, String id) throws IOException {
		return runSettings(readSettings(new String(Files.readAllBytes(new File(paramFile).toPath()), "UTF-8"), sep), true, null);
	}

	/** Scheduler run with the settings given as text instead of a file. */
	public String runToSchedulerWithParam(String params, String sep, Object log, String id) throws IOException {
		return runSettings(readSettings(params, sep), true, null);
	}

	/**
	 * Scheduler run that keeps the export files in memory.
	 * @return export file path to file content (byte[])
	 */
	public Hashtable runToSchedulerByMemory(String paramFile, String sep, Object log, String id) throws IOException {
		Hashtable files = new Hashtable();
		runSettings(readSettings(new String(Files.readAllBytes(new File(paramFile).toPath()), "UTF-8"), sep), false, files);
		return files;
	}

	/** key = value items, split on sep; a leading byte-order mark is dropped. */
	private static Hashtable readSettings(String text, String sep) {
		if (text.length() > 0 && text.charAt(0) == '\ufeff')
			text = text.substring(1);
		Hashtable settings = new Hashtable();
		for (String item : text.split(java.util.regex.Pattern.quote(sep))) {
			int eq = item.indexOf('=');
			if (eq > 0)
				settings.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
		}
		return settings;
	}

	/**
	 * Writes (or, with a files table, keeps) one document per format of export.format, named by
	 * the format's &lt;type&gt;.path and &lt;type&gt;.filename settings, and returns an "oz printer"
	 * section (line 2 the status, 0 for success; 4 printer; 5 pages; 6 count; 7 job; 9 message) and
	 * an "oz export" section (line 4 the number of exported files).
	 */
	private String runSettings(Hashtable settings, boolean toDisk, Hashtable files) throws IOException {
		String formats = value(settings, "export.format", "");
		int count = 0;
		for (String format : formats.split("/")) {
			format = format.trim();
			if (format.length() == 0)
				continue;
			String type = format;
			String[][] types = { { "xls", "excel" }, { "doc", "word" }, { "txt", "text" }, { "tif", "tiff" }, { "hwp", "hml" } };
			for (int i = 0; i < types.length; i++)
				if (types[i][0].equalsIgnoreCase(format) && settings.get(type + ".filename") == null)
					type = types[i][1];
			Hashtable props = new Hashtable(settings);
			props.put("export.format", format);
			props.put("export.path", value(settings, type + ".path", ""));
			props.put("export.filename", value(settings, type + ".filename", "report." + format));
			props.put("connection.reportname", value(settings, "reportName", "(no report name)"));
			Hashtable result = render(props);
			for (Enumeration e = result.keys(); e.hasMoreElements();) {
				String path = (String) e.nextElement();
				byte[] content = (byte[]) result.get(path);
				if (toDisk) {
					File f = new File(path);
					if (f.getParentFile() != null)
						f.getParentFile().mkdirs();
					Files.write(f.toPath(), content);
				} else {
					files.put(path, content);
				}
				count++;
			}
		}
		String job = value(settings, "reportName", "report");
		return "<oz printer>\nstatus\n0\nprinter\n" + value(settings, "print.printername", "(none)") + "\n1\n1\n" + job
				+ "\nmessage\nOK\n</oz printer>\n<oz export>\nstatus\n0\ncount\n" + count + "\n</oz export>\n";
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
			String escaped = lines[i].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
			StringBuffer ascii = new StringBuffer();
			for (int c = 0; c < escaped.length(); c++)
				ascii.append(escaped.charAt(c) < 128 ? escaped.charAt(c) : '?');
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
		return pdf.toString().getBytes("ISO-8859-1");
	}
}
