/*
 * ParseNode subtype with static helpers: indexOfChars searches char arrays, and replaceAll builds
 * string replacement on it.
 */
package oz.script.node;

public class StringLiteralNode extends ParseNode {
  public StringLiteralNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

  // Returns the first index at or after sourceOffset where part occurs in source, or -1.
  static int indexOfChars(char[] source, char[] part, int sourceOffset){
  // Stopping at source length minus part length keeps source[i+j] in bounds; a part longer than
  // the source gives -1.
  for(int i=sourceOffset;i<=source.length-part.length;i++){
   int j;
   for(j=0;j<part.length;j++){
                if(source[i+j]!=part[j]) break;
            }
            if(j==part.length) return i;
        }
        return -1;
    }

  public static String replaceAll(String source, String from, String to){
  // An empty pattern matches at offset without advancing it, which would loop forever, so the
  // source is returned as is.
  if(from.length()==0)return source;
        char[] c=source.toCharArray();
        StringBuffer buf=new StringBuffer();

        char[] fromChars=from.toCharArray();
        int offset=0;
        int index=0;

        // Matches are consumed left to right without overlap: for "aaa", "aa", "b" a match at 0
        // moves offset to 2, nothing more is found and the tail "a" is appended, giving "ba".
        while((index=indexOfChars(c,fromChars,offset))>=0){
   buf.append(new String(c,offset,index-offset));
            buf.append(to);
            offset=index+fromChars.length;
        }
        if(index<0) index=0;
        buf.append(new String(c,offset,c.length-offset));
        return new String(buf.toString());
  }

}
