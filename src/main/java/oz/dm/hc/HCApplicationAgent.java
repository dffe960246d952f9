/*
 * Rebuilds a data module of the same type from an existing one. ReConstruct first copies every set
 * list's frame into the new module, so that each list position exists, and then re-adds data sets.
 * It starts from each root list and follows detail set numbers one list level down per step.
 */
package oz.dm.hc;

import java.io.IOException;
import java.util.Vector;

public class HCApplicationAgent
{
	private HCDataModule newModule = null;
	private HCDataModule oldModule = null;

	/**
	 * The detail sets of a set at list position pos are looked up by number in the old module's
	 * list at pos+1 and added recursively.
	 */
	private void addDataSetTree(int pos,HCAbstractDataSet sp) throws IOException
	{
		newModule.getSetList(pos).add(sp);

		int[] detailSet = sp.GetDetailSetNoArray();
		if (detailSet == null)
			return;

		HCSetList newList = oldModule.getSetList(pos+1);
		for (int i=0; i<detailSet.length; i++)
			addDataSetTree(pos+1,newList.GetDataSet(detailSet[i]));
	}

	public HCDataModule ReConstruct( HCDataModule old ) throws IOException
	{
		this.oldModule = old;
		this.newModule = HCDataModuleFactory.GetInstance( old.GetType() );
		Vector oldArray = ((HCAbstractDataModule)oldModule).GetHCSetListArray();

		((HCAbstractDataModule)newModule).SetAddress(oldModule.GetAddress());

		HCSetList tmpList = null;
		for (int i=0; i<oldArray.size(); i++)
		{
			tmpList = ((HCSetList)oldArray.elementAt(i)).CopyFrame();
			newModule.addList(tmpList);
		}

		tmpList = null;
		for (int i=0; i<oldArray.size(); i++)
		{
			tmpList = (HCSetList)oldArray.elementAt(i);
			// A list with an empty master name is a root; only its data set 0 starts a tree.
			if (tmpList.GetMasterSetName().equals(""))
				addDataSetTree(i,tmpList.GetDataSet(0));
		}

		return newModule;
	}
}
