package coreapi;

import java.util.List;

// The parameters of the procedure that a callable statement runs
public class ProcedureMetadata {

    private final List<ParameterInfo> parameters;

    public ProcedureMetadata(List<ParameterInfo> parameters) {
        this.parameters = parameters;
    }

    public List<ParameterInfo> getParameters() { return parameters; }
}
