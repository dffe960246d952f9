/*
 * Loads scheduler aliases from a properties file of alias.scheduler_ip and alias.scheduler_port
 * keys, and health check settings from a second file, then builds the SchedulerList used for
 * selection. The list and the settings are static, so each reload replaces them for every caller;
 * after a reload, getSchedulerList returns a new object, while earlier holders keep the old one.
 * addAlias, modifyAlias and removeAlias change the list first and then rewrite the scheduler file
 * from it. A missing file is replaced by empty properties, which gives an empty list or the
 * default settings.
 */
package oz.framework.scheduler;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.ServerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class SvgViewerManager {
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SVGViewerManager");

	private static SvgViewerManager instance = null;

	private String schedulerConfigPath = null;
	private String healthCheckConfigPath = null;

	private static boolean healthCheckActive = false;
	private static boolean healthCheckWeighted = false;
	private static int healthCheckInterval = 2;
	private static int healthCheckRetry = 3;
	private static int healthCheckTimeout = 1;

	private static SchedulerList schedulerList = null;
	private OZAttributeList attributes;

	public SvgViewerManager(String schedulerConfigPath0, String healthCheckConfigPath0) throws ServerException {
		schedulerConfigPath = schedulerConfigPath0;
		healthCheckConfigPath = healthCheckConfigPath0;
		reload();
		// Assigned after reload, so the instance is set only when loading succeeded.
		instance = this;
	}

	public void reload() throws ServerException {
		SortProperties configuration = null;
		SortProperties healCheckProperties = null;
		InputStream in = null;
		if (new File(schedulerConfigPath).exists()) {
			configuration = this.loadProperties(schedulerConfigPath);
		} else {
			LOG.debug("can't find " + schedulerConfigPath);
			configuration = this.loadDefaultProperties();
		}
		attributes = new OZAttributeList();
		Vector list = configuration.propertyNames();
		// Each property name and value is copied unchanged; splitting by alias happens in
		// rebuildSchedulers.
		for ( String element : (Vector<String>) list ) {
			String value = configuration.getProperty(element);
			attributes.put(element, value);
		}
		// Built before the health check file is read; the weighted flag is applied once it is read.
		this.rebuildSchedulers(attributes);

		if (new File(healthCheckConfigPath).exists()) {
			healCheckProperties = this.loadProperties(healthCheckConfigPath);
		} else {
			LOG.debug("can't find " + healthCheckConfigPath);
			healCheckProperties = this.loadFallbackProperties();
		}
		in = null;

		healthCheckActive = StringUtil2.isTrue(healCheckProperties.getProperty("healthcheck.active", "false"));
		healthCheckInterval = StringUtil2.parseIntOrDefault(healCheckProperties.getProperty("healthcheck.interval", "2"), 2);
		// Values of 1 or less become 1, and values above 60 also become 1, so 0 gives 1, 30 stays
		// 30 and 90 gives 1; retry and timeout below follow the same rule, with upper bounds of 10
		// and 60.
		healthCheckInterval = (healthCheckInterval > 1) ? healthCheckInterval : 1;
		healthCheckInterval = (healthCheckInterval > 60) ? 1 : healthCheckInterval;

		healthCheckRetry = StringUtil2.parseIntOrDefault(healCheckProperties.getProperty("healthcheck.retry", "3"), 3);
		healthCheckRetry = (healthCheckRetry > 1) ? healthCheckRetry : 1;
		healthCheckRetry = (healthCheckRetry > 10) ? 1 : healthCheckRetry;

		healthCheckTimeout = StringUtil2.parseIntOrDefault(healCheckProperties.getProperty("healthcheck.timeout", "1"), 1);
		healthCheckTimeout = (healthCheckTimeout > 1) ? healthCheckTimeout : 1;
		healthCheckTimeout = (healthCheckTimeout > 60) ? 1 : healthCheckTimeout;

		healthCheckWeighted = StringUtil2.isTrue(healCheckProperties.getProperty("healthcheck.weighted", "false"));
		// setWeighted rebuilds the list's snapshots only when the flag differs from the list's
		// current one.
		schedulerList.setWeighted(healthCheckWeighted);
	}

	private SortProperties loadProperties(String fileName) throws ServerException {
		FileInputStream in0 = null;
		try {
			SortProperties properties = new SortProperties();
			in0 = new FileInputStream(fileName);
			properties.load(in0);
			return properties;
		} catch (IOException e) {
			File current = new File(".");
			String msg = "oz currnet path: " + current.getAbsolutePath() + " [File Name : " + fileName + "] I/O Error. Fail to read this configuration file.";
			LOG.error(Helper.msg(27000010, msg), e);
			throw new ServerException(27000010, "SVGViewerManager", msg, e);
		} finally {
			try {
				if (in0 != null) in0.close();
			} catch (IOException e) {}
		}

	}

	private SortProperties loadDefaultProperties() throws ServerException {
		try {
			LOG.debug("loading default properties");
			SortProperties properties = new SortProperties();
			// Loads from an empty string, so no keys are read from input and the lookups in reload
			// fall back to their inline defaults.
			properties.load(new BufferedReader(new StringReader("")));
			return properties;
		} catch (IOException e) {
			throw new ServerException(27000010, "SVGViewerManager", "fail to read properties");
		}
	}

	private SortProperties loadFallbackProperties() throws ServerException {
		try {
			LOG.debug("loading default properties");
			SortProperties properties = new SortProperties();
			properties.load(new BufferedReader(new StringReader("")));
			return properties;
		} catch (IOException e) {
			throw new ServerException(27000010, "SVGViewerManager", "fail to read properties");
		}
	}

	public SchedulerList getSchedulerList() {
		return schedulerList;
	}

	public OZAttributeList[] getAttributes() {
		OZAttributeList[] list = null;
		// Locks the list itself, the same monitor its synchronized mutators use, so size and
		// getEntry stay consistent for the whole loop; the keys match those that rebuildSchedulers
		// and addScheduler read.
		synchronized ( schedulerList ) {
			list = new OZAttributeList[schedulerList.size()];
			for ( int i = 0; i < schedulerList.size(); i++ ) {
				SchedulerInfo info = schedulerList.getEntry(i);
				OZAttributeList attribute = new OZAttributeList(info.getAlias());
				attribute.put("scheduler_ip", info.getHost());
				attribute.put("scheduler_port", info.getPort() + "");
				list[i] = attribute;
			}
		}

		return list;

	}

	public void addAlias(String aliasName, OZAttributeList attribute) throws SchedulerException2 {
		// The in-memory list changes first; if saving fails, the change remains and the error
		// propagates.
		schedulerList.addScheduler(aliasName, attribute);
		saveProperties();
	}

	public void modifyAlias(String oldAlias, String newAlias, OZAttributeList attribute) throws SchedulerException2 {
		schedulerList.updateScheduler(oldAlias, newAlias, attribute);
		saveProperties();
	}

	public void removeAlias(String aliasName) throws SchedulerException2 {
		schedulerList.removeScheduler(aliasName);
		saveProperties();
	}

	public boolean isHealthCheckActive() {
		return healthCheckActive;
	}

	public int getHealthCheckInterval() {
		return healthCheckInterval;
	}

	public int getHealthCheckTimeout() {
		return healthCheckTimeout;
	}

	public int getHealthCheckRetry() {
		return healthCheckRetry;
	}

	private void saveProperties() throws SchedulerException2 {
		PrintWriter writer = null;
		try {
			LOG.info("Start save properties...");
			// The file is truncated and rewritten from the current list, so any other keys or
			// comments in it are lost; the health check file is never written.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(schedulerConfigPath, false)));
			writer.println("###");
			writer.println("###    Configuraion of Schedule Manager");
			writer.println("###    Last Modified : " + new Date());
			writer.println("###");
			String[] ids = null;
			synchronized ( schedulerList ) {
				for ( int i = 0; i < schedulerList.size(); i++ ) {
					SchedulerInfo info = schedulerList.getEntry(i);
					// Entries are written in list order, in the alias.key=value form that reload
					// reads back.
					writer.println(info.getAlias() + "." + "scheduler_ip" + "=" + info.getHost());
					writer.println(info.getAlias() + "." + "scheduler_port" + "=" + info.getPort());
					writer.println();
				}
			}

			writer.println("###    End.");
			writer.flush();
			// PrintWriter does not throw on I/O errors, so checkError after flush is the only
			// failure signal.
			if (writer.checkError()) {
				throw new IOException("Fail to write " + schedulerConfigPath);
			}
			LOG.info("End save properties.");
		} catch (Exception e) {
			// Every failure, including a write error, is reported with code 27000009.
			throw new SchedulerException2(27000009, "Fail to find schedulerforhtml5svgviewer configuration file. " + e.getMessage());
		} finally {
			if (writer != null) writer.close();
		}
	}

	private void rebuildSchedulers(OZAttributeList scheduerIds) {
		OZAttributeList[] scheduler = scheduerIds.split();
		// With no aliases, an empty list is built and weighting is left to the setWeighted call
		// later in reload.
		if (null == scheduler || 0 == scheduler.length) {
			schedulerList = new SchedulerList(new ArrayList());
			return;
		}

		// Scheduler List
		List entries = new ArrayList();
		int size = scheduler.length;
		String id = "";
		String host = "";
		String port = "";
		for ( int i = 0; i < size; i++ ) {
			id = scheduler[i].getNamespace();
			host = scheduler[i].getValue("scheduler_ip");
			port = scheduler[i].getValue("scheduler_port");
			// Aliases lacking a host or a port are skipped without error; 9521 is the fallback
			// passed for the port.
			if (StringUtil2.isNullOrEmpty(host) || StringUtil2.isNullOrEmpty(port)) {
				continue;
			}
			entries.add(new SchedulerEntry(host, StringUtil2.parseIntOrDefault(port, 9521), id));
		}

		schedulerList = new SchedulerList(entries);
		// At this point healthCheckWeighted still holds the value from the previous reload, which
		// is false on the first load.
		schedulerList.setWeighted(healthCheckWeighted);
	}

}
