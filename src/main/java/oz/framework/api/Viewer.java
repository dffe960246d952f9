/*
 * Client that fetches report resources from the framework server: data modules, form definitions
 * as bytes or streams, and user parameters with their default values. Each call goes through the
 * one OZFrameworkAPI the constructor creates from a host and port or a context URL with login
 * credentials. The exception is the InputStream overload of getDataModule, which calls a static
 * method and does not use the api field.
 */
package oz.framework.api;

import java.io.InputStream;

import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.dm.hc.HCDataModule;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkAPI;

public class Viewer {

	OZFrameworkAPI api = null;

	public Viewer(String host, int port, String loginUserId, String loginPassword, boolean isSSL) throws OZCPException {
		this.api = new OZFrameworkAPI(host, port, loginUserId, loginPassword, isSSL);
	}

	public Viewer(String host, int port, String loginUserId, String loginPassword) throws OZCPException {
		this(host, port, loginUserId, loginPassword, false);
	}

	public Viewer(String host, int port, String loginUserId, String loginPassword, boolean isSSL, boolean notUseMasking)
			throws OZCPException {
		this.api = new OZFrameworkAPI(host, port, loginUserId, loginPassword, isSSL, notUseMasking);
	}

	public Viewer(String contextURL, String loginUserId, String loginPassword, boolean isSSL) throws OZCPException {
		this.api = new OZFrameworkAPI(contextURL, loginUserId, loginPassword, isSSL);
	}

	/**
	 * Builds the API directly with isSSL false instead of delegating to the four-argument
	 * constructor, so the two paths have to be changed together.
	 */
	public Viewer(String contextURL, String loginUserId, String loginPassword) throws OZCPException {
		this.api = new OZFrameworkAPI(contextURL, loginUserId, loginPassword, false);
	}

	public Viewer(String contextURL, String loginUserId, String loginPassword, boolean isSSL, boolean notUseMasking)
			throws OZCPException {
		this.api = new OZFrameworkAPI(contextURL, loginUserId, loginPassword, isSSL, notUseMasking);
	}

	/**
	 * Passes the fixed values 1 and 17 after readonly. Every getDataModule overload that uses api
	 * passes the same pair, so keep them identical.
	 */
	public HCDataModule getDataModule(String folder, String name, Parameter[] args, boolean custom, boolean readonly)
			throws OZCPException {
		return this.api.getDataModule(folder, name, args, custom, readonly, 1, 17);
	}

	public HCDataModule getDataModule(String folder, String name, Parameter[] args, boolean custom, boolean readonly,
			boolean includeProps) throws OZCPException {
		return this.api.getDataModule(folder, name, args, custom, readonly, 1, 17, includeProps);
	}

	/**
	 * Besides 1 and 17, this overload also fixes 32 and false after maxRows.
	 */
	public HCDataModule getDataModule(String folder, String name, Parameter[] args, boolean custom, boolean readonly,
			String[] naming, MaxRowsOfSet[] maxRows) throws OZCPException {
		return this.api.getDataModule(folder, name, args, custom, readonly, 1, 17, naming, maxRows, 32, false);
	}

	/**
	 * Parses the stream through a static call, so it works the same whatever server this Viewer
	 * was built for.
	 */
	public HCDataModule getDataModule(InputStream fis) throws OZCPException {
		return OZFrameworkAPI.getDataModule(fis);
	}

	public HCDataModule getHCUSDM(String folder, String name) throws OZCPException {
		return this.api.getHCUSDM(folder, name);
	}

	public byte[] getByteArrayForm(String folder, String name) throws OZCPException {
		return this.api.getByteArrayForm(folder, name);
	}

	public InputStream getForm(String folder, String name, boolean system) throws OZCPException {
		return this.api.getForm(folder, name, system);
	}

	public Parameter[] getUserParametersWithDefaultValue(String name, int idx, String language) throws OZCPException {
		return this.api.getUserParametersWithDefaultValue(name, idx, language);
	}

}
