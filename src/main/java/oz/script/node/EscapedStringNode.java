/*
 * Holds a name and one static Translator, shared by all instances and fixed when the class loads;
 * translate simply delegates to it.
 */
package oz.script.node;

import java.util.Locale;

public class EscapedStringNode extends ParseNode{
	String name;
	static Translator translator;
	// The translator is chosen by the default locale.
	static{
		translator=null;
		
		Locale locale=Locale.getDefault();
		// Locale.equals is exact, so only plain ja or ja_JP select ByteEscapeDecoder; any other
		// country or a variant does not.
		if(locale.equals(Locale.JAPANESE)||locale.equals(Locale.JAPAN)){
			translator=new ByteEscapeDecoder();
		}
		else{
			translator=new CharEscapeDecoder();
		}
	}

	static public String translate(String c){
		return translator.translate(c);
	}

	public EscapedStringNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}

}
