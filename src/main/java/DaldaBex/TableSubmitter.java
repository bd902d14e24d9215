/*
 * Base for submitters that keep a table request and a parent, leaving subclasses to build each
 * TableSubmission, which may throw.
 */
package DaldaBex;

abstract class TableSubmitter
    {
        protected final TableRequest request;
        protected final SubmitParent parent;

        protected TableSubmitter(TableRequest request, SubmitParent parent)
        {
            this.request = request;
            this.parent = parent;
        }

        protected abstract TableSubmission createSubmission(SubmitContext context, TableRequest request, boolean batch) throws Exception;
    }
