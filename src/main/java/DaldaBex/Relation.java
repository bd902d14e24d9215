package DaldaBex;

/**
 * A join relation, seen from the sub-request on one of its sides.
 */
class Relation {
    private final SubRequest request;

    Relation(SubRequest request) {
        this.request = request;
    }

    public SubRequest getRequest() {
        return request;
    }
}
