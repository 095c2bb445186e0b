// A calculator: the lines up to the first % line open the grammar handler class.
public class Calc extends tomato.GrammarHandler {
%
# One expression over integers, ended by a newline.
Line -> Expr '\n' { return _[0]; } .
Expr -> Expr '+' Term { return (Integer) _[0] + (Integer) _[2]; }
      | Expr '-' Term { return (Integer) _[0] - (Integer) _[2]; }
      | Term .
Term -> Term '*' Factor { return (Integer) _[0] * (Integer) _[2]; }
      | Factor .
Factor -> Number | '(' Expr ')' { return _[1]; } .
Number -> Number Digit { return (Integer) _[0] * 10 + (Integer) _[1]; }
        | Digit .
Digit -> '0'-'9' { return Integer.valueOf(_[0].toString()); } .
%
}
