/*
 * Turns a database alias and password into a reversible text form for property files and back, and
 * wraps this in a command-line tool. Each byte of the text's default-charset encoding is XORed
 * with '\\' plus its index and written as two letters: the low nibble added to 'D', then the high
 * nibble added to 'a'. enc and denc join the alias and password with char 2, while encode and
 * decode handle a bare string. main decodes a file, prints an encoded entry, or rewrites one
 * property line in a file.
 */
package oz.framework.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Auth
{
	public static String enc(String alias
						, String info
						, String pwd)
	{
		StringBuffer stringBuffer= new StringBuffer();

		// Any null argument yields an empty string rather than a partial entry.
		if ((alias == null) || (info == null) || (pwd == null))
			return stringBuffer.toString();

		// The output starts with the property key; for example, alias oracle1 and info password
		// give oracle1.password_encrypted= followed by the letter pairs.
		stringBuffer.append(alias + "." + info + "_encrypted" + "=");

		byte[] mbstring= (alias + (char)2 + pwd).getBytes();

		for (int i= 0; i < mbstring.length; i++) {
			// Example: byte 0x41 at index 0 gives 0x41 ^ 0x5C = 0x1D, written as 'D'+13 = 'Q' and
			// then 'a'+1 = 'b'. Only the low eight bits of j reach the output, so negative bytes
			// from non-ASCII text still map to letters in D..S and a..p.
			int j = (mbstring[i] ^ ('\\' + i));
			stringBuffer.append((char) ('D' + (j & 0x0f)));
			stringBuffer.append((char) ('a' + ((j >> 4) & 0x0f)));
		}

		return stringBuffer.toString();
	}

	/**
	 * Pass only the letter pairs, without the key= prefix that enc adds, because every character
	 * pair is decoded.
	 */
	public static String[] denc(String msg)
	{
		if (msg == null || msg.length() <= 0)
			return null;

		char[] cstring= msg.toCharArray();
		// Integer halving drops an odd trailing character.
		byte[] mbstring= new byte[cstring.length / 2];

		for (int i= 0, j= 0; i < mbstring.length; i++) {
			mbstring[i]= (byte)
				(
					( (byte) ((cstring[j++] - 'D') | ((cstring[j++] - 'a') << 4)) ^ ('\\' + i) )
				);
		}

		String tmpstring= new String(mbstring);
		// The char 2 separator splits the alias from the password, and the second element holds
		// the text after it. Without a separator, both elements are empty strings.
		int index = tmpstring.indexOf((char)2);
		String alias = (index < 0 ? "" : tmpstring.substring(0, index));
		String info = (index < 0 ? "" : tmpstring.substring(index + 1));

		return
			new String[]{
				alias,
				info
			};
	}

	//암호화
	public static String encode(String msg)
	{
		StringBuffer stringBuffer= new StringBuffer();

		// msg must be non-null. Bytes follow the platform default charset, so decode must run
		// under the same charset for non-ASCII text to round-trip.
		byte[] mbstring= msg.getBytes();
		for (int i= 0; i < mbstring.length; i++) {
			int j= (mbstring[i] ^ ('\\' + i));
			stringBuffer.append((char) ('D' + (j & 0x0f)));
			stringBuffer.append((char) ('a' + ((j >> 4) & 0x0f)));
		}

		return stringBuffer.toString();
	}

	//복호화
	public static String decode(String msg)
	{
		// Empty or null input gives an empty string here, whereas denc returns null.
		if (msg == null || msg.length() <= 0)
			return "";

		char[] cstring= msg.toCharArray();
		byte[] mbstring= new byte[cstring.length / 2];

		for (int i= 0, j= 0; i < mbstring.length; i++) {
			mbstring[i]= (byte)
				(
					( (byte) ((cstring[j++] - 'D') | ((cstring[j++] - 'a') << 4)) ^ ('\\' + i) )
				);
		}

		return new String(mbstring);
	}

	/**
	 * Dispatches on the argument count: one decodes a file line by line, three print an encoded
	 * entry, four rewrite a property in a file, and any other count prints usage.
	 */
	public static void main(String[] args)
	{
		if (args.length == 1)
		{
			BufferedReader in = null;
			PrintWriter out = null;
			try
			{
				in  = new BufferedReader(new FileReader (args[0]));
				String str = null;
		        // Output goes beside the input with its last extension replaced by .txt, so db.enc
		        // becomes db.txt. Errors in this branch are swallowed by the empty catch.
		        out = new PrintWriter(new BufferedWriter(
			                new FileWriter(args[0].substring(0, args[0].lastIndexOf("."))+".txt")),true);
				while((str = in.readLine()) != null)
				{
					out.println(decode(str));
					out.flush();
				}
			} catch (Exception e) {
			} finally {
				if(in!=null) try{in.close();}catch(Exception ignored){}
				if(out!=null) try{out.close();}catch(Exception ignored){}
			}
		} else
		if (args.length == 3) {
			System.out.println("encrypt property '" +
										args[0] +
										"." +
										args[1] +
										"' has value '" +
										args[2] +
										"'");

            System.out.println("-> encrypted value : \n" +
                               enc(args[0], args[1], args[2]) );
		} else if (args.length == 4) {
			try {
				FileReader fileReader = new FileReader(args[3]);
				// At most 1,048,576 characters are taken, in a single read call.
				char[] c = new char[1048576];
				int readno = fileReader.read(c, 0, c.length);
				fileReader.close();

				String str = new String(c, 0, readno);
				String idx = args[0] + "." + args[1];
				// The first occurrence of alias.property anywhere in the text marks the start of
				// the line to replace.
				int s = str.indexOf(idx);
				if (s != -1) {
					// The line end is the first \r after the match, else the first \n, else the
					// end of the text. The whole matched line, old value included, is replaced by
					// the enc output.
					int e = str.indexOf("\r", s);

					if (e == -1) {
						e= str.indexOf("\n", s);
					}

					if (e == -1) {
						e= str.length();
					}

					StringBuffer newStr = new StringBuffer(str.substring(0, s));
					newStr.append(enc(args[0], args[1], args[2]));
					newStr.append(str.substring(e));

					FileWriter fileWriter = new FileWriter(args[3]);
					fileWriter.write(newStr.toString());
					fileWriter.close();

					System.out.println("encrypt property '" +
										args[0] +
										"." +
										args[1] +
										"' has value '" +
										args[2] +
										"'");

		            System.out.println("-> encrypted value : \n" +
		                               enc(args[0], args[1], args[2]) );

					System.out.println("replace success : " + args[3]);
					System.out.println("####" + args[3] + "############################\r");
					System.out.println(newStr.toString());
				} else {
					System.out.println("can't find property '" + idx + "' in '" + args[3] + "'");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("\n" +
								"usages: ozencrypted.bat <db_alias_name> <property_name> <property_value> [<file_path>] \n" +
								"        ozencrypted.bat <sap_alias_name> <property_name> <property_value> \n" +
								"\n" +
								" ex1) ozencrypted.bat oracle1 password tiger\n" +
								"\n" +
								"      copy the outputed encrypted string to \n" +
								"\n" +
								"           oracle1.password_encrypted=<encrypted_password>\n" +
								"\n" +
								"      in db.properties\n" +
								"\n" +
								" ex2) ozencrypted.bat oracle1 password tiger /usr/local/OZServer/conf/db.properties \n" +
								"\n" +
								"      automatically encripts given property \"oracle1.password\" in given file. \n" +
								"\n" +
								"      CAUTION> the given file must have the property before encripting.\n" +
								"\n" +
								" ex1) ozencrypted.bat sap password 111111\n" +
								"\n" +
								"      copy the outputed encrypted string to \n" +
								"\n" +
								"           sap.password_encrypted=<encrypted_password>\n" +
								"\n" +
								"      in sap.properties\n");
		}
	}
}
