package DaldaBex;

/** Settings of the provider itself, read through ConnectionSettings.getSetting. */
public enum ProviderSettingKey {
  SchemaProperty, ExpandAsteriskColumn
}
