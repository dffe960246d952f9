/*
 * Stores one stream as a single-entry zip archive, either in a file or in memory. Reverses that by
 * reading the first entry back into memory. The compress methods always close the input stream
 * they are given, and decompressStream does so on success. Every failure surfaces as
 * OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oz.framework.repositoryex.OZRepositoryException;
import oz.util.StreamUtil;

public class ZipHelper {

	/**
	 * Both branches replace any existing file, since FileOutputStream without append truncates.
	 * The input stream is closed and the timestamp applied in the finally block even after a
	 * failure.
	 */
	public static void compressToFile(InputStream is, String filePath, String name, boolean create, long lastModified)
			throws OZRepositoryException {
		File f = new File(filePath);
		ZipOutputStream out = null;

		// Creates the parent directory when filePath has one.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();

		try {
			if (create) {
				if (f.exists())
					f.delete();
				out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f.getAbsolutePath(), false)));
			} else {
				out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			}

			// Every archive holds one entry under this fixed name; the decompress methods read the
			// first entry without checking its name.
			ZipEntry ze = new ZipEntry("noname.zip");
			ze.setMethod(ZipEntry.DEFLATED);

			out.putNextEntry(ze);
			byte[] b = new byte[1024];
			int count = 0;
			// read returns -1 only at end of stream, so a zero-byte read just loops again.
			while ((count = is.read(b)) >= 0) {
				out.write(b, 0, count);
			}
			out.closeEntry();
			out.close();
		} catch (FileNotFoundException e) {
			throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
		} catch (IOException e) {
			throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}

				is.close();

				// Set after the stream is closed, so the final writes cannot overwrite the
				// timestamp.
				if (f.exists()) {
					f.setLastModified(lastModified);
				}

			} catch (IOException e) {

			}
		}
	}

	/**
	 * The whole compressed archive is built in memory and returned as a ByteArrayInputStream.
	 */
	public static InputStream compressToStream(InputStream is, String name) throws OZRepositoryException {
		ZipOutputStream out = null;
		ByteArrayOutputStream bops = new ByteArrayOutputStream();

		try {
			out = new ZipOutputStream(new BufferedOutputStream(bops));

			ZipEntry ze = new ZipEntry("noname.zip");
			ze.setMethod(ZipEntry.DEFLATED);

			out.putNextEntry(ze);
			byte[] b = new byte[1024];
			int count = 0;
			while ((count = is.read(b)) >= 0) {
				out.write(b, 0, count);
			}
			out.closeEntry();
		} catch (FileNotFoundException e) {
			throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
		} catch (IOException e) {
			throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.flush();
					// Closing before toByteArray writes the zip central directory; without it the
					// bytes would not form a complete archive.
					out.close();
				}

				is.close();

			} catch (IOException e) {

			}
		}

		return new ByteArrayInputStream(bops.toByteArray());
	}

	/**
	 * Only the first entry is read; if there is none, getNextEntry returns null and the result is
	 * empty. The whole content is buffered in memory.
	 */
	public static InputStream decompressStream(InputStream is) throws OZRepositoryException {
		try {
			ZipInputStream zis = new ZipInputStream(is);
			zis.getNextEntry();

			ByteArrayOutputStream bops = new ByteArrayOutputStream();
			StreamUtil.copyStream(zis, bops);
			zis.closeEntry();
			zis.close();
			bops.flush();
			bops.close();

			is.close();
			return new ByteArrayInputStream(bops.toByteArray());
		} catch (Exception e) {
			throw new OZRepositoryException("Error occurred during decompressing item; " + e.getMessage());
		}
	}

	/**
	 * virtualPath is opened as a local file; closing zis also closes that FileInputStream.
	 */
	public static InputStream decompressFile(String virtualPath) throws OZRepositoryException {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(virtualPath));
			zis.getNextEntry();

			ByteArrayOutputStream bops = new ByteArrayOutputStream();
			StreamUtil.copyStream(zis, bops);
			zis.closeEntry();
			zis.close();
			bops.flush();
			bops.close();

			return new ByteArrayInputStream(bops.toByteArray());
		} catch (Exception e) {
			throw new OZRepositoryException("Error occurred during decompressing item; " + e.getMessage());
		}
	}
}
