/*
 * Turns one SQL statement into a token list and then walks that list by recursive descent. It
 * fills an ExtendedQuery and hands it, with its operation type, to the QueryRequest. Each token
 * carries a kind letter: i for a word, n for a number, s for a single-quoted string, q for a
 * quoted name, o for an operator and e for the end. Expression parsing runs from OR down through
 * AND, NOT, predicates, + and -, * / %, unary signs and primaries, and arithmetic becomes EXPR
 * function calls.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// Hand-written parser of the SQL the driver runs: SELECT, INSERT, UPDATE, DELETE, EXECUTE and {call ...}
class SqlParser {
  /**
   * These words cannot be unquoted names or aliases; quoting one (kind q) lifts the restriction.
   */
  private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "BY", "LIMIT",
      "OFFSET", "AND", "OR", "NOT", "IN", "IS", "LIKE", "BETWEEN", "AS", "ASC", "DESC", "ON", "JOIN", "UNION", "SET", "VALUES");

  private record Token(char kind, String text, int pos) {
  }

  private final String sql;
  private final List<Object> params;
  private final List<Token> tokens = new ArrayList<>();
  private int index;
  /**
   * Counts the ? placeholders read so far, and so gives the index of the next value in params.
   */
  private int paramCount;

  SqlParser(String sql, List<Object> params) throws ODataException {
    this.sql = sql;
    this.params = params;
    // Tokenizing runs at once, so lexical errors are thrown from the constructor.
    tokenize();
  }

  private ODataException error(String message) {
    return new ODataException("SQL Exception", "Malformed SQL statement: " + message);
  }

  private void tokenize() throws ODataException {
    int i = 0, n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
      } else if (sql.startsWith("--", i)) {
        // A -- comment runs up to the newline and produces no token.
        while (i < n && sql.charAt(i) != '\n') {
          i++;
        }
      } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
        // Words may contain letters, digits, _, @, # and $, but they cannot start with a digit or
        // $.
        while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) {
          i++;
        }
        tokens.add(new Token('i', sql.substring(start, i), start));
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
        // Digits and dots are taken greedily, so "1.2.3" becomes a single token.
        while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
          i++;
        }
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
          // An exponent may carry a sign: in "1e-5" the e and the - are consumed together.
          i += (i + 1 < n && "+-".indexOf(sql.charAt(i + 1)) >= 0) ? 2 : 1;
          while (i < n && Character.isDigit(sql.charAt(i))) {
            i++;
          }
        }
        tokens.add(new Token('n', sql.substring(start, i), start));
      } else if (c == '\'' || c == '"' || c == '[' || c == '`') {
        // Quoted text ends at the same character that opened it, except that [ ends at ]; a
        // doubled closer stands for one literal closer, so 'it''s' yields it's.
        char close = c == '[' ? ']' : c;
        StringBuilder text = new StringBuilder();
        for (i++; ; i++) {
          if (i >= n) {
            // Reaching the end without a closer fails, reporting the 1-based position of the
            // opening character.
            throw error("unclosed " + c + " at position " + (start + 1) + ".");
          }
          if (sql.charAt(i) == close) {
            if (i + 1 < n && sql.charAt(i + 1) == close) {
              i++;
            } else {
              break;
            }
          }
          text.append(sql.charAt(i));
        }
        i++;
        // Only single quotes make string values; double quotes, brackets and backticks make quoted
        // names.
        tokens.add(new Token(c == '\'' ? 's' : 'q', text.toString(), start));
      } else if (i + 1 < n && Set.of("<=", ">=", "<>", "!=").contains(sql.substring(i, i + 2))) {
        i += 2;
        tokens.add(new Token('o', sql.substring(start, i), start));
      } else if ("=<>+-*/%(),.;?{}".indexOf(c) >= 0) {
        i++;
        tokens.add(new Token('o', String.valueOf(c), start));
      } else {
        throw error("unexpected character '" + c + "' at position " + (i + 1) + ".");
      }
    }
    // An end token is always appended, so peek after the last real token returns kind e instead of
    // running past the list.
    tokens.add(new Token('e', "", n));
  }

  private Token peek() {
    return tokens.get(index);
  }

  private boolean isWord(Token t, String word) {
    return t.kind() == 'i' && t.text().equalsIgnoreCase(word);
  }

  private boolean accept(String text) {
    Token t = peek();
    // Operators must match exactly; words match regardless of case and only against word tokens,
    // so accept("SELECT") never matches a quoted name.
    if (t.kind() == 'o' ? t.text().equals(text) : isWord(t, text)) {
      index++;
      return true;
    }
    return false;
  }

  private void expect(String text) throws ODataException {
    if (!accept(text)) {
      throw unexpected();
    }
  }

  private ODataException unexpected() {
    Token t = peek();
    // Positions in error messages are 1-based.
    return error(t.kind() == 'e' ? "unexpected end of statement." : "unexpected '" + t.text() + "' at position " + (t.pos() + 1) + ".");
  }

  private String identifier() throws ODataException {
    Token t = peek();
    // A name is any quoted name or any word not in RESERVED, so a reserved word has to be quoted
    // to serve as a name.
    if (t.kind() == 'q' || (t.kind() == 'i' && !RESERVED.contains(t.text().toUpperCase(Locale.ROOT)))) {
      index++;
      return t.text();
    }
    throw unexpected();
  }

  private boolean atIdentifier() {
    Token t = peek();
    return t.kind() == 'q' || (t.kind() == 'i' && !RESERVED.contains(t.text().toUpperCase(Locale.ROOT)));
  }

  void parse(QueryRequest request) throws ODataException {
    ExtendedQuery query = new ExtendedQuery();
    OperationType operation;
    // The first token picks the statement kind; {call ...} is the ODBC escape form.
    if (accept("{")) {
      expect("call");
      operation = execute(query, true);
      expect("}");
    } else if (accept("SELECT")) {
      operation = OperationType.SELECT;
      select(query);
    } else if (accept("INSERT")) {
      operation = OperationType.INSERT;
      insert(query);
    } else if (accept("UPDATE")) {
      operation = OperationType.UPDATE;
      query.parentQuery = table(false);
      expect("SET");
      // values is the same list object as columns, so the assignments added to columns are the
      // values to set.
      query.values = query.columns;
      do {
        assignment(query);
      } while (accept(","));
      where(query);
    } else if (accept("DELETE")) {
      operation = OperationType.DELETE;
      expect("FROM");
      query.parentQuery = table(true);
      where(query);
    } else if (accept("EXECUTE") || accept("EXEC")) {
      operation = execute(query, false);
    } else {
      throw unexpected();
    }
    // One trailing semicolon is allowed, and any token after it is an error.
    accept(";");
    if (peek().kind() != 'e') {
      throw unexpected();
    }
    request.setParsed(operation, query);
  }

  private void select(ExtendedQuery query) throws ODataException {
    query.distinct = accept("DISTINCT");
    do {
      if (accept("*")) {
        query.columns.add(new AllColumnsClause(null));
        continue;
      }
      // Spots t.* by looking two tokens ahead before trying to parse an expression.
      if (atIdentifier() && tokens.get(index + 1).text().equals(".") && tokens.get(index + 2).text().equals("*")) {
        query.columns.add(new AllColumnsClause(identifier()));
        // identifier already consumed the table name; this skips the dot and the star.
        index += 2;
        continue;
      }
      Expression item = expression();
      // Only a PropertyExpression can be a select item; anything else is rejected.
      if (!(item instanceof PropertyExpression)) {
        throw error("the select item " + item + " is not supported.");
      }
      // An alias is taken after AS, or whenever the next token is an unreserved name, so SELECT a
      // b gives a the alias b.
      if (accept("AS") || atIdentifier()) {
        ((PropertyExpression) item).setAlias(identifier());
      }
      query.columns.add((PropertyExpression) item);
    } while (accept(","));
    if (accept("FROM")) {
      query.parentQuery = table(true);
    }
    where(query);
    if (accept("GROUP")) {
      expect("BY");
      do {
        query.groupBy.add(expression());
      } while (accept(","));
    }
    if (accept("HAVING")) {
      query.having = expression();
    }
    if (accept("ORDER")) {
      expect("BY");
      do {
        Expression item = expression();
        // DESC sets descending order; otherwise an optional ASC is skipped and the order is
        // ascending.
        SortDirection direction = accept("DESC") ? SortDirection.Desc : SortDirection.Asc;
        if (direction == SortDirection.Asc) {
          accept("ASC");
        }
        query.orderBy.add(new OrderByItem(item, direction, false, false));
      } while (accept(","));
    }
    if (accept("LIMIT")) {
      query.limit = count();
    }
    // OFFSET is checked only after LIMIT, so writing OFFSET before LIMIT fails at the
    // end-of-statement check.
    if (accept("OFFSET")) {
      query.offset = count();
    }
  }

  private int count() throws ODataException {
    Expression value = primary();
    // Only a literal that evaluates to an Integer or Long passes; negatives and other values fail.
    Object number = (value instanceof Literal) ? ((Literal) value).evaluate(null, null) : null;
    if (!(number instanceof Integer || number instanceof Long) || ((Number) number).longValue() < 0) {
      throw error("LIMIT and OFFSET take a whole number, not " + value + ".");
    }
    // Values above Integer.MAX_VALUE are clamped, so 5000000000 becomes 2147483647.
    return (int) Math.min(Integer.MAX_VALUE, ((Number) number).longValue());
  }

  private void where(QueryContext query) throws ODataException {
    if (accept("WHERE")) {
      query.where = expression();
    }
  }

  private ParentQuery table(boolean withAlias) throws ODataException {
    List<String> parts = new ArrayList<>();
    do {
      parts.add(identifier());
    } while (accept("."));
    // At most three dotted parts are allowed.
    if (parts.size() > 3) {
      throw error("the table name " + String.join(".", parts) + " has too many parts.");
    }
    String alias = withAlias && (accept("AS") || atIdentifier()) ? identifier() : null;
    int n = parts.size();
    // Parts fill from the right, so the last part is always the table: a.b gives (null, a, b,
    // alias), and a.b.c gives (a, b, c, alias).
    return new ParentQuery(n > 2 ? parts.get(0) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1), alias);
  }

  private void insert(QueryContext query) throws ODataException {
    expect("INTO");
    query.parentQuery = table(false);
    query.values = query.columns;
    List<ColumnRef> columns = new ArrayList<>();
    expect("(");
    do {
      columns.add(new ColumnRef(identifier()));
    } while (accept(","));
    expect(")");
    expect("VALUES");
    expect("(");
    // One value is read for each listed column, so too few or too many values fail at the expected
    // comma or ')'.
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        expect(",");
      }
      columns.get(i).setExpression(expression());
      query.columns.add(columns.get(i));
    }
    expect(")");
  }

  private void assignment(QueryContext query) throws ODataException {
    ColumnRef column = new ColumnRef(identifier());
    expect("=");
    column.setExpression(expression());
    query.columns.add(column);
  }

  // EXECUTE name a = 'x', b = 'y' (or positional values); {call name(?, ?)}
  private OperationType execute(QueryContext query, boolean call) throws ODataException {
    query.parentQuery = table(false);
    query.values = query.columns;
    // For {call}, parameters need parentheses and () means none; for EXECUTE, parameters follow
    // unless the statement ends right after the name.
    if (call ? accept("(") && !accept(")") : peek().kind() != 'e' && !peek().text().equals(";")) {
      do {
        // name = value makes a named parameter; anything else is a positional value.
        if (atIdentifier() && tokens.get(index + 1).text().equals("=")) {
          assignment(query);
        } else {
          Expression value = expression();
          if (!(value instanceof PropertyExpression)) {
            throw error("the parameter value " + value + " is not supported.");
          }
          query.columns.add((PropertyExpression) value);
        }
      } while (accept(","));
      if (call) {
        expect(")");
      }
    }
    return OperationType.EXECUTE;
  }

  private Expression expression() throws ODataException {
    Expression left = and();
    while (accept("OR")) {
      // Left-associative: a OR b OR c nests as ((a OR b) OR c).
      left = new LogicalOp(LogicalOperator.Or, left, and());
    }
    return left;
  }

  private Expression and() throws ODataException {
    Expression left = not();
    while (accept("AND")) {
      left = new LogicalOp(LogicalOperator.And, left, not());
    }
    return left;
  }

  private Expression not() throws ODataException {
    // NOT recurses, so NOT NOT x becomes two nested NotOps.
    return accept("NOT") ? new NotOp(not()) : predicate();
  }

  private Expression predicate() throws ODataException {
    Expression left = additive();
    // A NOT at this point must be followed by IN, LIKE or BETWEEN, or the statement fails below.
    boolean not = accept("NOT");
    if (accept("IN")) {
      ArrayLiteral list = new ArrayLiteral(null);
      expect("(");
      do {
        list.add(expression());
      } while (accept(","));
      expect(")");
      return new BinaryOp(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, list);
    }
    if (accept("LIKE")) {
      BinaryOp like = new BinaryOp(left, ComparisonOperator.LIKE, additive());
      return not ? new NotOp(like) : like;
    }
    if (accept("BETWEEN")) {
      Expression low = additive();
      // The bounds are parsed by additive, so this AND belongs to BETWEEN and is not taken by
      // and(); x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5, with the same left expression in both
      // comparisons.
      expect("AND");
      Expression range = new LogicalOp(LogicalOperator.And, new BinaryOp(left, ComparisonOperator.BIGGER_EQUAL, low),
          new BinaryOp(left, ComparisonOperator.SMALLER_EQUAL, additive()));
      return not ? new NotOp(range) : range;
    }
    if (not) {
      throw unexpected();
    }
    if (accept("IS")) {
      boolean isNot = accept("NOT");
      Literal right;
      if (accept("NULL")) {
        right = new Literal(DataType.NULL, null);
      } else if (isWord(peek(), "TRUE") || isWord(peek(), "FALSE")) {
        right = new Literal(DataType.BOOLEAN, tokens.get(index++).text());
      } else {
        throw unexpected();
      }
      return new BinaryOp(left, isNot ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, right);
    }
    // The two arrays pair up by index, and both != and <> map to NOT_EQUAL.
    String[] ops = {"=", "<>", "!=", ">", ">=", "<", "<="};
    ComparisonOperator[] operators = {ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL, ComparisonOperator.NOT_EQUAL,
        ComparisonOperator.BIGGER, ComparisonOperator.BIGGER_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.SMALLER_EQUAL};
    for (int i = 0; i < ops.length; i++) {
      if (accept(ops[i])) {
        return new BinaryOp(left, operators[i], additive());
      }
    }
    return left;
  }

  private static Expression arithmetic(String op, Expression left, Expression right) {
    ExpressionList<Operand> args = new ExpressionList<>();
    args.add(new Literal(DataType.STRING, op));
    args.add(left);
    args.add(right);
    // Arithmetic becomes EXPR(op, left, right), so a + 1 is EXPR('+', a, 1).
    return new FunctionCall("EXPR", args);
  }

  private Expression additive() throws ODataException {
    Expression left = term();
    while (peek().text().equals("+") || peek().text().equals("-")) {
      left = arithmetic(tokens.get(index++).text(), left, term());
    }
    return left;
  }

  private Expression term() throws ODataException {
    Expression left = unary();
    while (peek().kind() == 'o' && "*/%".contains(peek().text())) {
      left = arithmetic(tokens.get(index++).text(), left, unary());
    }
    return left;
  }

  private Expression unary() throws ODataException {
    if (accept("-")) {
      if (peek().kind() == 'n') {
        // A minus directly before a number folds into the literal, so -5 is the NUMBER "-5"; any
        // other operand becomes 0 - x.
        return new Literal(DataType.NUMBER, "-" + tokens.get(index++).text());
      }
      return arithmetic("-", new Literal(DataType.NUMBER, "0"), unary());
    }
    accept("+");
    return primary();
  }

  private Expression primary() throws ODataException {
    Token t = peek();
    if (t.kind() == 'n') {
      index++;
      try {
        return new Literal(DataType.NUMBER, t.text());
      } catch (NumberFormatException ex) {
        throw error("bad number " + t.text() + " at position " + (t.pos() + 1) + ".");
      }
    }
    if (t.kind() == 's') {
      index++;
      return new Literal(DataType.STRING, t.text());
    }
    if (accept("?")) {
      // A placeholder with no matching value gets null, and the counter still advances.
      Object value = (params != null && paramCount < params.size()) ? params.get(paramCount) : null;
      paramCount++;
      return Literal.of(value);
    }
    if (accept("(")) {
      Expression inner = expression();
      expect(")");
      return inner;
    }
    if (accept("NULL")) {
      return new Literal(DataType.NULL, null);
    }
    if (isWord(t, "TRUE") || isWord(t, "FALSE")) {
      index++;
      return new Literal(DataType.BOOLEAN, t.text());
    }
    String name = identifier();
    // Only an unquoted name followed by ( is a function call.
    if (t.kind() == 'i' && accept("(")) {
      ExpressionList<Operand> args = new ExpressionList<>();
      // CAST(x AS type) keeps the type as one string literal; type arguments are joined from their
      // tokens without spaces, so VARCHAR ( 20 ) becomes "VARCHAR(20)".
      if (name.equalsIgnoreCase("CAST")) {
        args.add(expression());
        expect("AS");
        StringBuilder type = new StringBuilder(identifier());
        if (accept("(")) {
          type.append('(');
          while (!accept(")")) {
            if (peek().kind() == 'e') {
              throw unexpected();
            }
            type.append(tokens.get(index++).text());
          }
          type.append(')');
        }
        args.add(new Literal(DataType.STRING, type.toString()));
      } else if (accept("*")) {
        args.add(new AllColumnsClause(null));
      } else if (!peek().text().equals(")")) {
        do {
          if (accept("DISTINCT")) {
            ExpressionList<Operand> inner = new ExpressionList<>();
            inner.add(expression());
            args.add(new FunctionCall("DISTINCT", inner));
          } else {
            args.add(expression());
          }
        } while (accept(","));
      }
      expect(")");
      return new FunctionCall(name, args);
    }
    // a.b is column b qualified by table a.
    if (accept(".")) {
      return new ColumnRef(new TableRef((String) null, name), identifier());
    }
    return new ColumnRef(name);
  }
}
