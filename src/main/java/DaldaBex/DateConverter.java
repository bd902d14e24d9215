package DaldaBex;

public class DateConverter {
}
