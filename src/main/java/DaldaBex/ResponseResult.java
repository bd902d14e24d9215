package DaldaBex;

/** A parsed response: the $metadata model, or another result of a request. */
public class ResponseResult {
}
