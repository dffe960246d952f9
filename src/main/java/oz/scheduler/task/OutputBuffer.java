/*
 * Holds one public, mutable StringBuffer and has no behaviour of its own.
 */
package oz.scheduler.task;

 public class OutputBuffer { 
 	public StringBuffer buffer = new StringBuffer(); 
}
