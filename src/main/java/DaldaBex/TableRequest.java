package DaldaBex;

/**
 * The rows of one table to submit (INSERT, UPDATE or DELETE), with the query they come from.
 */
class TableRequest
    {
        private ParentQuery parentQuery;

        public void setParentQuery(ParentQuery parentQuery)
        {
            this.parentQuery = parentQuery;
        }
    }
