package DaldaBex;

/**
 * A named part of a statement that reads one table.
 */
class SubRequest {
    private final String name;
    private final ParentQuery target;

    SubRequest(String name, ParentQuery target) {
        this.name = name;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public ParentQuery getTarget() {
        return target;
    }
}
