package DaldaBex;

interface SourceConfig
  {
  ConnectionSettings getSettings();
  }
