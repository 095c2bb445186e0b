package tomato;

import java.util.Iterator;

/**
 * SLR(1) builder.
 */
public class SLR1TableBuilder extends LR0TableBuilder
{
    /**
     * Selects the terminal symbol of the follow set of the production lhs.
     */
    protected Iterator selectReduceTerminals(LR0Item x)
    {
        // SLR(1) reduces on each terminal in FOLLOW(lhs) instead of on every terminal.
        return g.follow(x.production().lhs()).iterator();
    }
}
