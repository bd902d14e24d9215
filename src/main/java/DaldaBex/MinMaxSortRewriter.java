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
		
		if (!(query instanceof SelectQuery)) {
			return null;
		}
		
		if (query.getGroupBy() != null && query.getGroupBy().size() > 0) {
			return null;
		}
		
		if (query.getJoins() != null && query.getJoins().size() > 0) {
			return null;
		}
		
		SelectQuery extendedQuery = (SelectQuery)query;

		if (extendedQuery.getLimit() != null) {
			return null;
		}
		
		ExpressionList orderbyItems = extendedQuery.getOrderBy();
		
		if (orderbyItems != null && orderbyItems.size() > 1) {
			return null;
		}
		
		TableRef topMember = query.getFrom();
		if (topMember.isJoined() || topMember.isSubquery() || topMember.isFunctionCall() || topMember.isDerived())
			return null;
		
		for (SelectItem column : query.getColumns()) {
			if (!isMinMaxCandidate(column))
				return null;
		}
		
		ColumnRef basePath = null;
		FunctionCall baseCall = null;
		ExpressionList selectExprs = null;
		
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
			
			if (basePath == null) {
				basePath = src;
				baseCall = expr;
			}
			else {
				if (!StringUtils.equalsIgnoreCase(basePath.getColumnName(), src.getColumnName()) || !StringUtils.equalsIgnoreCase(baseCall.getName(), expr.getName())) {
					return null;
				}
			}
			
			ColumnRef newPath = new ColumnRef((TableRef)topMember.clone(), src.getColumnName(), expr.getAlias());
			
			if (selectExprs == null) {
				selectExprs = new ExpressionList<SelectItem>();
			}
			
			selectExprs.add(newPath);
		}
		
		if (basePath == null) {
			return null;
		}
		
		boolean isMin = StringUtils.equalsIgnoreCase(baseCall.getName(), minFunctionName);
		
		SelectQuery innerQuery = (SelectQuery)query.clone();
		
		innerQuery.setColumns(selectExprs);
		
		ColumnRef sortExpr = new ColumnRef((TableRef)topMember.clone(), basePath.getColumnName());
		OrderByItem sortItem = new OrderByItem(sortExpr, isMin ?  SortDirection.Asc : SortDirection.Desc, true, false);
		ExpressionList sortItems = new ExpressionList();
		sortItems.add(sortItem);
		innerQuery.setOrderBy(sortItems);
		
		innerQuery.setLimit(new Literal(DataType.NUMBER, "1"));
		
		
		ExpressionList selectItems = new ExpressionList();
		
		for(SelectItem expr : (ExpressionList<SelectItem>)selectExprs) {
			ExpressionList args = new ExpressionList<>();
			args.add(new ColumnRef(expr.getAlias()));
			
			FunctionCall func = new FunctionCall(isMin ? minFunctionName : maxFunctionName, args);
			func.setAlias(expr.getAlias());
			selectItems.add(func);
		}
		
		TableRef fromExpr = new TableRef(innerQuery, topMember.getAlias());
		SelectQuery retVal = new SelectQuery(query.getContext()); 
		retVal.setFrom(fromExpr);
		retVal.setColumns(selectItems);
		
		return retVal;
	}

	@Override
	protected PlanNode buildPlan(PlanContext ctx, QueryInfo qryInfo, boolean treeRepresentation) throws Exception {

	
		NodeInfo currentNodeInfo = qryInfo.getNodeInfo();
		
		SupportInfo support = ctx.getSupport(currentNodeInfo);
		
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
