package DaldaBex;

// The owner that an HttpComponent is created for.
public class ComponentContext {
}
