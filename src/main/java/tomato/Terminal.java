/*
 * Terminal grammar symbol: isTerminal is true and asTerminal returns itself instead of null.
 */
package tomato;

public class Terminal extends Symbol
{
    public Terminal(String s, int c)
    {
        super(s, c);
    }

    public boolean isTerminal()
    {
        return true;
    }

    public Terminal asTerminal()
    {
        return this;
    }
}
