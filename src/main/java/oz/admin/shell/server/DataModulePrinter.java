/*
 * Implements a shell command that loads the data module file named in the arguments and converts
 * it from its intermediate form into an HC data module. It then prints that module's information
 * to standard output. execute catches bind and I/O failures and prints their stack traces. With
 * the -xml flag, the command prints a not-supported message instead of the information.
 */
package oz.admin.shell.server;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;

public class DataModulePrinter implements ShellCommand {

	public void execute(ShellArguments arguments) {
		try {
			printModule(arguments);
		} catch (OZBindException e) {
			System.out.println("*** ERROR *** : Fail to fetch data.");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void printModule(ShellArguments arguments) throws OZBindException, IOException {
		String fileName = arguments.getFileName();
		IDataModule ids = IDataModuleFactory.GetInstance(1);
		ids.Read(new FileInputStream(fileName));
	
		HCDataModule hcdm = HCDataModuleFactory.GetInstance(1);
			   
		new ConvertI2HC(ids, hcdm).Transe();

	    hcdm.InitBatchReportStream(ids);
		
		if (arguments.hasFlag("-xml")) {
			new BufferedOutputStream(new FileOutputStream("sdmtest.xml"));

			System.out.println("Printed streaming data module as xml format is not supported in OZ Server 3.0");
		} else {
	       	hcdm.PrintInfo(System.out); 
		}
	}
}
