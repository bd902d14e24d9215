/*
 * Finds the procedure named by the query's table among the configured procedures. Each query
 * column is bound to an input parameter, by position for a literal and by name otherwise. The
 * values become OData literals in one GET call, and each returned row is cast into the procedure's
 * non-input columns.
 */
package DaldaBex;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A procedure: a function import of $metadata. EXECUTE Fn a = 'x' or {call Fn(?)} runs GET {Url}Fn(a='x'); the entities it returns are its rows. */
public class FunctionImportQuery extends QueryAdapter {

  @Override
  public QueryResult read(QueryStatement statement, QueryPlan plan) throws Exception {
    QueryContext query = statement.getQueryContext();
    ProcedureDescriptor procedure = null;
    for (ProcedureDescriptor p : config.getProcedures(config.getCatalog(), config.getDefaultSchema(), null)) {
      // With several case-insensitive matches, the last one listed wins.
      procedure = p.getName().equalsIgnoreCase(query.getTableName()) ? p : procedure;
    }
    if (procedure == null) {
      throw new ODataException("SQL Exception", "The procedure " + query.getTableName() + " was not found.");
    }
    List<ProcedureParameter> inputs = new ArrayList<>(), columns = new ArrayList<>();
    for (ProcedureParameter a : procedure.parameters) {
      (a.getParameterKind() == DatabaseMetaData.procedureColumnIn ? inputs : columns).add(a);
    }
    // Makes sure there is one trailing slash before the procedure name is appended.
    String url = config.get("Url").endsWith("/") ? config.get("Url") : config.get("Url") + "/";
    double version = StringUtils.toDouble(ContextSetup.getVersion(config, url), 4.0, Locale.US);
    StringBuilder args = new StringBuilder();
    int position = 0;
    for (PropertyExpression p : query.getColumns()) {
      ProcedureParameter parameter = null;
      if (p instanceof Literal) {
        // The position counts all query columns, so the second column, if it is a literal, binds
        // the second input.
        parameter = position < inputs.size() ? inputs.get(position) : null;
      } else {
        for (ProcedureParameter a : inputs) {
          // Names are compared ignoring case; the last match wins.
          parameter = a.getName().equalsIgnoreCase(p.getName()) ? a : parameter;
        }
      }
      if (parameter == null) {
        // A missing positional slot is reported by its 1-based number, a missing name by the name.
        throw new ODataException("SQL Exception", "The procedure " + procedure.getName() + " has no parameter " + (p instanceof Literal ? "" + (position + 1) : p.getName()) + ".");
      }
      Object value = p instanceof Literal ? p.evaluate(null, null) : p.getExpression().evaluate(null, null);
      // Arguments join as name=literal pairs separated by commas; a null value is written as the
      // word null.
      args.append(position++ > 0 ? "," : "").append(parameter.getName()).append('=')
          .append(value == null ? "null" : ODataValueFormatter.toODataLiteral(parameter.getAttribute("other:odataparamtype"), value.toString(), version, "", false));
    }
    RequestContext context = new RequestContext(config, new ConnectionProperties());
    new ODataService(context).execute(url + procedure.getName() + "(" + args + ")", "direct", "GET");

    // the rows in the columns of the returned entity type
    List<Object[]> rows = new ArrayList<>();
    // Each property is read by its column's name and cast to that column's declared type.
    for (ConnectionProperties row : context.getRows()) {
      Object[] values = new Object[columns.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = ValueConverter.cast(row.get(columns.get(i).getName()), ValueType.of(columns.get(i).getDataType()));
      }
      rows.add(values);
    }
    return new RowQueryResult(columns.toArray(new ColumnDefinition[0]), rows);
  }
}
