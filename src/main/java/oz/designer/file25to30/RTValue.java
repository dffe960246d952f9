/*
 * Plain holder of four public fields with fixed defaults.
 */
package oz.designer.file25to30;


public class RTValue {
	public String 		odi  			= "";
	public String 		pramFlag 		= "#";
	public boolean		is_script_bce	= true;
	public boolean		ignoreNullData	= true;

	public RTValue() {
	}
}
