package DaldaBex;

public class ConfigOption {
}
