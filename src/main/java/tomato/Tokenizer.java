package tomato;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 **********************************************************************
 * The Tomato Compiler (comming from the tiny) 
 ********************************************************************** 
 */

public class Tokenizer {

    public static final int TT_EOF = -1;
    public static final int TT_UNDEFINED = 0;
    public static final int TT_ID = 1;
    public static final int TT_ARROW = 2;
    public static final int TT_OR = 3;
    public static final int TT_DOT = 4;
    public static final int TT_CHAR = 5;
    public static final int TT_STRING = 6;
    public static final int TT_CODEBLOCK = 7;
    public static final int TT_PERCENT = 8;
    public static final int TT_CHAR_RANGE = 9;
  
    private PushbackReader reader;
    private String id;
    private String str;
    private char ch;
    /**
     * Reused for every range token, so the array returned by lastCharRange is overwritten by the
     * next range.
     */
    private char[] chRange = new char[2];
    private int ttype;
    /**
     * Current line, starting at the constructor's value (1 by default); exceptions read it when
     * they are created.
     */
    private int ln;
    
    public Tokenizer(Reader reader, int ln)
    {
        // A capacity of 2 covers the deepest pushback: after a character literal, firstSignificant
        // may unread the character that follows a lone "/", and nextToken then unreads the "/"
        // itself.
        this.reader = new PushbackReader(reader, 2);
        this.ttype = TT_UNDEFINED;
        this.ln = ln;
    }

    public Tokenizer(Reader reader)
    {
        this(reader, 1);
    }
    
    /**
     * Dispatches on the first significant character; only identifiers, literals and code blocks
     * read further. Any unrecognized character, including a "-" not followed by ">", yields
     * TT_UNDEFINED rather than an exception, and end of input yields TT_EOF.
     */
    public int nextToken() throws IOException
    {
    	int i = firstSignificant();
    	
    	if (i == -1) {
    	    ttype = TT_EOF;
    	}
    	else if (Character.isJavaIdentifierStart((char)i)) {
    	    id = readId(i);
    	    ttype = TT_ID;
    	}
    	else if (i == '.') {
    	    ttype = TT_DOT;
    	}
        else if (i == '|') {
            ttype = TT_OR;
        }
        else if (i == '-') {
    	    if (reader.read() == '>')
    	        ttype = TT_ARROW;
    	    else
                ttype = TT_UNDEFINED;
    	}
	    else if (i == '\'') {
            ch = readChar();
            // After a literal such as 'a', the next significant character decides whether this is
            // a range: for 'a' - 'z' the "-" must be followed, after optional whitespace or
            // comments, by the opening quote of the upper bound.
            int c = firstSignificant();
            if (c == '-') {
                if (firstSignificant() != '\'') 
                    throw new TokenizerException("Incomplete character range");
                chRange[0] = ch;
                chRange[1] = readChar();
                // Equal bounds pass this check, so 'x'-'x' is a one-character range.
                if (chRange[0] > chRange[1])
                    throw new TokenizerException(
                            "Ill-formed character range: From is bigger than To");
                ttype = TT_CHAR_RANGE;
            }
        	else {
        	    // At end of input nothing is pushed back, so the next token is end of input.
        	    if (c != -1)
        	        reader.unread(c);
        	    ttype = TT_CHAR;
        	}
    	}
    	else if (i == '"')  {
    	    str = readString();
    	    ttype = TT_STRING;
    	}
    	else if (i == '{') {
    	    str = readCodeBlock();
    	    ttype = TT_CODEBLOCK;
    	}
        else if (i == '%') {
            ttype = TT_PERCENT;
    	}
    	else
    	    ttype = TT_UNDEFINED;
    	
    	return ttype;
    }

    public String lastId()
    {
        return id;
    }

    public String lastString()
    {
        return str;
    }

    public char lastChar()
    {
        return ch;
    }

    public char[] lastCharRange()
    {
        return chRange;
    }
    
    public int tokenType()
    {
        return ttype;
    }
    
    public int lineNumber()
    {
        return ln;
    }

    /**
     * Returns the first character that is neither whitespace nor part of a comment, or -1 at end
     * of input; a "/" not followed by "*" is returned as is, with its follower pushed back.
     */
    private int firstSignificant() throws IOException
    {
        int c;
        while ( (c = reader.read()) != -1 ) {
            if (Character.isWhitespace((char)c)) {
                if (c == '\n') ln++;
                continue;
            } else if (c == '#') {
                while ((c = reader.read()) != -1) {
                    if (c == '\n') {
                        ln++; 
                        break;
                    }
                }
                // End of input inside a "#" comment ends the scan with -1.
                if (c == -1) break;
            } else if (c != '/')
                break;
            else {
                int next = reader.read();
                // Remembered so an unterminated comment is reported at the line where it began
                // rather than at end of input.
                int oldln = ln;
                if (next == '*') {
                    // read multi-line comment
                    int nextToLast = 0;
                    boolean closed = false;
                    do {
                        c = reader.read();
                        if (c == '\n') ln++;
                        else if (c != -1) {
                            if (nextToLast == '*') {
                                if (c == '/')
                                    closed = true;
                                else
                                    nextToLast = c;
                            }
                            else
                                nextToLast = c;
                        }
                        else
                            throw new TokenizerException("Unclosed comment starting at line " + oldln);
                    } while (!closed);
                } else {
                    // not a comment
                    reader.unread(next);
                    break;
                }
            }
        }
        return c;
    }

    /**
     * Starts from the already-read first character and appends identifier parts, pushing back the
     * first character that is not one so it begins the next token.
     */
    private String readId(int i) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        sb.append((char)i);
        int c;
        while ((c = reader.read()) != -1) {
            if (Character.isJavaIdentifierPart((char)c))
                sb.append((char)c);
            else {
                reader.unread(c);
                break;
            }
        }
        return sb.toString();
    }

    class TokenizerException extends RuntimeException
    {
        TokenizerException(String msg)
        {
            super("@line "+ln+": "+msg);
        }
    }

    private static boolean isCharInRange(char c, char from, char to)
    {
        return (c >= from) && (c <= to);
    }

    char readUnicode() throws IOException
    {
        String badEscapeSequence = "bad unicode escape sequence";
        char[] cc = new char[4];
        
        cc[0] = (char)reader.read();
        cc[1] = (char)reader.read();
        cc[2] = (char)reader.read();
        cc[3] = (char)reader.read();
        
        for (int i = 0; i < 4; i++) {
            char ch = cc[i];
            if (!isCharInRange(ch, '0', '9') &&
                !isCharInRange(ch, 'A', 'F') &&
                !isCharInRange(ch, 'a', 'f')) 
            {
                throw new TokenizerException(badEscapeSequence);
            }
        }
        // For example "0041" parses to 65, the character 'A'.
        int c = Integer.valueOf(new String(cc), 16);
        
        // Well-formed hex is still rejected when Unicode leaves that code point unassigned.
        if (!Character.isDefined(c))
            throw new TokenizerException(badEscapeSequence);
        return (char) c;
    }

    private char readEscape() throws IOException
    {
        char escChar;
        switch ((char)reader.read()) {
            case '\'' :  escChar = '\''; break;
            case '\"' :  escChar = '\"'; break;
            case '\\' :  escChar = '\\'; break;
            case 'r' :   escChar = '\r'; break;
            case 'n' :   escChar = '\n'; break;
            case 't' :   escChar = '\t'; break;
            case 'u' :   escChar = readUnicode(); break;
            default :    throw new TokenizerException("unknown escape sequence");
        }
        return escChar;
    }

    /**
     * Reads one possibly escaped character plus the closing quote; the opening quote was consumed
     * by the caller, so 'ab' fails as malformed.
     */
    private char readChar() throws IOException
    {
        char c;
        int tok = reader.read();
        
        if (tok == -1)
            throw new TokenizerException("unterminated character literal");
        
        if ((char)tok != '\\')
            c = (char)tok;
        else
            c = readEscape();
        
        if (reader.read() != '\'')
            throw new TokenizerException("malformed character literal");
        
        return c;
    }

    /**
     * Collects characters up to the next unescaped double quote; escapes are decoded, so \" does
     * not end the string, and raw newlines are kept.
     */
    private String readString() throws IOException
    {
        int tok;
        StringBuilder sb = new StringBuilder();
        
        while ((tok = reader.read()) != -1) {
            char c = (char) tok;
            if (c == '"') 
                return sb.toString();
            else {
                if (c == '\n') 
                    ln++;
                if (c == '\\')
                    c = readEscape();
                sb.append(c);
            } 
        }
        throw new TokenizerException("unterminated string literal");
    }

    private String readCodeBlock() throws IOException
    {
        int tok;
        StringBuilder sb = new StringBuilder();
        int nested = 0;
        
        // A second "{" right after the opening one switches to double-brace mode, where only "}}"
        // ends the block and single "}" are kept as text: "{{ a } b }}" yields " a } b ", while
        // "{x}" yields "x". Braces are not counted, so in single mode the first "}" ends the
        // block.
        tok = reader.read();
        if (tok == '{')
        	nested = 1;
        else
        	reader.unread(tok);
        
        while ((tok = reader.read()) != -1) {
            char c = (char) tok;
            if (c == '}') {
            	if (nested == 0)
            		return sb.toString();
            	tok = reader.read();
            	if (tok == '}')
            		return sb.toString();
            	reader.unread(tok);
            }
            if (c == '\n') 
                ln++;
            sb.append(c);
        }
        throw new TokenizerException("unterminated code-block");
    }
    
    /**
     * Exposes the pushback reader itself, so characters pushed back after the last token are still
     * seen by whoever reads from it.
     */
    Reader getReader()
    {
        return reader;
    }
}
