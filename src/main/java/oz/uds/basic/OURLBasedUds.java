/*
 * Fetches a serialized Java object over a URL connection and hands it to the subclass's
 * getResultSet(Object) to build a result. getRawData builds the address from getURLString plus the
 * processed command, optionally URL-encodes its query, and opens the connection. It then writes
 * any request body, calls the putObject hook and reads one object from the response. The
 * getURLString, isPost and isUrlEncoding hooks default to an empty prefix, GET and no encoding.
 */
package oz.uds.basic;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.ResultSet;

public abstract class OURLBasedUds extends DefaultUserDataStore {
	public ResultSet getResultSet(String cmd)
		throws oz.uds.OZUserDataStoreException {
		if (log)
			log("############### getResultSet ##################");
		return getResultSet(getRawData(cmd));
	}

	protected abstract ResultSet getResultSet(Object robj)
		throws oz.uds.OZUserDataStoreException;

	public Object getRawData(String cmd) throws oz.uds.OZUserDataStoreException {
		URLConnection conn;
		cmd = processCommand(cmd);
		String tobj = null;
		java.lang.Object result = null;
		// For POST the address is cut at the first '?': "base?a=1&b=2" connects to "base" and
		// sends "a=1&b=2" as the body. With no '?', no body is written.
		if (isPost()) {
			int index;
			tobj = getURLString() + cmd;
			if (isUrlEncoding())
				tobj = URLEncode(tobj);
			index = tobj.indexOf("?");
			if (index < 0)
				conn = makeURLConnection(tobj, true, true);
			else {
				conn = makeURLConnection(tobj.substring(0, index), true, true);
				putData(conn, tobj.substring(index + 1));
			}
		} else {
			tobj = getURLString() + cmd;
			if (isUrlEncoding())
				tobj = URLEncode(tobj);
			conn = makeURLConnection(tobj, true, true);
		}

		// This hook does nothing by default. A subclass can write a request object here before the
		// response is read.
		putObject(conn);
		return getObject(conn);
	}

	/**
	 * Callers here pass true for both flags. Caching is turned off and the form content type is
	 * set, and any failure, including a malformed address, becomes an OZUserDataStoreException.
	 */
	protected URLConnection makeURLConnection(
		String addr,
		boolean doInput,
		boolean doOutput)
		throws oz.uds.OZUserDataStoreException {
		if (log) {
			log("========연결 시작=======");
			log(addr);
		}
		URLConnection conn = null;
		try {
			//1. URL로 부터  Connection 얻기
			URL location = new URL(addr);
			conn = location.openConnection();
			//2.데이터를 보낸다고 설정하는 부분.
			conn.setDoOutput(doOutput);
			//3. Input을 받는다고 설정하는 부분.
			conn.setDoInput(doInput);
			//4. 캐시를 설정하는 부분.
			conn.setUseCaches(false);
			//5. 연결타입을 설정하는 부분.
			conn.setRequestProperty(
				"Content-type",
				"application/x-www-form-urlencoded");
		} catch (java.net.MalformedURLException ue) {
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]URL Error : " + ue.getMessage());
		} catch (Exception ue) {
			throw new oz.uds.OZUserDataStoreException("[UDS]" + ue.getMessage());
		}
		if (conn == null) {
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]Can not make connection");
		}
		return conn;
	}

	protected void putData(URLConnection conn, String data)
		throws oz.uds.OZUserDataStoreException {
		if (log) {
			log("========스트림 보내기 시작=======");
			log(data);
		}
		DataOutputStream output = null;
		// Null or empty data writes nothing and leaves the output stream unopened.
		if (data == null || data.length() < 1)
			return;
		try {
			output =
				new DataOutputStream(
					new BufferedOutputStream(conn.getOutputStream()));
			// writeBytes keeps only the low eight bits of each char, which suits URL-encoded ASCII
			// text.
			output.writeBytes(data);
		} catch (IOException io) {
			io.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]URL Error : " + io.getMessage());
		} finally {
			// Closing flushes the buffer so the body is actually sent. Errors on close are
			// ignored.
			try {
				if (output != null)
					output.close();
				output = null;
			} catch (IOException ie) {
			}
		}
	}
	protected void putData(URLConnection conn, byte[] data, int off, int len)
	throws oz.uds.OZUserDataStoreException {
		if (log) {
			log("========스트림 보내기 시작=======");
			// The whole array is logged, but only len bytes starting at off are written.
			log(new String(data));
		}
		DataOutputStream output = null;
		try {
			output =
				new DataOutputStream(
					new BufferedOutputStream(conn.getOutputStream()));
			output.write(data,off,len);
		} catch (IOException io) {
			io.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]URL Error : " + io.getMessage());
		} finally {
			try {
				if (output != null)
					output.close();
				output = null;
			} catch (IOException ie) {
			}
		}
	}

	protected void putObject(URLConnection conn)
		throws oz.uds.OZUserDataStoreException {
	}

	/**
	 * Sends robj as one serialized object in the request body, for example from an overriding
	 * putObject(URLConnection).
	 */
	protected void putObject(URLConnection conn, Object robj)
		throws oz.uds.OZUserDataStoreException {
		if (log)
			log("========스트림 보내기 시작=======");
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(conn.getOutputStream());
			output.writeObject(robj);
		} catch (IOException io) {
			io.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]URL Error : " + io.getMessage());
		} finally {
			try {
				if (output != null)
					output.close();
				output = null;
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * Reading the input stream sends the request and waits for the response, and the first
	 * serialized object in it is returned. I/O and unknown-class failures print their stack trace
	 * to ps and become an OZUserDataStoreException.
	 */
	protected Object getObject(URLConnection conn)
		throws oz.uds.OZUserDataStoreException {
		if (log)
			log("========스트림 받기 시작=======");
		Object result = null;
		ObjectInputStream ois = null;
		try {
			//8. 데이터를 읽기위한 준비.
			ois = new ObjectInputStream(conn.getInputStream());
			result = ois.readObject();
		} catch (IOException io) {
			io.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]URL Error : " + io.getMessage());
		} catch (ClassNotFoundException cl) {
			cl.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]ClassNotFound : " + cl.getMessage());
		} finally {
			try {
				if (ois != null)
					ois.close();
				ois = null;
			} catch (IOException irr) {
			}
			//무시한다.
		}
		return result;
	}

	protected String getURLString() {
		return "";
	}
	protected boolean isPost() {
		return false;
	}

	protected boolean isUrlEncoding() {
		return false;
	}

	/**
	 * Keeps the part up to the first '?' as it is and encodes the name and value of each pair
	 * after it. The one-argument URLEncoder.encode uses the platform default charset, so "base?a
	 * b=1&c=x y" becomes "base?a+b=1&c=x+y". An address without '?' is returned unchanged, and a
	 * pair that does not split into exactly a name and a value is left out.
	 */
	protected String URLEncode(String src) {
		if (log) {
			log("======== URL Encoding =======");
			log("before : " + src);
		}
		String no_equt = "";
		int index = src.indexOf("?");
		if (index >= 0) {
			no_equt = src.substring(0, index + 1);
			src = src.substring(index + 1);
		} else
			return src;

		String temp[] = oz.uds.basic.UDSStringToken.split("&", src, false);
		if (temp.length == 0)
			return src;
		String value = "";
		String[] temp_2 = oz.uds.basic.UDSStringToken.split("=", temp[0], false);
		if (temp_2.length == 2)
			value =
				value
					+ URLEncoder.encode(temp_2[0])
					+ "="
					+ URLEncoder.encode(temp_2[1]);
		for (int i = 1; i < temp.length; i++) {
			temp_2 = oz.uds.basic.UDSStringToken.split("=", temp[i], false);
			if (temp_2.length == 2)
				value =
					value
						+ "&"
						+ URLEncoder.encode(temp_2[0])
						+ "="
						+ URLEncoder.encode(temp_2[1]);
		}
		if (log)
			log("after : " + no_equt + value);
		return no_equt + value;
	}

}
