/*
 * Buffered character source over a Reader that records the line and column of every buffered
 * character for a tokenizer. readChar starts a token, advance extends it, backup pushes characters
 * back so they are returned again, and getImage or getSuffix copy out the text. The buffer is used
 * as a ring. FillBuff wraps to the front or grows the buffer in steps of 2048 so that the
 * characters of the current token are never overwritten.
 */
package oz.script.node;

import java.io.IOException;
import java.io.Reader;

public class CharStream
{

    protected int column = 0;
    protected int line = 1;

    /**
     * Line breaks are counted on the character after the break, so these flags carry the pending
     * break forward; a CR followed by an LF counts once.
     */
    protected boolean prevCharIsCR = false;
    protected boolean prevCharIsLF = false;

    protected java.io.Reader inputStream;

    protected char[] buffer;
    /**
     * Capacity of the ring; available is the index FillBuff may read up to, and tokenBegin is the
     * current token's start, or -1 while readChar runs.
     */
    int bufsize;
    int available;
    int tokenBegin;

    /**
     * Index of the last character returned; -1 before the first read.
     */
    public int bufpos = -1;

    protected int[] bufline;
    protected int[] bufcolumn;

    /**
     * One past the last character read from the Reader; inBuf counts backed-up characters still
     * waiting to be replayed.
     */
    protected int maxNextCharInd = 0;
    protected int inBuf = 0;

    /**
     * Copies the token into a buffer 2048 larger so that it starts at index 0. With wrapAround the
     * token spans the end of the ring: with bufsize 4096, tokenBegin 4000 and bufpos 50, 96 tail
     * characters are copied and then 50 head characters, and bufpos becomes 146.
     */
    protected void ExpandBuff(boolean wrapAround)
    {
        char[] newbuffer = new char[bufsize + 2048];
        int[] newbufline = new int[bufsize + 2048];
        int[] newbufcolumn = new int[bufsize + 2048];

        try {
            if (wrapAround) {
                System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
                System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
                buffer = newbuffer;

                System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
                System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
                bufline = newbufline;

                System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
                System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
                bufcolumn = newbufcolumn;

                maxNextCharInd = (bufpos += (bufsize - tokenBegin));
            } else {
                System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
                buffer = newbuffer;

                System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
                bufline = newbufline;

                System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
                bufcolumn = newbufcolumn;

                maxNextCharInd = (bufpos -= tokenBegin);
            }
        } catch (Throwable t) {
            throw new Error(t.getMessage());
        }

        bufsize += 2048;
        available = bufsize;
        tokenBegin = 0;
    }

    /**
     * Runs when bufpos reaches maxNextCharInd. At the physical end it wraps to 0 if the token
     * starts past 2048 or no token is kept, and otherwise it grows. Once wrapped it reads only up
     * to tokenBegin, or grows when fewer than 2048 free slots remain.
     */
    protected void FillBuff() throws IOException
    {
        if (maxNextCharInd == available) {
            if (available == bufsize) {
                if (tokenBegin > 2048) {
                    maxNextCharInd = bufpos = 0;
                    available = tokenBegin;
                } else if (tokenBegin < 0)
                    maxNextCharInd = bufpos = 0;
                else
                    ExpandBuff(false);
            } else if (available > tokenBegin)
                available = bufsize;
            else if ((tokenBegin - available) < 2048)
                ExpandBuff(true);
            else
                available = tokenBegin;
        }

        int i;
        try {
            // A read of -1 means end of input, which is reported by closing the reader and
            // throwing an IOException.
            if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1) {
                inputStream.close();

                throw new IOException();
            } else
                maxNextCharInd += i;
        } catch (IOException e) {
            // Steps bufpos back to the last returned character, and backup(0) wraps a -1 back to
            // bufsize-1. This keeps a later read consistent, and a start of -1 is replaced so the
            // begin getters index a real slot.
            --bufpos;
            backup(0);
            if (tokenBegin == -1)
                tokenBegin = bufpos;
            throw e;
        }
    }

    public char readChar() throws IOException
    {
        // A tokenBegin of -1 tells FillBuff that no earlier text needs to be kept while the first
        // character is fetched.
        tokenBegin = -1;
        char c = advance();
        tokenBegin = bufpos;
        return c;
    }

    /**
     * A tab moves to the next multiple of 8. For example, after column 3 the increment gives 4,
     * the decrement gives 3, and 3 plus 5 gives column 8. The expression line += (column = 1)
     * resets the column and adds one line.
     */
    protected void UpdateLineColumn(char c)
    {
        column++;

        if (prevCharIsLF) {
            prevCharIsLF = false;
            line += (column = 1);
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            if (c == '\n')
                prevCharIsLF = true;
            else
                line += (column = 1);
        }

        switch (c) {
            case '\r':
                prevCharIsCR = true;
                break;
            case '\n':
                prevCharIsLF = true;
                break;
            case '\t':
                // advance to the next tab stop (every 8 columns)
                column--;
                column += (8 - (column & 07));
                break;
            default:
                break;
        }

        bufline[bufpos] = line;
        bufcolumn[bufpos] = column;
    }

    /**
     * Replayed characters skip UpdateLineColumn because their line and column were already stored
     * when they were first read.
     */
    public char advance() throws IOException
    {
        if (inBuf > 0) {
            --inBuf;

            if (++bufpos == bufsize)
                bufpos = 0;

            return buffer[bufpos];
        }

        if (++bufpos >= maxNextCharInd)
            FillBuff();

        char c = buffer[bufpos];

        UpdateLineColumn(c);
        return c;
    }

    public int getEndColumn()
    {
        return bufcolumn[bufpos];
    }

    public int getEndLine()
    {
        return bufline[bufpos];
    }

    public int getBeginColumn()
    {
        return bufcolumn[tokenBegin];
    }

    public int getBeginLine()
    {
        return bufline[tokenBegin];
    }

    /**
     * Moves bufpos back and wraps it around the ring: with bufsize 4096, bufpos 1 and amount 3,
     * bufpos becomes 4094.
     */
    public void backup(int amount)
    {

        inBuf += amount;
        if ((bufpos -= amount) < 0)
            bufpos += bufsize;
    }

    public CharStream(Reader dstream, int startline, int startcolumn, int buffersize)
    {
        inputStream = dstream;
        line = startline;
        // Stored one lower because UpdateLineColumn increments the column before recording it, so
        // the first character gets startcolumn.
        column = startcolumn - 1;

        available = bufsize = buffersize;
        buffer = new char[buffersize];
        bufline = new int[buffersize];
        bufcolumn = new int[buffersize];
    }

    public CharStream(Reader dstream, int startline, int startcolumn)
    {
        this(dstream, startline, startcolumn, 4096);
    }

    /**
     * When bufpos has wrapped below tokenBegin, the tail is joined to the head: tokenBegin 4094
     * and bufpos 1 in a buffer of 4096 give 2 plus 2 characters.
     */
    public String getImage()
    {
        if (bufpos >= tokenBegin)
            return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
        else
            return new String(buffer, tokenBegin, bufsize - tokenBegin) + new String(buffer, 0, bufpos + 1);
    }

    /**
     * Returns the last len characters ending at bufpos. With bufpos 2 and len 5, the 2 characters
     * before the end of the ring come first, then indices 0 to 2.
     */
    public char[] getSuffix(int len)
    {
        char[] ret = new char[len];

        if ((bufpos + 1) >= len)
            System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
        else {
            System.arraycopy(buffer, bufsize - (len - bufpos - 1), ret, 0, len - bufpos - 1);
            System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
        }

        return ret;
    }
}
