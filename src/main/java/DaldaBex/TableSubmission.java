/*
 * Holds a submission's context, its table request and whether it is sent as a batch; all three are
 * set once in the constructor.
 */
package DaldaBex;

class TableSubmission
    {
        private final SubmitContext context;
        private final TableRequest request;
        private final boolean batch;

        public TableSubmission(SubmitContext context, TableRequest request, boolean batch)
        {
            this.context = context;
            this.request = request;
            this.batch = batch;
        }
    }
