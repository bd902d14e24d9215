package DaldaBex;

public interface RowListener {

  void onPushRow(RequestContext output) throws ODataException;
}
