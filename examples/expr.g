%
# An ambiguous expression grammar over identifier terminals.
E -> E plus E | E times E | id .
%
