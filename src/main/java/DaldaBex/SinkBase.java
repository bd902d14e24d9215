package DaldaBex;

// Base of the output sinks: holds the component that owns the sink.
class SinkBase {

  SinkBase(Object parent) {
  }
}
