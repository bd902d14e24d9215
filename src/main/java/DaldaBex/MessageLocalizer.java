package DaldaBex;

public interface MessageLocalizer
{
   String localize(String objectName, String message);
}
