package DaldaBex;

/**
 * An operand is both a record source and a value set, and declares nothing of its own.
 */
public interface Operand extends RecordSource, ValueSet {
}
