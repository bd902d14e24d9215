package DaldaBex;

// Base of the output sinks: holds the component that owns the sink.
class SinkBase {
  protected Object parent;

  SinkBase(Object parent) {
    this.parent = parent;
  }
}
