/*
 * Rewrites a query whose select list holds only MIN or MAX calls on one column into an outer
 * aggregate over an inner query that sorts by that column and keeps one row. isMinMaxCandidate
 * checks each select item and collects the calls that are not skipped into candidates;
 * rewriteMinMax then builds the inner and outer queries from them. buildPlan hands a node to the
 * base planner only when support is full or a partial support can be completed.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;

class MinMaxSortRewriter extends QueryRewriter {
	
	private static String minFunctionName = "MIN";
	
	private static String maxFunctionName = "MAX";

	private List<FunctionCall> candidates;

	public MinMaxSortRewriter(QueryInfo qryInfo, ProviderWrapper wrapper) {
		super(qryInfo, wrapper);
		candidates = new ArrayList<FunctionCall>();
	}
	
	/**
	 * True for a MIN or MAX call with exactly one argument that is a column reference; such a call
	 * joins candidates only when shouldSkip returns false, yet it still counts as a match.
	 */
	private boolean isMinMaxCandidate(Expression expr) throws Exception {
		FunctionInfo exprInfo = getFunctionInfo(expr);
		
		if (exprInfo == null) {
			return false;
		}
		
		if(!(StringUtils.equalsIgnoreCase(exprInfo.getName(), minFunctionName) || StringUtils.equalsIgnoreCase(exprInfo.getName(), maxFunctionName))) {
			return false;
		}
		
		ExpressionList subExprs = ((FunctionCall)expr).getArguments();
		if (subExprs == null || subExprs.size() != 1 || !(subExprs.get(0) instanceof ColumnRef)) {
			return false;
		}
		
		if (!shouldSkip(exprInfo))
			candidates.add((FunctionCall)expr);
			
		return true;
	}

	// Turns a MIN/MAX over a single column into a sorted inner query limited to one row.
	@Override
	protected Query rewriteMinMax(QueryInfo qryInfo) throws Exception {

		Query query = qryInfo.getNodeInfo().getNode().getQuery();
		
		// A non-select query, grouping, joins, an existing limit, more than one sort item, or a
		// source other than a plain table each make the method return null, so no rewrite is
		// produced.
		if (!(query instanceof SelectQuery)) {
			return null;
		}
		
		if (query.getGroupBy() != null && query.getGroupBy().size() > 0) {
			return null;
		}
		
		if (query.getJoins() != null && query.getJoins().size() > 0) {
			return null;
		}
		
		SelectQuery selectQuery = (SelectQuery)query;

		if (selectQuery.getLimit() != null) {
			return null;
		}
		
		ExpressionList orderbyItems = selectQuery.getOrderBy();
		
		if (orderbyItems != null && orderbyItems.size() > 1) {
			return null;
		}
		
		TableRef table = query.getFrom();
		if (table.isJoined() || table.isSubquery() || table.isFunctionCall() || table.isDerived())
			return null;
		
		// Every select item must match; one other column or expression ends the rewrite.
		for (SelectItem column : query.getColumns()) {
			if (!isMinMaxCandidate(column))
				return null;
		}
		
		ColumnRef baseColumn = null;
		FunctionCall baseCall = null;
		ExpressionList selectExprs = null;
		
		// All candidates must name the same column and the same function, compared ignoring case,
		// so MIN(a) with MAX(a), or MIN(a) with MIN(b), returns null. Each becomes a plain column
		// of the inner query carrying the call's alias.
		for (FunctionCall expr : candidates) {
			ExpressionList subExprs = expr.getArguments();
			
			if (subExprs == null || subExprs.size() > 1) {
				return null;
			}
			
			Expression subExpr = (Expression)subExprs.get(0);
			
			if (!(subExpr instanceof ColumnRef)) {
				return null;
			}
			
			ColumnRef src = (ColumnRef)subExpr;
			
			if (baseColumn == null) {
				baseColumn = src;
				baseCall = expr;
			}
			else {
				if (!StringUtils.equalsIgnoreCase(baseColumn.getColumnName(), src.getColumnName()) || !StringUtils.equalsIgnoreCase(baseCall.getName(), expr.getName())) {
					return null;
				}
			}
			
			ColumnRef innerColumn = new ColumnRef((TableRef)table.clone(), src.getColumnName(), expr.getAlias());
			
			if (selectExprs == null) {
				selectExprs = new ExpressionList<SelectItem>();
			}
			
			selectExprs.add(innerColumn);
		}
		
		// No candidate was collected, for example when every matching call was skipped.
		if (baseColumn == null) {
			return null;
		}
		
		boolean isMin = StringUtils.equalsIgnoreCase(baseCall.getName(), minFunctionName);
		
		SelectQuery innerQuery = (SelectQuery)query.clone();
		
		innerQuery.setColumns(selectExprs);
		
		ColumnRef sortExpr = new ColumnRef((TableRef)table.clone(), baseColumn.getColumnName());
		// Ascending order for MIN and descending for MAX put the wanted value first, so a limit of
		// one row yields it: SELECT MAX(price) p becomes SELECT MAX(p) p FROM (SELECT price p FROM
		// t ORDER BY price DESC LIMIT 1).
		OrderByItem sortItem = new OrderByItem(sortExpr, isMin ?  SortDirection.Asc : SortDirection.Desc, true, false);
		ExpressionList sortItems = new ExpressionList();
		sortItems.add(sortItem);
		innerQuery.setOrderBy(sortItems);
		
		innerQuery.setLimit(new Literal(DataType.NUMBER, "1"));
		
		
		// The outer query applies the same function to each inner alias and keeps that alias, so
		// result column names stay the same.
		ExpressionList selectItems = new ExpressionList();
		
		for(SelectItem expr : (ExpressionList<SelectItem>)selectExprs) {
			ExpressionList args = new ExpressionList<>();
			args.add(new ColumnRef(expr.getAlias()));
			
			FunctionCall func = new FunctionCall(isMin ? minFunctionName : maxFunctionName, args);
			func.setAlias(expr.getAlias());
			selectItems.add(func);
		}
		
		// The inner query is wrapped as a derived table under the original table's alias.
		TableRef fromExpr = new TableRef(innerQuery, table.getAlias());
		SelectQuery retVal = new SelectQuery(query.getContext()); 
		retVal.setFrom(fromExpr);
		retVal.setColumns(selectItems);
		
		return retVal;
	}

	@Override
	protected PlanNode buildPlan(PlanContext ctx, QueryInfo qryInfo, boolean treeRepresentation) throws Exception {

	
		NodeInfo currentNodeInfo = qryInfo.getNodeInfo();
		
		SupportInfo support = ctx.getSupport(currentNodeInfo);
		
		// Partial support is passed to a sub-tree builder and merged back, and planning goes on
		// only if the builder reports completion; no support gives null, and any other level goes
		// straight to the base planner.
		switch(support.getLevel()) {
			case Partial: {
				SubTreeBuilder subTreeBuilder = new SubTreeBuilder(currentNodeInfo.getNode().getCatalog(), ctx.getProvider(), ctx.getSettings());
				subTreeBuilder.build(support, false);
				SupportMerger.merge(support, subTreeBuilder.getNodes());
				if (subTreeBuilder.isComplete()) {
					return super.buildPlan(ctx, qryInfo, treeRepresentation);
				}
				return null;
			}
			case None: {
				return null;
			}
		}
		
		return super.buildPlan(ctx, qryInfo, treeRepresentation);
	}
		
}
