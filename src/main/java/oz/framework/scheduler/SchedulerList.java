/*
 * Keeps the registered scheduler entries and three derived arrays: allEntries with every entry,
 * candidates with the alive entries in list order, and aliveEntries with the order nextScheduler
 * currently rotates through. refresh() rebuilds these arrays and runs after every change to the
 * list or to an alive flag. Readers take a snapshot of an array reference, while the mutators and
 * the round-robin step are synchronized on the list object.
 */
package oz.framework.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oz.util.OZAttributeList;
import oz.util.StringUtil2;

public class SchedulerList {
	private List entries = null;
	/** 모든 서버 리스트. */
	private Object[] allEntries = null;
	/** 현재 기동중인 서버 리스트. */
	private Object[] aliveEntries = null;
	/** 후보 리스트. */
	private Object[] candidates = null;

	/**
	 * Sized to the alive count at each refresh, and refilled in place whenever a weighted order is
	 * computed.
	 */
	private Object[] weightedBuffer = null;

	/**
	 * Starts at -1 so that the first round-robin call returns slot 0.
	 */
	private int roundRobinIndex = -1;

	/**
	 * With weighting on, this counts completed rounds: the first wrap after a refresh restores
	 * candidate order, and the second computes a weighted order and resets the count to 0, so
	 * plain and weighted rounds alternate.
	 */
	private int weightedCounter = 0;
	private int weightedRefreshThreshold = 2;

	private boolean weighted = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public SchedulerList(List entries0) {
		entries = entries0;
		refresh();
	}

	public int size() {
		return entries.size();
	}

	public synchronized Object[] getEntries() {
		return entries.toArray();
	}

	/**
	 * Resets aliveEntries to plain candidate order, which drops any weighted order;
	 * roundRobinIndex is kept, and it wraps to 0 on the next call if it now runs past the shorter
	 * array.
	 */
	private synchronized Object[] refresh() {
		Object[] temp = entries.toArray();
		allEntries = temp;
		List temp2 = new ArrayList();
		for ( int i = 0; i < temp.length; i++ ) {
			if (((SchedulerEntry)temp[i]).getInfo().isAlive()) {
				temp2.add(temp[i]);
			}
		}
		aliveEntries = temp2.toArray();
		weightedBuffer = new Object[aliveEntries.length];
		candidates = aliveEntries;

		weightedCounter = 0;

		return temp;
	}

	public void setAlive(SchedulerInfo info, boolean alive) {
		if (info.isAlive() == alive) return;
		info.setAlive(alive);
		refresh();
	}

	public void setWeighted(boolean enabled) {
		if (weighted == enabled) return;
		weighted = enabled;
		refresh();
	}

	/**
	 * Round Robin 방식으로 다음 서버를 선택한다.
	 * 
	 * @return 다음 Scheduler Server 정보.
	 * @throws SchedulerException2 등록된 서버가 없거나 모두 죽은 경우.
	 */
	public SchedulerInfo nextScheduler() throws SchedulerException2 {
		if (candidates == null) {
			refresh();
		}

		Object[] temp = candidates; // Snapshot.
		if (temp == null) {
			throw new SchedulerException2(27000001, "No registered Scheduler.");
		} else if (temp.length < 1) {
			// An empty alive list is reported as either nothing registered or everything down,
			// depending on whether allEntries is empty.
			if (allEntries.length < 1) {
				throw new SchedulerException2(27000001, "No registered Scheduler.");
			} else {
				throw new SchedulerException2(27000001, "Scheduler is not alive.");
			}
		} else if (temp.length < 2) {
			// 서버가 하나이므로 Round Robin 불필요.
			return ((SchedulerEntry)temp[0]).getInfo();
		} else { // 두개 이상이 기동중인 경우 Round Robin.
			// Only this branch moves roundRobinIndex; the single-server case above leaves it
			// unchanged.
			synchronized ( this ) {
				// Reread under the lock, since the entries may have changed after the snapshot;
				// aliveEntries holds the current (possibly weighted) order.
				temp = aliveEntries;
				roundRobinIndex++;
				if (roundRobinIndex >= temp.length) {
					roundRobinIndex = 0;
					// 가중치가 설정된 경우에만 동작.
					if (weighted && temp.length > 1) {
						weightedCounter++;
						if (weightedCounter == 1) {
							aliveEntries = candidates;
							temp = aliveEntries;
						} else if (weightedCounter >= weightedRefreshThreshold) {
							weightedCounter = 0;
							// 가중치가 설정된 경우는 재조정된 aliveEntries 를 계산한다.
							Object[] sorted = new Object[candidates.length];

							System.arraycopy(candidates, 0, sorted, 0, candidates.length);
							// sort : bubble
							float aLoad = 0;
							float bLoad = 0;
							// Sorts the copy ascending by load over weight, so sorted[0] is the
							// least loaded entry.
							for ( int limit = sorted.length; limit > 0; limit-- ) {
								for ( int i = 0; i < limit - 1; i++ ) {
									aLoad = ((SchedulerEntry)sorted[i]).calculateLoad(0);
									bLoad = ((SchedulerEntry)sorted[i + 1]).calculateLoad(0);
									if (aLoad > bLoad) {
										Object swap = sorted[i];
										sorted[i] = sorted[i + 1];
										sorted[i + 1] = swap;
									}
								}
							}
							if (((SchedulerEntry)sorted[0]).calculateLoad(0) == ((SchedulerEntry)sorted[sorted.length - 1]).calculateLoad(0)) {
								// 모든 서버의 부하가 같으므로 재조정하지 않는다.
								aliveEntries = candidates;
							} else {
								// Slots are handed out starting from the lightest entry: se keeps
								// taking slot i while sorted[i]'s load exceeds se's load plus a
								// penalty of diff, which grows by 2 with each extra slot;
								// otherwise the next sorted entry takes over. For example, with
								// weight 50 and loads 0, 1 and 5 (ratios 0, 0.02 and 0.1), slot 1
								// goes to B because 0.02 is not above 2/50, and slot 2 also goes
								// to B because 0.1 is above 3/50, giving A, B, B.
								int temper = 0;
								int diff = 2;
								SchedulerEntry se = (SchedulerEntry)sorted[temper];
								weightedBuffer[0] = se;
								for ( int i = 1; i < sorted.length; i++ ) {
									// 부하가 낮은 서버에 슬롯을 더 배정한다.
									if (((SchedulerEntry)sorted[i]).calculateLoad(0) > se.calculateLoad(diff)) {
										weightedBuffer[i] = se;
										diff += 2;
									} else {
										temper++;
										se = (SchedulerEntry)sorted[temper];
										weightedBuffer[i] = se;
										diff = 2;
									}
								}
								aliveEntries = weightedBuffer;
							}
							temp = aliveEntries;
						}
					}
				}
				return ((SchedulerEntry)temp[roundRobinIndex]).getInfo();
			}
		}
	}

	/**
	 * Alias Name 대로 스케줄 서버를 선택한다.
	 * 
	 * @return 해당 Scheduler Server 정보.
	 * @throws SchedulerException2 등록되지 않았거나 죽은 경우.
	 */
	public SchedulerInfo findScheduler(String aliasName) throws SchedulerException2 {
		// Searches the full array, so a dead entry is found and reported as not alive rather than
		// unregistered; the alias match ignores case and the first match wins.
		Object[] temp = allEntries; // Snapshot.
		if (temp == null) {
			temp = refresh(); // 최초 초기화.
		}

		SchedulerInfo value = null;

		for ( int i = 0; i < temp.length; i++ ) {
			value = ((SchedulerEntry)temp[i]).getInfo();
			if (value.getAlias().equalsIgnoreCase(aliasName)) {
				break;
			}

			value = null;
		}

		if (value == null) {
			throw new SchedulerException2(27000001, "No registered Scheduler.");
		} else {
			if (value.isAlive()) {
				return value;
			} else {
				throw new SchedulerException2(27000001, "Server is not alive.");
			}
		}
	}

	/**
	 * Reads the live list, not a snapshot; callers that loop with size() lock this object, so the
	 * synchronized mutators cannot change the list mid-loop.
	 */
	public SchedulerInfo getEntry(int index) {
		return ((SchedulerEntry)entries.get(index)).getInfo();
	}

	private int indexOfAlias(String aliasName) {
		SchedulerInfo value = null;
		// Returns -1 when the alias is absent; both callers check findByAlias first under the same
		// lock, so they get a valid index.
		int ret = -1;
		for ( int i = 0; i < size(); i++ ) {
			value = ((SchedulerEntry)entries.get(i)).getInfo();
			if (value.getAlias().equalsIgnoreCase(aliasName)) {
				ret = i;
				break;
			}

			value = null;
		}
		return ret;
	}

	private SchedulerInfo findByAlias(String aliasName, boolean checkAlive) throws SchedulerException2 {
		// Returns null instead of throwing when no alias matches; the comparison ignores case.
		SchedulerInfo value = null;
		for ( int i = 0; i < size(); i++ ) {
			value = ((SchedulerEntry)entries.get(i)).getInfo();
			if (value.getAlias().equalsIgnoreCase(aliasName)) {
				break;
			}

			value = null;
		}
		return value;
	}

	public synchronized void addSchedulerEntry(String aliasName, String host, int port) {
		// Clears the snapshot so findScheduler rebuilds it if refresh has not run yet.
		allEntries = null;
		// This method makes no duplicate-alias check, unlike addScheduler.
		SchedulerEntry entry = new SchedulerEntry(host, port, aliasName);
		entries.add(entry);
		refresh();
	}

	public synchronized void addScheduler(String aliasName, OZAttributeList attribute) throws SchedulerException2 {
		if (findByAlias(aliasName, false) != null) {
			throw new SchedulerException2(27000011, "[" + aliasName + "] alias name is exits.");
		}

		allEntries = null;

		SchedulerEntry entry = null;
		try {
			String host = attribute.getValue("scheduler_ip");
			String port = attribute.getValue("scheduler_port");
			// When host or port is missing, nothing is added and no error is raised; a non-numeric
			// port fails with code 27000011.
			if (!StringUtil2.isNullOrEmpty(host) && !StringUtil2.isNullOrEmpty(port)) {
				entry = new SchedulerEntry(host, Integer.parseInt(port), aliasName);
				entries.add(entry);
			}
		} catch (Exception e) {
			throw new SchedulerException2(27000011, e.getMessage());
		}
		refresh();
	}

	public synchronized void updateScheduler(String oldAlias, String newAlias, OZAttributeList attribute) throws SchedulerException2 {
		if (findByAlias(oldAlias, false) == null) {
			throw new SchedulerException2(27000012, "[" + oldAlias + "] alias name is not exits.");
		}

		// Because findByAlias ignores case, renaming to an alias that differs only in case finds
		// the entry itself and is rejected.
		if (!oldAlias.equals(newAlias)) {
			if (findByAlias(newAlias, false) != null) {
				throw new SchedulerException2(27000012, "[" + oldAlias + "] alias name is exits.");
			}
		}

		allEntries = null;

		SchedulerEntry entry = null;
		try {
			String host = attribute.getValue("scheduler_ip");
			int port = Integer.parseInt(attribute.getValue("scheduler_port"));

			// The port is parsed before anything is removed, so a bad port leaves the list
			// unchanged. The replacement is appended, so the entry moves to the end of the order
			// and starts out alive again.
			int index = indexOfAlias(oldAlias);
			entries.remove(index);
			entry = new SchedulerEntry(host, port, newAlias);
			entries.add(entry);
		} catch (Exception e) {
			throw new SchedulerException2(27000012, e.getMessage());
		}
		refresh();
	}

	public synchronized void removeScheduler(String aliasName) throws SchedulerException2 {
		try {
			if (findByAlias(aliasName, false) == null) {
				throw new SchedulerException2(27000012, "[" + aliasName + "] alias name is not exits.");
			}
			allEntries = null;
			int index = indexOfAlias(aliasName);
			entries.remove(index);
		} catch (Exception e) {
			throw new SchedulerException2(27000012, e.getMessage());
		}
		refresh();
	}

}
