package DaldaBex;

/** A stored procedure of the service (a function or action import), with its "other:*" attributes. */
public class ProcedureDescriptor extends TableDescriptor {
  public ProcedureParameter[] parameters = new ProcedureParameter[0];

  public ProcedureDescriptor(String catalog, String schema, String name) {
    super(catalog, schema, name);
  }
}
