/*
 * Holds an ordered list of HCSetList objects, one per dataset, and writes them out as an address,
 * headers, a body size, records and body data. Write either copies the raw body from the first
 * dataset, or, for bind type 2, rebuilds the module through HCApplicationAgent and writes record
 * info and bodies group by group. Each group is a single-dataset master list followed by its
 * detail lists. Every write first blocks in WaitBindingComplete until bindingState is set or a CP
 * exception has been recorded. The fields for a fetch are shared by AppFetchStart, Finish and
 * AppFetchEnd, and GetParamValues walks master links from a set back to its root to gather
 * parameter values.
 */
package oz.dm.hc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import oz.dm.Address;
import oz.dm.MasterParamList;
import oz.dm.OZBindException;
import oz.dm.Sleeper;
import oz.dm.convert.ConvertHCIterator;
import oz.dm.intermediate.IDHandler;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.policy.ExceptionFactory;

/**
 * <p>Abstract DataModule of the hc format.
 */
public abstract class HCAbstractDataModule implements HCDataModule {
    /** List of HCSetList, one for each dataset. */
    protected Vector hcSetListArray = new Vector();
    /**
     * Total body length in bytes. Zero means unknown: the non-reconstructing write then fills it
     * from GetSize, and writeAllParts only compares it with the computed size when it is non-zero.
     */
    protected int bodySize = 0;
    protected Address address = null;
    /**
     * Index into hcSetListArray where collectSetGroup starts its next group. writeRecordInfo and
     * writeBodyRecords each reset it to zero, so both passes see the same grouping.
     */
    private int processedSetCount = 0; // only use for write function
    /**
     * Fetch state set by AppFetchStart and read by Finish. While fetching is true, SleepNWake
     * holds back further fetch starts until AppFetchEnd clears all three fields.
     */
    private String fetchDataSetName = null;
    private int fetchRowNo = -1;
    private boolean fetching = false;

    // Stream Object.
    protected oz.dm.stream.DMOutputStream oStream = null;
    protected oz.dm.stream.DMInputStream iStream = null;

    /**
     * write maps true to bind type 1 and false to bind type 2.
     */
    protected boolean isReportBinding = true;

    /**
     * Once non-null, WaitBindingComplete throws with its message instead of waiting further.
     */
    private OZCPExceptionMessage cpException = null;

    /**
     * Linear search that returns the first list with this alias id, or null. AssignAliasID is what
     * gives lists their ids.
     */
    public HCSetList GetSetListByAliasID(int id) {
        HCSetList setList;
        for (int i = 0; i < hcSetListArray.size(); i++) {
            setList = (HCSetList) hcSetListArray.elementAt(i);
            if (setList.GetAliasID() == id) {
                return setList;
            }
        }
        return null;
    }

    public HCAbstractDataModule() {
        address = new Address();
    }

    public void SetIsReportBinding(boolean is) {
        isReportBinding = is;
    }

    public Vector GetHCSetListArray() {
        return hcSetListArray;
    }

    public void SetBodySize(int s) {
        bodySize = s;
    }

    /**
     * Adds DataSet in this DataModule.
     *
     * @param newList HCSetList.
     */
    public void addList(HCSetList newList) {
        hcSetListArray.addElement(newList);
    }

    // Methods for access to the HCSetList and the HCDataSet.
    /**
     * Gets DataSets which have the specified dataset name from this DataModule.
     * The return value is array of HCDataSet.
     *
     * @param name  name of HCDataSet to get.
     * @return      array of HCDataSet.
     * @exception   IOException  If an I/O error occurs.
     */
    public HCDataSet[] getDataSets(String name) throws IOException {
        // Returns null when no list has that name, which includes null and empty names.
        HCSetList set = getSetList(name);
        if (set == null) {
            return null;
        }
        return set.getDataSets();
    }

    /**
     * Get names of HCDataSet from this DataModule.
     *
     * @return  names of HCDataSet.
     */
    public String[] getDataSetNames() {
        // Entries follow hcSetListArray order, so index i here names the same list as
        // getSetList(i).
        String[] list = new String[hcSetListArray.size()];
        HCSetList set;
        for (int i = 0; i < list.length; i++) {
            set = (HCSetList) hcSetListArray.elementAt(i);
            list[i] = set.getDataSetName();
        }
        return list;
    }

    /**
     * Gets a HCSetList which has the specified dataset name
     * from this DataModule.
     *
     * @param name name of HCDataSet.
     * @return     HCSetList.
     */
    public HCSetList getSetList(String name) {
        // Null and empty names are rejected before the search, so they never match any list.
        if (name == null) return null;
        if (name.equals("")) {
            return null;
        }
        HCSetList setList;
        for (int i = 0, s = hcSetListArray.size(); i < s; i++) {
            setList = (HCSetList) hcSetListArray.elementAt(i);
            if (name.equals(setList.getDataSetName())) {
                return setList;
            }
        }
        return null;
    }

    /**
     * Gets a HCSetList which has specified index
     * from this DataModule.
     *
     * @param index  index of HCSetList. Starts from zero.
     * @return       HCSetList.
     */
    public HCSetList getSetList(int index) {
        // An out-of-range index throws ArrayIndexOutOfBoundsException from Vector.elementAt.
        return (HCSetList) hcSetListArray.elementAt(index);
    }

    /**
     * Sets a HCSetList to this DataModule, replacing the lists
     * with the same dataset name.
     *
     * @param setList  HCSetList to set.
     */
    public void setSetList(HCSetList setList) {
        // Every list with the same name is replaced, not only the first. If no name matches,
        // nothing is added, so new datasets go through addList.
        int s = hcSetListArray.size();
        for (int i = 0; i < s; i++) {
            if (((HCSetList) hcSetListArray.elementAt(i)).getDataSetName().
                    equals(setList.getDataSetName())) {
                hcSetListArray.setElementAt(setList, i);
            }
        }
    }

    protected void CreateTmpl(String tmplFileName) throws IOException {
        FileOutputStream fis = new FileOutputStream(tmplFileName);
        if (fis == null) throw new IOException("out of memory");
        OZDataOutputStream dis = new OZDataOutputStream(fis);
        if (dis == null) throw new IOException("out of memory");
        // Each list writes its template part at the running offset, and its return value is added
        // to that offset. For example, lists returning 10 and 20 are written at offsets 0 and 10,
        // leaving offset 30.
        int offset = 0;
        for (int i = 0; i < hcSetListArray.size(); i++) {
            offset +=
                    ((HCSetList) hcSetListArray.elementAt(i)).CreateTmpl(dis, offset);
        }
        dis.close();
        fis.close();
    }

    /**
     * Write with bind type 2 needs every dataset of every list to have an input stream. The first
     * dataset without one makes this return false, and a module with no lists returns true.
     */
    private boolean hasAllInputStreams() throws IOException {
        OZDataInputStream in = null;
        byte[] source = null;
        for (int i = 0; i < hcSetListArray.size(); i++) {
            HCSetList setList = (HCSetList) hcSetListArray.elementAt(i);
            for (int j = 0; j < setList.GetDataSetCount(); j++) {
                if (setList.GetDataSet(j).GetInputStream() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public Address GetAddress() {
        return address;
    }

    public void SetAddress(Address addr) {
        address = addr;
    }

    public void SetAddress(String version, int hsize, String zipCode,
                           int bindType) {
        address.SetAddress(version, hsize, zipCode, bindType);
    }

    private void writeAddress(OZDataOutputStream out) throws IOException {
        address.Write(out);
    }

    /**
     * Header part: the number of set lists as an int, then each list's own header in list order.
     */
    private void writeHeaders(OZDataOutputStream out) throws IOException {
        HCSetList list;
        out.writeInt(hcSetListArray.size());
        for (int i = 0; i < hcSetListArray.size(); i++) {
            list = (HCSetList) hcSetListArray.elementAt(i);
            list.WriteHeader(out);
        }
    }

    private void writeRecords(OZDataOutputStream out) throws IOException {
        HCSetList list;
        for (int i = 0; i < hcSetListArray.size(); i++) {
            list = (HCSetList) hcSetListArray.elementAt(i);
            list.WriteRecords(out);
        }
    }

    /**
     * Copies the first bodySize bytes from the input stream of the first list's first dataset, and
     * writes nothing if that list holds no datasets. At least one set list must exist, or
     * elementAt(0) throws.
     */
    private void writeBody(OZDataOutputStream out) throws IOException {
        HCSetList list = (HCSetList) hcSetListArray.elementAt(0);
        if (list.GetDataSetCount() <= 0) return;
        byte[] body = list.GetDataSet(0).GetInputStream().GetBytes(0, bodySize);
        out.write(body, 0, body.length);
    }

    /**
     * A list with exactly one dataset is a master: it opens a group, and each later list with any
     * other count joins as a detail until the next single-dataset list. For example, counts
     * [1,3,2,1,4] give [1,3,2] from index 0, then [1,4] from index 3. A detail list at the start
     * throws, and an empty result means every list has been grouped.
     */
    private Vector collectSetGroup() throws IOException {
        Vector grp = new Vector();
        if (grp == null) throw new IOException("out of memory");
        boolean masterPushed = false;
        HCSetList list;
        for (int i = processedSetCount; i < hcSetListArray.size(); i++) {
            list = (HCSetList) hcSetListArray.elementAt(i);
            if (list.GetDataSetCount() == 1) {
                if (masterPushed == true) {
                    break;
                } else {
                    grp.addElement(list);
                    masterPushed = true;
                }
            } else {
                if (masterPushed == true) {
                    grp.addElement(list);
                } else {
                    throw new IOException("the detail set appears before " +
                                          "the master set");
                }
            }
        }
        return grp;
    }

    private int writeRecordInfo(OZDataOutputStream out) throws
            IOException {
        Vector grp;
        int offset = 0;
        // Grouping restarts at the first list, so this pass covers the whole module.
        processedSetCount = 0;
        // The loop ends when collectSetGroup returns an empty group, meaning processedSetCount has
        // reached the end of the array.
        while ((grp = collectSetGroup()).size() != 0) {
            processedSetCount += grp.size();
            ConvertHCIterator itr = new ConvertHCIterator(grp);
            int groupSize = 0;
            do {
                // Number of detail lists in the group (all members except the master), handed to
                // itr.next.
                groupSize = grp.size() - 1;
                // Each step writes record info and returns the next offset, which feeds the
                // following step. The final offset becomes the body size that writeAllParts
                // writes.
                offset = itr.ProcessRecordInfo(out, offset);
            } while (itr.next(groupSize));
        }
        return offset;
    }

    private void writeBodyRecords(OZDataOutputStream out) throws IOException {
        Vector grp;
        // Walks the same groups in the same order as writeRecordInfo, so bodies are written in the
        // order their record info was written.
        processedSetCount = 0;
        while ((grp = collectSetGroup()).size() != 0) {
            processedSetCount += grp.size();
            ConvertHCIterator itr = new ConvertHCIterator(grp);
            int groupSize = 0;
            do {
                groupSize = grp.size() - 1;
                itr.ProcessBody(out);
            } while (itr.next(groupSize));
        }
    }

    // Public methods:
    public boolean write(OZDataOutputStream out) throws IOException {
        // Bind type 1 is used for report binding and 2 otherwise. The stream is flushed but not
        // closed.
        int type;
        if (!isReportBinding) {
            type = 2;
        } else {
            type = 1;
        }
        boolean success = Write(out, type);
        out.flush();
        return success;
    }

    /**
     * Writes datamodule to the specified file.
     *
     * @param filePath file path to which the data is saved.
     * @param bindType bind type to set in the data.
     * @return  false if there are necessary things not to
     *          execute the specified bindtype. Then nothing was written.
     *          true otherwise.
     */
    public boolean Write(String filePath, int bindType) throws IOException {
        // The file is created or truncated before Write runs, so a false result still leaves an
        // empty file behind.
        FileOutputStream fis = new FileOutputStream(filePath);
        if (fis == null) throw new IOException("out of memory");
        OZDataOutputStream dis = new OZDataOutputStream(fis);
        if (dis == null) throw new IOException("out of memory");
        boolean ret = Write(dis, bindType);
        dis.close();
        fis.close();
        return ret;
    }

    private void writeAllParts(OZDataOutputStream out) throws
            IOException {
        writeAddress(out);
        writeHeaders(out);
        // Record info is written after the headers and before the size int, and the offset it
        // returns is the size written next.
        int origBodySize = this.writeRecordInfo(out);
        out.writeInt(origBodySize);
        // A preset bodySize must equal the computed total, while a zero bodySize skips the check.
        if (bodySize != 0) {
            if (bodySize != origBodySize) {
                throw new IOException("the body size is not as same as the " +
                                      "total size");
            }
        }
        writeRecords(out);
        writeBodyRecords(out);
    }

    public void ReadAddress(OZDataInputStream in) throws IOException {
        address.Read(in);
    }

    /**
     * Writes HCDataModule to the specified stream.
     * With bind type 2 the module is reconstructed before it is written.
     *
     * @param out      stream to write.
     * @param bindType bind type to set in header of the data.
     * @return  false if there are necessary things not to
     *          execute the specified bindtype. Then nothing was written.
     *          true otherwise.
     */
    public boolean Write(OZDataOutputStream out, int bindType) throws
            IOException {
        HCApplicationAgent agent = null;
        // Blocks until binding completes; a recorded CP exception is rethrown here as IOException.
        WaitBindingComplete();
        // A missing input stream makes the method return false before any byte is written.
        if (bindType == 2) {
            if (!hasAllInputStreams()) {
                return false;
            }
        }

        if (bindType == 2) {
            agent = new HCApplicationAgent();
            if (agent == null) throw new IOException("out of memory");
            // The reconstructed module is cast to HCAbstractDataModule, writes all of its parts
            // and is then cleaned up. This module's own lists are not written on this path.
            HCDataModule newModule = agent.ReConstruct(this);
            ((HCAbstractDataModule) newModule).writeAllParts(out);
            newModule.CleanUp();
        } else {
            writeAddress(out);
            writeHeaders(out);
            // Once set here from the sum of raw data sizes, bodySize stays non-zero for later
            // writes.
            if (bodySize == 0) bodySize = GetSize();
            out.writeInt(bodySize);
            writeRecords(out);
            writeBody(out);
        }
        return true;
    }

    /**
     * Sums GetRawDataSize over every dataset of every list.
     */
    public int GetSize() throws IOException {
        int size = 0;
        for (int h = 0; h < hcSetListArray.size(); h++) {
            HCSetList setList = (HCSetList) hcSetListArray.elementAt(h);
            for (int i = 0; i < setList.GetDataSetCount(); i++) {
                size += setList.GetDataSet(i).GetRawDataSize();
            }
        }
        return size;
    }

    public void CleanUp() throws IOException {
    }

    // for parameter only
    private int getMasterDepth(String setName) {
        HCSetList set;
        int depth = 0;
        String master = setName;
        do {
            set = this.getSetList(master);
            master = set.GetMasterSetName();
            if (master.equals("")) break;
            depth++;
        } while (true);
        return depth;
    }

    public MasterParamList[] GetParamValuesOfOZParamSet() throws
            IOException, OZBindException {
        // Returns a single entry: the parameter values of row 0 in the first dataset of the first
        // list, the same value GetParamValues stores at index 0.
        MasterParamList[] params = new MasterParamList[1];
        params[0] = new MasterParamList();
        params[0] = ((HCSetList) hcSetListArray.elementAt(0)).GetDataSet(0).
                GetParamValues(0);
        return params;
    }

    public MasterParamList[] GetParamValues(String setName,
                                            int masterRowNo,
                                            int rowNo) throws
            IOException, OZBindException {
        // The result has depth+2 entries. Index 0 holds the first list's parameters, and indexes
        // depth+1 down to 1 hold values from this set up through its masters. For example, set C
        // at depth 2 fills params[3] from C, params[2] from B and params[1] from A.
        if (setName == null) return null;
        MasterParamList[] params = null;
        HCSetList setList = getSetList(setName);
        String masterSetName = setList.GetMasterSetName(), oldSetName = null;
        int depth = getMasterDepth(setName);
        params = new MasterParamList[depth + 2]; // index 0 holds the OZParamSet values.
        params[0] = ((HCSetList) hcSetListArray.elementAt(0)).GetDataSet(0).
                GetParamValues(0);
        int detailRowNo;
        HCAbstractDataSet dataSet;
        for (int h = depth + 1; h >= 1; h--) {
            // masterRowNo picks which dataset of the current list to use, and rowNo picks the row
            // within it.
            dataSet = setList.GetDataSet(masterRowNo);
            // A dataset that has not been filled aborts the walk with a bind exception naming the
            // set and dataset number.
            if (!dataSet.GetIsSet()) {
                throw ExceptionFactory.createBindException(
                        "(HCDataSet, Row) = (" +
                        setList.getDataSetName() + ", " + masterRowNo +
                        ") is not set");
            }
            params[h] = dataSet.GetParamValues(rowNo);
            detailRowNo = masterRowNo;
            // Moves up one level: the dataset's master number becomes the dataset index in the
            // master list, and the row there is found by searching for the detail's number. A
            // negative master number ends the walk early, leaving lower entries null.
            masterRowNo = dataSet.GetMasterSetNo();
            if (masterRowNo < 0) break;
            setList = this.getSetList(setList.GetMasterSetName());
            rowNo = setList.GetDataSet(masterRowNo).SearchRowNo(detailRowNo);
        }
        return params;
    }

    /**
     * Returns the first list whose master name equals masterName, skipping lists with an empty
     * master name. A null masterName matches nothing and gives null.
     */
    public HCSetList GetDetailSetList(String masterName) {
        HCSetList setList;
        for (int i = 0; i < hcSetListArray.size(); i++) {
            setList = (HCSetList) hcSetListArray.elementAt(i);
            String sourceName = setList.GetMasterSetName();
            if (sourceName.equals("")) {
                continue;
            }
            if (sourceName.equals(masterName)) {
                return setList;
            }
        }
        return null;
    }

    /**
     * Ends a fetch started by AppFetchStart. On the first fetch of a master row, one empty detail
     * dataset is created per row and linked to that row. On later fetches the existing details are
     * marked unset and relinked. A detail count that differs from the row count throws. The fetch
     * state is cleared in both cases, so the next AppFetchStart does not wait for ever.
     */
    public void Finish() throws IOException {
        // Without a prior AppFetchStart the name is null, both lookups return null, and only
        // AppFetchEnd runs.
        HCSetList setList = GetDetailSetList(fetchDataSetName),
                masterSetList = getSetList(fetchDataSetName);
        if (setList != null) {
            HCAbstractDataSet master = masterSetList.GetDataSet(fetchRowNo);
            int[] detailSetNoArray = master.GetDetailSetNoArray();
            int rowCount = master.getRowCount();
            if (detailSetNoArray == null) {
                detailSetNoArray = new int[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    // The factory receives the sum of this module's type and the master list's
                    // type. Each new detail records fetchRowNo as its master and takes the next
                    // free number in the detail list; a 3-row master gets three numbers, stored at
                    // indexes 0 to 2.
                    HCAbstractDataSet newDataSet =
                            HCDataSetFactory.GetInstance(this.GetType() +
                            masterSetList.GetType());
                    newDataSet.SetMasterSetNo(fetchRowNo);
                    int no = setList.GetAvailableNo();
                    detailSetNoArray[i] = no;
                    setList.Set(no, newDataSet);
                }
                master.SetDetailSetNoArray(detailSetNoArray);
            } else if (detailSetNoArray.length != rowCount) {
                // Fetch state is cleared before the throw, so callers waiting in SleepNWake are
                // released.
                AppFetchEnd();
                throw new IOException("error");
            } else {
                HCAbstractDataSet detail;
                for (int i = 0; i < rowCount; i++) {
                    detail = setList.GetDataSet(detailSetNoArray[i]);
                    detail.SetIsSet(false);
                    detail.SetMasterSetNo(fetchRowNo);
                }
            }
        }
        AppFetchEnd();
    }

    /**
     * Waits until any running fetch has ended, then records the set and row that Finish will use.
     */
    public void AppFetchStart(String setName, int rowNo) {
        SleepNWake();
        fetchDataSetName = setName;
        fetchRowNo = rowNo;
        fetching = true;
        return;
    }

    public void AppFetchEnd() {
        fetchDataSetName = null;
        fetchRowNo = -1;
        fetching = false;
        return;
    }

    /**
     * Polls with a Sleeper until fetching is false. Because this method is synchronized, a second
     * caller waits for the monitor while the first polls. AppFetchEnd is not synchronized, so it
     * can still clear the flag.
     */
    public synchronized void SleepNWake() {
        Sleeper sleeper = new Sleeper();
        while (fetching) {
            sleeper.Sleep();
        }
        return;
    }

    public void SetThreadFault() {
        HCSetList list;
        for (int i = 0; i < hcSetListArray.size(); i++) {
            list = (HCSetList) hcSetListArray.elementAt(i);
            list.SetThreadFault();
        }
    }

    public oz.dm.stream.DMInputStream GetInputStream() {
        return iStream;
    }

    public  oz.dm.stream.DMOutputStream GetOutputStream() {
        return oStream;
    }

    public void WriteToOutputStream(byte[] data, int start, int end)
            throws IOException {
        // Delegates to oStream, which this class only declares with a null starting value.
        oStream.write(data, start, end);
    }

    public abstract int GetType();

    /**
     * WaitBindingComplete polls until this becomes true, and SetBindingState is its only setter
     * here.
     */
    private boolean bindingState = false;
    public void SetBindingState(boolean b) {
        bindingState = b;
    }

    /**
     * Each round checks the CP exception first, so a recorded exception is thrown even if binding
     * has also completed.
     */
    public void WaitBindingComplete() throws IOException {
        Sleeper sleeper = new Sleeper();
        while (true) {
            if (cpException != null) {
                throw new IOException(cpException.getMessage());
            } else if (bindingState == true) {
                break;
            }
            sleeper.Sleep();
        }
    }

    public boolean GetBindingState() {
        return bindingState;
    }

    /**
     * Sets state 1 on every list and leaves bindingState unchanged.
     */
    public void SetBindingStateWithSTART() {
        int size = hcSetListArray.size();
        for (int i = 0; i < size; i++) {
            ((HCSetList) hcSetListArray.elementAt(i)).
                    SetState(1);
        }
    }

    /**
     * A null args returns with no change. Each list named in args is removed and its name is
     * appended to nameList. The first list naming it as master is then removed recursively, so a
     * removed master takes its detail chain with it. The i-- keeps the loop on the element that
     * shifted into the freed slot.
     */
    public void RemoveInvalidDataSet(String[] args,OZLinkedList nameList) {
        int aSize;
        if(args==null) return;
        for(int i=0;i<hcSetListArray.size();i++){
            HCSetList list=(HCSetList)hcSetListArray.elementAt(i);
            String listName = list.getDataSetName();
            aSize=args.length;
            for(int j=0;j<aSize;j++){
                if(listName.equals(args[j])==true){
                    nameList.add(listName);
                    hcSetListArray.removeElementAt(i);
                    i--;
                    HCSetList detailSetList=GetDetailSetList(listName);
                    if(detailSetList!=null){
                        String[] setNameArray;
                        setNameArray = new String[1];
                        setNameArray[0] = new String(detailSetList.getDataSetName());
                        RemoveInvalidDataSet(setNameArray, nameList);
                    }
                    break;
                }
            }
        }
        return;
    }

    /**
     * Lists with a negative alias id get a new group id from a fresh IDHandler, and force
     * renumbers every list.
     */
    public void AssignAliasID(boolean force) {
        IDHandler handler=new IDHandler();
        HCSetList setList;
        for(int i=0;i<hcSetListArray.size();i++){
            setList=(HCSetList)hcSetListArray.elementAt(i);
            if(setList.GetAliasID()<0)
                setList.SetAliasID(handler.GetSetGrpID());
            else if(force==true)
                setList.SetAliasID(handler.GetSetGrpID());
        }
        return;
    }

    /**
     * The exception is stored here and passed on to every list, so waits in this module and in the
     * lists can both see it.
     */
    public void SetCPException(OZCPExceptionMessage e) {
        cpException = e;
        for (int i=0; i<hcSetListArray.size(); i++) {
            HCSetList set = (HCSetList) hcSetListArray.elementAt(i);
            set.SetCPException(e);
        }
    }

    public OZCPExceptionMessage GetCPException() { return cpException; }

    /**
     * Any exception while printing is caught and ignored, so output can stop part way through the
     * lists.
     */
    public void PrintInfo(java.io.PrintStream ps) {
        try {
            for (int i = 0, len = hcSetListArray.size(); i < len; i++) {
                ((HCSetList) hcSetListArray.elementAt(i)).PrintInfo(ps);
            }
        } catch (Exception e) {}
    }

    /**
     * Unlike PrintInfo, exceptions from a list propagate to the caller.
     */
    public void PrintAssignID(java.io.PrintStream ps) {
        for (int i = 0, len = hcSetListArray.size(); i < len; i++) {
            ((HCSetList) hcSetListArray.elementAt(i)).PrintAssignID(ps);
        }
    }
}
