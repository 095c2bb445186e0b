package tomato;

import java.io.IOException;
import java.io.Reader;

/** This is a lexer thingy that works only for
 *  grammars in which the production symbols are the
 *  terminals (by name e.g. '(' or '+' etc.) and literaly
 *  stuff such as 'if' or 'while' need to be handled outside
 *  of the Lexer (which can be done easily by adding non-terminals
 *  that have a terminal and an associated action).  For a lexer that
 *  handles literals automatically, see other implementation of Lexer.
 */
public class BasicLexer implements Lexer {

    Grammar _g;

    Token _current;

    Reader _reader;

    int _lineNum;

    // TODO: use map for unicode or something.
    Token _charToTokenMap[];

    Token _eof;

    public BasicLexer(Grammar g) {
        setGrammar(g);
    }

    protected void setGrammar(Grammar g) {
        _g = g;
        // Only terminals named __CHAR_n with n below 256 can be lexed; any other terminal except
        // {eof} is rejected.
        _charToTokenMap = new Token[256];
        for(Terminal t: new IterableAdapter<Terminal>(g.terminals())) {
            String name = t.string();
            if(name.startsWith(GrammarBuilder.CHAR_PREFIX)) {
                int ascii = Integer.parseInt(name.substring(GrammarBuilder.CHAR_PREFIX.length()));
                if(ascii < 256) {
                    _charToTokenMap[ascii] = new CharToken((char)ascii, t);
                    continue;
                }
            }
            if(!name.equals(Grammar.ID_EOF_SYMBOL))
                throw new RuntimeException("can't handle this terminal: " + t);
        }
        _eof = new CharToken(g.eofSymbol());
    }

    public void reset(Reader r) {
        _lineNum = 1;
        _reader = r;
        // Loads the first token, so current is valid right after reset.
        next();
    }

    public int lineNumber() {
        return _lineNum;
    }

    public Token current() {
        return _current;
    }

    public void remove() {
    }

    public boolean hasNext() {
        if(_current == null)
            return false;
        // The eof token counts as not having a next, even though current returns it.
        return _current != _eof;
    }

    public Token next() {
        int c = read();
        if(c == -1)
            _current = _eof;
        else if(c < _charToTokenMap.length)
            _current = _charToTokenMap[c];
        else
            _current = null;
        if(_current == null) {
            throw new IllegalTokenException();
        }
        return _current;
    }

    private int read() {
        try {
            int ret = _reader.read();
            // The line count rises when the newline is read, so a newline token already reports
            // the next line.
            if(ret == '\n')
                _lineNum++;
            return ret;
        }
        catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    static class CharToken implements Token {
        String _c;
        Terminal _t;
        CharToken(Terminal t) {
            _c = t.string();
            _t = t;
        }
        CharToken(char c, Terminal t) {
            _c = new String(new char[]{c});
            _t = t;
        }
        public CharSequence content() {
            return _c;
        }
        public int code() {
            return _t.code();
        }
        public String name() {
            return _t.string();
        }
        public String toString() {
            return _c;
        }
        /**
         * The hash uses only the text and equals is not overridden, so equality is still by
         * identity.
         */
        public int hashCode() {
            return _c.hashCode();
        }
    }
}
