/*
 * Token iterator whose current() gives the token before the parser advances with next().
 */
package tomato;

import java.util.Iterator;

public interface Lexer extends Iterator<Token> {
	
	public Token current();
}
