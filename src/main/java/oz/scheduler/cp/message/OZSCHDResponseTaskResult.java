/*
 * Carries the results of scheduled tasks as a count followed by each TaskResult, with every record
 * encoded with this message's getVersion(). Unlike the typed responses, no type int follows the
 * base fields.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.TaskResult;

public class OZSCHDResponseTaskResult extends OZSCHDResponseAbstract {
	public OZSCHDResponseTaskResult() {
		super();
		setClassName("oz.scheduler.cp.message.OZSCHDResponseTaskResult");
	}

	private TaskResult[] resultList;

	public TaskResult[] getResultList() {
		return resultList;
	}

	public void setResultList(TaskResult[] list) {
		resultList = list;
	}

	@Override
	public void read(OZDataInputStream stream, int _version) throws IOException {
		super.read(stream, _version);

		int lenResult = stream.readInt();
		// A negative count throws IOException. Zero yields an empty array, never null.
		if (lenResult < 0)
			throw new IOException("invalid count: " + lenResult);
		List<TaskResult> results = new ArrayList<TaskResult>();
		for (int i = 0; i < lenResult; i++) {
			TaskResult taskResult = new TaskResult();
			taskResult.read(stream, this.getVersion());
			results.add(taskResult);
		}
		resultList = results.toArray(new TaskResult[results.size()]);
	}

	@Override
	public void write(OZDataOutputStream stream) throws IOException {
		super.write(stream);

		// resultList must be set before write; a null one throws NullPointerException on the
		// length access.
		stream.writeInt(resultList.length);
		for (int i = 0; i < resultList.length; i++)
			resultList[i].write(stream, this.getVersion());
	}
}
