package DaldaBex;

public class ReturnType {
  public String entitySet, entitySetPath, type;
}
