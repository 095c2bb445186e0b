/*
 * Lexed token: its text, its name, and the code the parser uses for table lookup.
 */
package tomato;

public interface Token {
	
	public CharSequence content();
		
	public String name();
	
	public int code();	
}
