package DaldaBex;

/**
 * Resolves classes through the default class finder, and resolves names to Objects
 * through the object lookup of the connection settings.
 */
class ClassResolver implements ClassFinder, ContextAware {
  private ClassFinder defaultLoader = ClassFinderFactory.getDefault();
  private ConfigSource context;

  public ClassResolver() {
  }

  @Override
  public Class findClass(String name) throws ODataException {
    return defaultLoader.findClass(name);
  }

  @Override
  public Object lookupObject(String name) throws ODataException {
    ObjectLookup lookup = ((ConnectionSettings)context).getObjectLookup();
    if (lookup == null) {
      return null;
    }

    try {
      return lookup.lookup(StringUtils.normalize(name), true);
    }
    catch (Exception x) {
      throw new ODataException("", ServiceException.messageOf(x), x);
    }
  }

  @Override
  public void setContext(ConfigSource context) {
    this.context = context;
  }
}
