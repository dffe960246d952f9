/*
 * Streams pushed messages to each client over a long-lived HTTP POST response, keeping one table
 * per client address in a static map. Short POSTs with command 16, 18 or 20 add, remove or clear
 * service descriptions in that table and flag the connector whose request is running the loop. A
 * POST with command 21 makes itself that connector, builds its workers from the descriptions and
 * then blocks in runServiceLoop. Each pass of the loop polls the workers under
 * LockServices/FreeServices and writes a frame for each worker that has new data. updateService
 * turns the table's descriptions into workers and reuses any worker whose key matches.
 */
package com.ralreto.server.activepush;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

/**
 * ActivePush Connector For Servlet application server 실행환경
 */
public class OZActivePushConnector extends HttpServlet implements OZActivePushConsts, javax.servlet.SingleThreadModel {

	/**
	 * OZActivePush 사용여부
	 */
	static boolean enabled = false;

	/**
	 * 클라이언트 별로 생성된 OZActivePushConnector 개채의 Table
	 */
	static Hashtable connectorsByAddress = new Hashtable();

	/**
	 * 클라이언트 InetAddress
	 */
	private String remoteAddress;

	/**
	 * OZActivePushWorker 개채객체들의 Table
	 */
	private Vector workers = new Vector();

	/***
	 * OZActivePushWork join통한 Lock 유도
	 */
	private boolean servicesLocked = false;
	/**
	 * Hand-made mutex on this instance's monitor: a caller waits until the flag is clear, then
	 * sets it. Every LockServices needs a matching FreeServices, including on early returns, or
	 * later callers wait forever.
	 */
	public synchronized void LockServices() {
		while (servicesLocked) {
			try{
				wait();
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		servicesLocked = true;
	}

	/**
	 * Clears the flag and wakes one waiter, which rechecks the flag in its while loop before
	 * taking it.
	 */
	public synchronized void FreeServices() {
		servicesLocked = false;
		notify();
	}


	/**
	 * I/O Stream
	 */
	private OZDataInputStream inputStream = null;
	private OZDataOutputStream outputStream = null;

	private HttpSession httpSession = null;

	/**
	 * 한 클라이언트 단말에서 생성되어진 OZActivePushConnector 개체의 Table
	 */
	private Hashtable connectorTable = null;



	/**
	 * 주의 : 절대로 Thread사용하지 말것 생성자에서는 서블릿이 Load된다는 것만 알린다.
	 */
	public OZActivePushConnector() {
		System.out.println("create OZActivePushConnector");
	}

	/***
	 * 클라이언트로의 errlog 응답 메시지
	 */
	private void writeErrorResponse(OZDataOutputStream out, Exception e) {
		// Error frame: signal byte 0x30 followed by the full stack trace as one string. With a
		// null stream the trace is only printed on the server.
		if (out != null) {
			try {
				out.writeByte((byte) 0x30); // error signal
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				out.writeString(sw.getBuffer().toString());
				out.flush();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		e.printStackTrace();
	}

	/**
	 * Set to true from other requests' threads after they edit the service list; the service loop
	 * applies the change once per pass and then resets it.
	 */
	boolean stateChanged = false;

	public synchronized void setStateChange(boolean s) {
		stateChanged = s;
	}

	/**
	 * 서비스를 취득하고 그 아이템을 리스트 카피로부터 삭제한다.<br>
	 * @param key 리스트 카피된 것으로부터 빼 내고자 하는 서비스 키
	 */
	private OZActivePushWorker takeWorkerByKey(String key) {
		// Scans from the end and removes the match, so updateService does not destroy a reused
		// worker along with the old list. With duplicate keys the last match is taken, and a null
		// list yields null.
		if (workers == null)
			return null;
		for (int i = workers.size() - 1; i >= 0; i--) {
			OZActivePushWorker aWorker = (OZActivePushWorker) workers.elementAt(i);
			if (aWorker.acceptsServiceKey(key)) {
				workers.removeElementAt(i);
				return aWorker;
			}
		}
		return null;
	}

	/**
	 * connectorTable 에 등록된 OZActivePushWorker 목록에 따라 갱신한다.
	 */
	public void updateService() {
		// Holds the service lock for the whole rebuild so the loop never polls a half-built worker
		// list.
		LockServices();
		// 새로이 등록된 Worker목록 생성
		Vector allNewWorkers = (Vector) connectorTable.get("OZAPC_SERVICE");
		// A null list, as after command 20 cleared the table, leaves the current workers as they
		// are.
		if (allNewWorkers != null) {

			Vector newWorkers = new Vector();

			// Walking the descriptions from the end reverses them: [A, B, C] becomes [C, B, A],
			// and the loop's own reverse walk then polls them in registration order A, B, C.
			for (int i = allNewWorkers.size() - 1; i >= 0; i--) {
				Hashtable thisNew = (Hashtable) allNewWorkers.elementAt(i);

				// 서비스 정보 읽기
				String workerClass = (String) thisNew.get("ozapc_class_name");
				String workerKey = (String) thisNew.get("ozapc_service_key");

				OZActivePushWorker worker = takeWorkerByKey(workerKey);

				if (worker == null) {
					// 신규 Worker라면 생성한다.
					try {
						// Only a worker class is created; any other class is not even initialised.
						worker = Class.forName(workerClass, false, OZActivePushConnector.class.getClassLoader())
								.asSubclass(OZActivePushWorker.class).newInstance();
						worker.setServiceKey(workerKey);
					} catch (Exception e) {
						workers = null; // the service loop then closes the service
						FreeServices();
						writeErrorResponse(outputStream, e);
						connectorsByAddress.remove(remoteAddress);
						return;
					}
				}
				// Reused workers also get the latest description, so changed parameters take
				// effect without recreating the worker.
				worker.setServiceParam(thisNew);
				newWorkers.addElement(worker);
			}

			// 이전 Worker 목록 영속이 제거 후 새로 생성된 Worker 목록으로 대체
			if (workers != null) {
				for (int i = workers.size() - 1; i >= 0; i--) {
					( (OZActivePushWorker) workers.elementAt(i)).destroy();
				}
				workers.clear();
			}
			workers = newWorkers;
		}

		FreeServices();
	}

	private void runServiceLoop() throws Exception {
		long CycleTimeOccured;
		long AverageCycleTime;
		long SleepTime;
		OZActivePushWorker worker;

		Date d = new Date();
		while (true) {
			CycleTimeOccured = d.getTime();
			AverageCycleTime = 800;

			LockServices();

			if (workers == null) {
				FreeServices();
				// A connector that took this client's table over (run command again) keeps it.
				if (connectorTable.get("OZAPC_THREAD") == this) {
					connectorTable.clear();
					connectorsByAddress.remove(remoteAddress);
				}
				System.out.println("[" + remoteAddress + "]: close service...");
				return;
			}

			for (int i = workers.size() - 1; i >= 0; i--) {
				worker = (OZActivePushWorker) workers.elementAt(i);
				try {
					// Frame for each worker with new data: byte 0x20, then the service key (empty
					// when null), then the message (empty when null), flushed at once.
					if (worker.newDataAvailable()) {
						String msg = worker.doOneTimeService(this, httpSession);
						//환경정보의 active-push-service가 처리되는 부분
						outputStream.writeByte(0x20);
						if (worker.getServiceKey() == null) {
							outputStream.writeString("");
						} else {
							outputStream.writeString(worker.getServiceKey());
						}
						if (msg == null)
							msg = ""; // 최소한 공백문자 보냄
						outputStream.writeString(msg);
						outputStream.flush();
					}
				} catch (OZActivePushException svcerr) {
					// Only a service failure sends the client an error frame before closing.
					// Socket and other errors just clear and drop this address's table.
					FreeServices();
					writeErrorResponse(outputStream, svcerr);
					outputStream.close();
					connectorsByAddress.remove(remoteAddress);
					return;
				} catch (SocketException sockerr) {
					FreeServices();
					connectorTable.clear();
					connectorsByAddress.remove(remoteAddress);
					System.out.println("[" + remoteAddress + "]: client closed ActivePush connection. close service...");
					return;
				} catch (Exception e) {
					FreeServices();
					connectorTable.clear();
					connectorsByAddress.remove(remoteAddress);
					System.out.println("[" + remoteAddress + "]: unknown error occured. close service...");
					return;
				}
			} // cyclic

			FreeServices();
			// Runs after FreeServices because updateService takes the lock itself, and the lock is
			// not reentrant: calling it while holding the lock would wait forever.
			if (stateChanged) {
				updateService();
				setStateChange(false);
			}
			long NowTime = d.getTime();
			long cycletime = NowTime - CycleTimeOccured;
			// Sleeps AverageCycleTime minus the measured cycle; with cycletime 0 that is the full
			// 800 ms.
			if (cycletime < AverageCycleTime) {
				SleepTime = AverageCycleTime - cycletime;
				Thread.sleep(SleepTime);
			}
		} // working loop
	} // runServiceLoop

	/**
	 * Also called by a newer run command on the previous connector. Nulling workers makes that
	 * connector's loop exit on its next pass, and since it is no longer the table's OZAPC_THREAD
	 * it leaves the table alone.
	 */
	public void destroy() {
		LockServices();
		if (workers != null) {
			for (int i = workers.size() - 1; i >= 0; i--) {
				( (OZActivePushWorker) workers.elementAt(i)).destroy();
			}
			workers.clear();
			workers = null;
		}
		FreeServices();
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		outputStream = null;
		connectorsByAddress.remove(remoteAddress);
	}

	/**
	 * 서블릿이 활성화되었음을 알린다.<br>
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)throws javax.servlet.ServletException, java.io.IOException {
		resp.getWriter().print("OZActivePushConnector activated.");
	} //GET

	/**
	 * 클라이언트로 부터 접속을 받아 명령 코드에 따라 서비스를 처리한다.<br>
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)	throws java.io.IOException, javax.servlet.ServletException {

		System.out.println("OZActivePushConnector:[" + req.getRemoteAddr() + "]: service connected... ");

		OZAttributeList attrs = null;

		OZDataInputStream inputStream = null;
		Hashtable oneworker;

		// Kept in an instance field, so every later cleanup in this connector removes this
		// address's entry.
		remoteAddress = req.getRemoteAddr();
		try {
			inputStream = new OZDataInputStream(req.getInputStream());
		} catch (Exception e) {
			System.out.println("OZActivePushConnector: Error: " + e.toString());
			e.printStackTrace();
		}

		resp.setContentType("application/octet-stream");
		try {
			// Flushing first commits the response headers before the long-running stream starts.
			resp.getOutputStream().flush(); // commit header
			BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
			outputStream = new OZDataOutputStream(bos);
			Vector myWorkers;
			// Requests from one address share one table, which is how command requests reach the
			// connector running the loop.
			connectorTable = (Hashtable) connectorsByAddress.get(req.getRemoteAddr());
			if (connectorTable == null) {
				// 신규 접속자의 경우 Connector가 생성되어 있지 않으므로 새로운 Connector를 생성한다.
				connectorTable = new Hashtable();
				connectorsByAddress.put(remoteAddress, connectorTable);
			}
			// read Plug-In Code
			int command = inputStream.read();

			// 16 loads a service, 18 unloads one by key, 20 clears all, and 21 starts the push
			// loop on this request. Other values do nothing.
			switch (command) {
			case 16 : {
				// Working service Load(SERVICE LOAD) to Connector-Instance
				oneworker = new Hashtable();
				attrs = new OZAttributeList();
				attrs.read(inputStream);
				for (int i = attrs.length() - 1; i >= 0; i--) {
					oneworker.put(attrs.getName(i), attrs.getValue(i));
				}

				myWorkers = (Vector) connectorTable.get("OZAPC_SERVICE");
				if (myWorkers == null)
					myWorkers = new Vector();
				myWorkers.addElement(oneworker);
				connectorTable.put("OZAPC_SERVICE", myWorkers);


				OZActivePushConnector rectorThread = (OZActivePushConnector) connectorTable.get("OZAPC_THREAD");
				// A load request ends here with an empty response; the running connector picks up
				// the change on its next pass.
				outputStream.close();
				outputStream = null;

				if (rectorThread != null) {
					rectorThread.setStateChange(true);
				}
				break;
			}
			case 18 : {

				// read name of the unloading service
				String sname = inputStream.readString();

				// unload specified service
				// invalid specified name will be ignored
				myWorkers = (Vector) connectorTable.get("OZAPC_SERVICE");
				for (int i = myWorkers.size() - 1; i >= 0; i--) {
					Hashtable tmp = (Hashtable) myWorkers.elementAt(i);
					if (tmp.get("ozapc_service_key").equals(sname)) {
						myWorkers.removeElementAt(i);
						break;
					}
				}
				connectorTable.put("OZAPC_SERVICE", myWorkers);

				OZActivePushConnector rectorThread = (OZActivePushConnector) connectorTable.get("OZAPC_THREAD");
				if (rectorThread != null) {
					rectorThread.setStateChange(true);
				}
				break;
			}
			case 20 : {

				OZActivePushConnector rectorThread = (OZActivePushConnector) connectorTable.get("OZAPC_THREAD");
				if (rectorThread != null) {
					// lock to Connector-Instance
					rectorThread.LockServices();
					// Clearing the table drops both the service list and OZAPC_THREAD. The flagged
					// update then finds no list and keeps the emptied workers, so the loop goes on
					// with nothing to poll.
					if (rectorThread.workers != null) {
						for (int i = rectorThread.workers.size() - 1; i >= 0; i--) {
							( (OZActivePushWorker) rectorThread.workers.elementAt(i)).destroy();
						}
						rectorThread.workers.clear();
						connectorTable.clear();
					}
					// unlock Connector-Instance
					rectorThread.FreeServices();
					rectorThread.setStateChange(true);
				}
				break;
			}
			case 21 : {
				OZActivePushConnector myconn = (OZActivePushConnector) connectorTable.get("OZAPC_THREAD");
				// Registering before destroying the old connector makes its loop see on exit that
				// it was replaced, so it does not clear the shared table.
				connectorTable.put("OZAPC_THREAD", this);
				if (myconn != this)
					if (myconn != null)
						myconn.destroy();
				// Restores the mapping, since destroy on the previous connector removed this
				// address's entry.
				connectorsByAddress.put(remoteAddress, connectorTable);
				updateService();
				// Blocks this request thread until the loop returns; the response stays open
				// meanwhile.
				runServiceLoop();
				break;
			}
			default: // unknown input signal
			}

		} catch (Exception e) {
			// The error is only printed on the server and the client gets no frame. FreeServices
			// clears the lock flag so no waiter stays blocked.
			connectorsByAddress.remove(req.getRemoteAddr());
			FreeServices();
			writeErrorResponse(null, e);
		}
	} //POST
} // class
