package DaldaBex;

public interface ConfigSource {
}
