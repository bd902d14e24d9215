/*
 * Builds each table submission from the request only after setting this submitter's parent query
 * field on that request, so every TableSubmission sees it.
 */
package DaldaBex;

abstract class AbstractTableSubmitter extends TableSubmitter
    {
        private ParentQuery parentQuery = null;

        protected AbstractTableSubmitter(TableRequest request, SubmitParent parent)
        {
            super(request, parent);
        }
        
        @Override
        protected TableSubmission createSubmission(SubmitContext context, TableRequest request, boolean batch) throws Exception
        {
            request.setParentQuery(this.parentQuery);
            return new TableSubmission(context, request, batch);
        }
    }
