package tomato;

import java.util.List;

/**
 * An LR(0) item: a production with a dot position in its right-hand side. Items order by
 * production, then by dot position, consistently with equals.
 */
public class LR0Item implements Comparable {

    private Production production;

    private int dotPosition;

    public LR0Item(Production production, int dotPosition) {
        this.production = production;
        this.dotPosition = dotPosition;
    }

    public Production production() {
        return production;
    }

    public int dotPosition() {
        return dotPosition;
    }

    /** True when the dot stands after the whole right-hand side. */
    public boolean isCompleted() {
        return dotPosition == production.rhs().size();
    }

    public int compareTo(Object o) {
        LR0Item y = (LR0Item) o;
        int c = production.compareTo(y.production);
        // Items of one production order by dot, so E -> . id comes before E -> id . in a state.
        return c != 0 ? c : dotPosition - y.dotPosition;
    }

    public boolean equals(Object o) {
        // The instanceof test runs first, so compareTo never casts a non-item.
        return o instanceof LR0Item && compareTo(o) == 0;
    }

    public int hashCode() {
        // Built from the production's id and the dot, the same parts compareTo orders by.
        return production.id() * 31 + dotPosition;
    }

    /** E.g. <code>E -> E . plus E</code>. */
    public String toString() {
        StringBuilder sb = new StringBuilder(production.lhs() + " ->");
        List rhs = production.rhs();
        // Runs one past the last symbol so that a dot at the end is still printed.
        for(int i=0; i<=rhs.size(); i++) {
            if(i == dotPosition)
                sb.append(" .");
            if(i < rhs.size())
                sb.append(" ").append(rhs.get(i));
        }
        return sb.toString();
    }
}
