package DaldaBex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** A procedure: a function import of $metadata. EXECUTE Fn a = 'x' or {call Fn(?)} runs GET {Url}Fn(a='x'); the entities it returns are its rows. */
public class FunctionImportQuery extends QueryAdapter {

  @Override
  public QueryResult read(QueryStatement statement, QueryPlan plan) throws Exception {
    QueryContext query = statement.getQueryContext();
    ConnectionProperties request = new ConnectionProperties();
    request.set("getfunctions", "true");
    ResponseReader reader = new ResponseReader();
    new RequestContext(config, request).execute(reader, request);
    Metadata metadata = reader.getMetadata();
    FunctionImport function = null;
    for (Schema schema : metadata.schemas) {
      for (FunctionImport f : schema.functions) {
        function = f.isImport && f.name.equalsIgnoreCase(query.getTableName()) ? f : function;
      }
    }
    if (function == null) {
      throw new ODataException("SQL Exception", "The procedure " + query.getTableName() + " was not found.");
    }
    StringBuilder args = new StringBuilder();
    int position = 0;
    for (PropertyExpression p : query.getColumns()) {
      Parameter parameter = null;
      if (p instanceof Literal) {
        parameter = position < function.parameters.size() ? function.parameters.get(position) : null;
      } else {
        for (Parameter a : function.parameters) {
          parameter = a.name.equalsIgnoreCase(p.getName()) ? a : parameter;
        }
      }
      if (parameter == null) {
        throw new ODataException("SQL Exception", "The procedure " + function.name + " has no parameter " + (p instanceof Literal ? "" + (position + 1) : p.getName()) + ".");
      }
      Object value = p instanceof Literal ? p.evaluate(null, null) : p.getExpression().evaluate(null, null);
      args.append(position++ > 0 ? "," : "").append(parameter.name).append('=')
          .append(value == null ? "null" : ODataValueFormatter.toODataLiteral(parameter.type, value.toString(), metadata.version, "", false));
    }
    String url = config.get("Url");
    RequestContext context = new RequestContext(config, new ConnectionProperties());
    new ODataService(context).execute((url.endsWith("/") ? url : url + "/") + function.name + "(" + args + ")", "direct", StringUtils.defaultIfEmpty(function.httpMethod, "GET"));

    // the columns: the properties of the returned entity type in their order, else what the rows hold
    List<String> names = new ArrayList<>();
    String type = function.returnType == null ? "" : function.returnType.replaceAll("^Collection\\((.*)\\)$", "$1");
    for (Schema schema : metadata.schemas) {
      for (Property property : schema.entityTypes.containsKey(type) ? schema.entityTypes.get(type).properties : new ArrayList<Property>()) {
        names.add(property.name);
      }
    }
    for (ConnectionProperties row : context.getRows()) {
      for (String name : row.getNames()) {
        if (!name.contains(":") && names.stream().noneMatch(name::equalsIgnoreCase)) {
          names.add(name);
        }
      }
    }
    ColumnDefinition[] columns = new ColumnDefinition[names.size()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = new ColumnDefinition(names.get(i), Types.VARCHAR, 0);
    }
    List<Object[]> rows = new ArrayList<>();
    for (ConnectionProperties row : context.getRows()) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < values.length; i++) {
        values[i] = row.get(names.get(i));
      }
      rows.add(values);
    }
    return new RowQueryResult(columns, rows);
  }
}
