/*
 * JSONWriter that writes into an in-memory StringWriter; toString gives the text only while the
 * mode is 'd', and null otherwise.
 */
package oz.util.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {

	public JSONStringer(){
		super(new StringWriter());
	}
	
	 @Override
	 public String toString() {
         return this.mode == 'd' ? this.writer.toString() : null;
     }
}
