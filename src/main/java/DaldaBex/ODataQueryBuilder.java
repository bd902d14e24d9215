/*
 * Translates a parsed SQL-style query (selected columns, WHERE, GROUP BY, HAVING, ORDER BY) into
 * OData URL options, checking each column against the entity's column metadata: $select, $filter,
 * $orderby, $expand, an $apply chain, a count mode and a key-predicate path. buildQuery is the
 * entry point; it fills string fields in a fixed order, and the getters only read those fields, so
 * they return empty or earlier values until buildQuery has run. Setters, above all setEntitySet,
 * must be called first, because nearly every step reads entitySet. expandState and keyFormatter
 * are shared mutable state: select building registers navigation properties whose select and
 * filter parts later passes fill and buildExpand emits, and filter building records key equalities
 * that formatKey turns into a key path. Each filter criterion reports FULL, PSEUDO or NONE, and
 * any part that cannot be translated clears the valid flag.
 */
package DaldaBex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import DaldaBex.ConnectionUtils.OperandKind;

/**
 * Holds state for one query translation. Reusing an instance carries state over: buildQuery skips
 * select building once selectString is non-empty, and expandState keeps growing.
 */
public class ODataQueryBuilder 
{
	/**
	 * Function names accepted case-insensitively by validateFunctionName. SQL-style names such as
	 * CHARINDEX, LEN, LOWER and UPPER are renamed to their OData forms in mapFunctionName. A name
	 * added here also needs an entry in getArgumentTypes; without one it gets an empty type array,
	 * and appendFunction then rejects any call that has arguments.
	 */
	public static final String[] knownFunctions = new String[] { "CAST", "CEILING", "CHARINDEX", "CONCAT", "CONTAINS", "COUNT", "DATE", "DAY", "ENDSWITH", "EXPR", "FLOOR", "FRACTIONALSECONDS",  "GEO.DISTANCE", "GEO.INTERSECTS", "GEO.LENGTH", "HOUR", "INDEXOF", "ISOF", "LEN", "LENGTH", "LOWER", "MAXDATETIME", "MINDATETIME", "MINUTE", "MONTH", "NOW", "REPLACE", "ROUND", "SECOND", "STARTSWITH", "SUBSTRING", "SUBSTRINGOF", "TIME", "TRIM", "TOLOWER", "TOTALOFFSETMINUTES", "TOTALSECONDS", "TOUPPER", "UPPER", "YEAR" };
	
	/**
	 * Only FULL causes a criterion's text to be written. PSEUDO leaves the criterion out but keeps
	 * valid set. NONE leaves it out and clears valid.
	 */
	public enum FilterResult { PSEUDO, FULL, NONE };
	/**
	 * Set by detectInlineCount and turned into a string by getInlineCount.
	 */
	public enum CountMode { NONE, COUNTONLY, INLINE };
	
	/**
	 * Protocol version used in comparisons against 4. It switches substringof/contains,
	 * datetime/datetimeoffset argument types, whether navigation columns go into per-navigation
	 * $select parts, and whether navigation filters are built at all.
	 */
	private double version = 3;
	/**
	 * Lambda operator written in collection criteria as "col/any(x: ...)". The value "none" makes
	 * appendFilter reject every collection criterion.
	 */
	private String anyKeyword = "any";
	private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	private String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	private String dateFormat = "yyyy-MM-dd";
	private String timeFormat = "HH:mm:ss";
	/**
	 * buildSelect recognizes "ExpandAll" and "UseStar"; any other value gets the default
	 * behaviour.
	 */
	protected String selectMode = "";
	/**
	 * buildQuery only rebuilds this when it is null or empty, so a value set earlier survives
	 * later calls.
	 */
	private String selectString = "";
	private String filterString = "";
	private String orderByString = "";
	private String expandString = "";
	/**
	 * Names that isAggregate matches case-insensitively after resolveAggregateName has normalized
	 * them, for example "avg" to "average".
	 */
	private String[] aggregateFunctions = ContextSetup.AGGREGATE_FUNCTIONS;
	private CountMode countMode = CountMode.NONE;
	/**
	 * When true and version is 4 or more, normalizeEnumName keeps only the text after the last dot
	 * of an enum namespace.
	 */
	private boolean stripNamespaces = false;
	
	/**
	 * Parallel per-navigation lists that are shared between select building, filter building and
	 * buildExpand.
	 */
	protected ExpandState expandState = new ExpandState();
	
	protected EntityMetadata entitySet = null;	
	/**
	 * Lower-case column names. When the list is non-null, appendFilter sends criteria on these
	 * columns through isSupportedComparison; when it is null, that check is skipped.
	 */
	private List<String> pseudoColumns = null;
	
	/**
	 * Parts of the $apply chain that getApply assembles after buildQuery has filled them in.
	 */
	private ApplyClause applyClause = new ApplyClause();
	
	/**
	 * Collects key-column equalities during filter translation so that formatKey can address a
	 * single entity.
	 */
	private KeyFormatter keyFormatter = new KeyFormatter();
	
	/**
	 * Starts true and is only ever cleared, never reset. isComplete and isFilterValid report it,
	 * and getInlineCount falls back to "None" for a count-only query when it is false.
	 */
	private boolean valid = true;
	
	/**
	 * -1 means no limit. Otherwise appendFilter drops any piece whose text would reach this
	 * length.
	 */
	protected int maxUrlLength = -1;
	/**
	 * A non-empty value means the query targets a navigation property. Column paths then become
	 * "prefix/column", and for navigation_set kinds criteria are wrapped in prefix/any(...).
	 */
	protected String navigationPrefix = "";
	/**
	 * A non-empty value makes the select fall back to "id" and makes buildExpand wrap a single
	 * navigation in "$select=id;$expand=root(...)".
	 */
	protected String expandRoot = "";
	protected String entityKind = "";
	protected String navigationKind = "";
	protected String timeZone = null;
	protected boolean aggregationSupported = false;
	protected boolean computeEnabled = false;
	protected boolean convertToGmt = false;
	protected boolean nestedExpand = false;
	protected boolean useGmt = false;
	protected boolean throwOnComplexCollection = false;
	protected boolean allowLike = true;
	protected boolean allowFormula = false;
	protected boolean allowInlineCount = true;
	protected boolean allowNavigationFilter = true;
	protected boolean sortKeysInUrl = false;
	protected boolean supportsGetOnPKFilter = true;
	protected boolean allowBooleanFormula = false;
	
	public ODataQueryBuilder()
	{
		
	}
	 
	/**
	 * The order of steps matters. Select building registers navigation entries whose filterParts
	 * buildFilter then fills. The HAVING filter is set on applyClause before buildOrderBy reads
	 * applyClause.isEmpty(). buildExpand runs last because it reads every selectPart and
	 * filterPart. On the aggregate path detectInlineCount and buildSelect are skipped, so
	 * countMode and selectString keep their earlier values.
	 */
	public void buildQuery(QueryContext query) throws ODataException
	{
		// If any selected column is a listed aggregate, the select list becomes an $apply
		// aggregate rather than a $select.
		if (aggregationSupported && containsAggregate(query.getColumns()))
			buildAggregate(query.getColumns());
		else if (StringUtils.isNullOrEmpty(selectString)) 
		{
			detectInlineCount(query);
			selectString = buildSelect(query);
		}
		
		filterString = buildFilter(query);
		// HAVING is translated separately and becomes the trailing filter(...) segment of $apply;
		// it is null when aggregation is unsupported or there is no HAVING clause.
		applyClause.postFilter = buildHavingFilter(query);
		orderByString = buildOrderBy(query);
		
		// The WHERE text is also kept on applyClause, but getApply only emits it when another
		// $apply part exists.
		applyClause.filter = filterString;
		// A null groupBy, from unsupported aggregation or no resolvable GROUP BY columns, leaves
		// groupby out of $apply.
		applyClause.groupBy = aggregationSupported ? buildArgumentList(query.getGroupBy(), entitySet, false, navigationPrefix) : null;
		
		expandString = buildExpand();
	}
	
	public String getSelect()
	{
		return selectString;
	}
	
	public String getOrderBy()
	{
		return orderByString;
	}
	
	public String getFilter()
	{
		return filterString;
	}
	
	public String getExpand()
	{
		return expandString;
	}
	
	/**
	 * Returns "" when key lookups are switched off or when the filter did not pin down every key
	 * column; otherwise returns a key path such as "svc/Customers(5)".
	 */
	public String formatKey(String serviceRoot, String entitySetName, String href) throws ODataException
	{
		String value = "";
		if (supportsGetOnPKFilter)
			value = keyFormatter.formatKey(serviceRoot, entitySetName, href, timeZone, version, convertToGmt, dateFormat, dateTimeFormat, dateTimeOffsetFormat, sortKeysInUrl);
		return value;
	}
	
	/**
	 * COUNTONLY maps to "CountOnly" only while valid is true, since a count from a partly
	 * translated filter would not match the query; otherwise it falls back to "None".
	 */
	public String getInlineCount()
	{
		String value = "None";
		if (countMode == CountMode.INLINE)
			value = "InlineCount";
		else if (countMode == CountMode.COUNTONLY && valid)
			value = "CountOnly";
		return value;
	}
	
	public int getMaxUrlLength()
	{
		return maxUrlLength;
	}
	
	public void setMaxUrlLength(int value)
	{
		maxUrlLength = value;
	}
	
	
	/**
	 * Unparseable input keeps the current version, because the current value is passed as the
	 * fallback; "4.0" gives 4.0.
	 */
	public void setVersion(String version) throws ODataException
	{
		this.version = StringUtils.parseDouble(version, this.version);
	}
	
	public void setEntitySet(EntityMetadata entitySet)
	{
		this.entitySet = entitySet;
	}
	
	public void setAggregationSupported(boolean value)
	{
		aggregationSupported = value;
	}
	
	public void setComputeEnabled(boolean value)
	{
		computeEnabled = value;
	}
	
	public void setDateTimeFormat(String value)
	{
		dateTimeFormat = value;
	}
	
	public void setDateTimeOffsetFormat(String value)
	{
		dateTimeOffsetFormat = value;
	}
	
	public void setDateFormat(String value)
	{
		dateFormat = value;
	}
	
	/**
	 * Null or empty input keeps the previous keyword, so the lambda text never ends up blank.
	 */
	public void setAnyKeyword(String value)
	{
		if (!StringUtils.isNullOrEmpty(value))
			anyKeyword = value;
	}
	
	public void setConvertToGmt(boolean value)
	{
		convertToGmt = value;
	}
	
	public void setTimeZone(String value)
	{
		timeZone = value;
	}
	
	public void setNestedExpand(boolean value)
	{
		nestedExpand = value;
	}
	
	public void setUseGmt(boolean value)
	{
		useGmt = value;
	}
	
	public void setEntityKind(String value)
	{
		entityKind = value;
	}
	
	public void setNavigationPrefix(String value)
	{
		navigationPrefix = value;
	}

	public void setSelectMode(String value)
	{
		selectMode = value;
	}
	
	public void setSortKeysInUrl(boolean value)
	{
		sortKeysInUrl = value;
	}
	
	public void setAllowLike(boolean value)
	{
		allowLike = value;
	}
	
	public void setAllowFormula(boolean value)
	{
		allowFormula = value;
	}
	
	public void setAllowInlineCount(boolean value)
	{
		allowInlineCount = value;
	}
	
	public boolean isComplete()
	{
		return valid;
	}

	public void setNavigationKind(String value)
	{
		navigationKind = value;
	}
	
	public void setSupportsGetOnPKFilter(boolean value)
	{
		supportsGetOnPKFilter = value;
	}
	
	public String getSelectMode()
	{
		return selectMode;
	}
	
	/**
	 * Joins non-empty parts with "/" in the order compute, filter, groupby/aggregate, post-filter,
	 * for example "compute(...)/filter(...)/groupby((Cat),aggregate(Price with sum as
	 * Total))/filter(Total gt 100)". It returns null unless compute, aggregate, groupBy or
	 * postFilter is set, so a WHERE clause alone never produces $apply.
	 */
	public String getApply()
	{
		if (!StringUtils.isNullOrEmpty(applyClause.compute) || !StringUtils.isNullOrEmpty(applyClause.aggregate) ||
			!StringUtils.isNullOrEmpty(applyClause.groupBy) || !StringUtils.isNullOrEmpty(applyClause.postFilter))
		{
			StringBuilder sb = new StringBuilder();
			appendSegment(sb, "compute", applyClause.compute);
			if (!StringUtils.isNullOrEmpty(applyClause.filter))
				appendSegment(sb, "filter", StringUtils.escape(applyClause.filter));
			// With both present, the aggregate nests inside groupby as
			// groupby((cols),aggregate(...)); otherwise each is written as its own segment.
			if (applyClause.groupBy != null && applyClause.aggregate != null)
				appendSegment(sb, "groupby", applyClause.groupBy + ",aggregate(" + StringUtils.escape(applyClause.aggregate) + ")");
			else
			{
				appendSegment(sb, "groupby", applyClause.groupBy);
				if (applyClause.aggregate != null)
					appendSegment(sb, "aggregate", StringUtils.escape(applyClause.aggregate));
			}
			// The HAVING filter comes after grouping, so it filters on aggregate aliases rather
			// than on raw columns.
			if (!StringUtils.isNullOrEmpty(applyClause.postFilter))				
				appendSegment(sb, "filter", StringUtils.escape(applyClause.postFilter));

			return sb.toString();
		}
		else
			return null;
	}
	
	/**
	 * Classifies the select list. "SELECT COUNT(x)" alone gives COUNTONLY, and "SELECT Name,
	 * COUNT(x)" gives INLINE. A list with no count leaves countMode unchanged unless inline count
	 * is disallowed, in which case it is forced to NONE.
	 */
	private void detectInlineCount(QueryContext query)
	{
		boolean explicitcount = false;
		boolean allelements = false;
		for (PropertyExpression e : query.getColumns())
		{
			// Any column that is not a top-level count, including other functions, counts as an
			// ordinary element.
			if (e instanceof FunctionCall && resolveAggregateName((FunctionCall)e, null).equals("$count"))
				explicitcount = true;
			else
				allelements = true;
		}
		
		if (!allowInlineCount)
			countMode = CountMode.NONE;
		else if (explicitcount && !allelements)
			countMode = CountMode.COUNTONLY;
		else if (explicitcount)
			countMode = CountMode.INLINE;
		
	}
	
	/**
	 * Stops at the first aggregate. Only top-level function calls are checked, so a column
	 * reference that merely sits inside an aggregate does not count.
	 */
	private boolean containsAggregate(ExpressionList<PropertyExpression> cols) throws ODataException
	{
		boolean found = false;
		for (PropertyExpression e : cols)
		{
			if (e instanceof FunctionCall && isAggregate((FunctionCall)e, this.aggregateFunctions))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * cols starts as every non-pseudo column; each column the query references is removed from it,
	 * so at the end it holds the columns that were not selected. If cols is empty, every column
	 * was named explicitly, and depending on selectMode the list becomes "*" or is dropped.
	 * fullselect marks results where every column is returned; navigation expansions are then
	 * added through appendStarSelect.
	 */
	protected String buildSelect(QueryContext query) throws ODataException
	{
		List<String> selects = new ArrayList<String>();
		List<String> cols = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		StringBuilder sbCompute = new StringBuilder();
		
		boolean fullselect = false;
		boolean anySubselects = false;
		// With nested expand, the target navigation itself becomes entry 0 of expandState and is
		// marked expanded, so its $select part and $filter part are emitted.
		if (nestedExpand)
		{
			expandState.navProperties.add(navigationPrefix);
			expandState.selectParts.add(new StringBuilder());
			expandState.filterParts.add(new StringBuilder());
			expandState.expanded.add(true);
		}
		
		
		// Collect columns and, without nested expand, the navigation properties to expand
		for (int i = 0; i < entitySet.getColumnCount(); i++)
		{
			ColumnDefinition cd = entitySet.getColumnAt(i);
			// With an expand root the raw metadata name is used; otherwise the request handler's
			// mapped column name is used, which is the same form that appendPropertySelect removes
			// from cols.
			String colName = hasExpandRoot() ? cd.getName() : ODataRequestHandler.getColumnName(cd);
			// Pseudo-columns are never added, so they can never make the select look incomplete.
			if (!isPseudoColumn(cd.getName()) && !cols.contains(colName))
				cols.add(colName);
			
			// Navigation columns are flagged through column properties; a missing
			// "other:supportsselect" defaults to selectable.
			boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
			boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true);
			String nav = cd.getProperty("other:navproperty");
			// Entries are registered once per navigation property. All four vectors are appended
			// together so that the same index refers to the same navigation in each.
			if (!nestedExpand && isnav && selectable && !expandState.navProperties.contains(nav))
			{
				anySubselects = true;
					
				expandState.navProperties.add(nav);
				expandState.selectParts.add(new StringBuilder());
				expandState.filterParts.add(new StringBuilder());
				expandState.expanded.add(false);			
			}
		}
		
		boolean allColSelected = false;
		for (PropertyExpression e : query.getColumns())
		{
			// "*" discards anything appended by earlier columns and ends the scan, so columns
			// after it add nothing to the select.
			if (e instanceof AllColumnsClause) 
			{
				sb.setLength(0);
				allColSelected = true;
				break;
			}
			else
			{
				if (e instanceof ExpandClause)
					appendPropertySelect(query, (ExpandClause)e, selects, cols, sb);
				else if (e instanceof FunctionCall)
				{
					// Columns used inside the function's arguments are selected as well, so the
					// client has the inputs the function needs.
					appendFunctionSelect(query, (FunctionCall)e, selects, cols, sb);
					if (computeEnabled)
					{
						// For example, "UPPER(Name) AS U" becomes "toupper(Name) as U" in compute,
						// because formatFunction maps upper to toupper.
						if (isComputable((FunctionCall)e, aggregateFunctions))
						{
							String prefix = sbCompute.length() > 0 ? ", " : "";
							sbCompute.append(prefix).append(formatFunction((FunctionCall)e)).append(" as ").append(e.getAlias());
						}
					}
				}
			}
		}
		
		if (sbCompute.length() > 0)
			applyClause.compute = sbCompute.toString();
		
		// Reached when every column was referenced. "UseStar" replaces the explicit list with "*";
		// otherwise the select and the navigation select parts are dropped, so the service returns
		// its default properties.
		if (!selectMode.equals("ExpandAll") && cols.size() == 0)
		{
			sb.setLength(0);
			if (selectMode.equals("UseStar"))
			{
				sb.append("*");
				fullselect = true;
			}
			else
				expandState.selectParts.clear();
		}
		else if (allColSelected && selectMode.equals("ExpandAll"))
		{
			// With "*" and ExpandAll, every column is listed explicitly and each navigation is
			// expanded through appendExpandedSelect.
			cols.clear();
			appendExpandedSelect(cols, sb, selects);
			fullselect = true;
		}	
		else if (!allColSelected && nestedExpand && cols.size() > 0 && ((version < 4 && sb.indexOf("/") == -1) || (version >= 4 && expandState.selectParts.size() > 0))) 
		{
			// Reached for a partial select under nested expand. The first selectable own column of
			// the parent is added; for version 4 it goes into entry 0's select part when that part
			// is still empty.
			StringBuilder sbActual = sb;
			
			if (version >= 4 && expandState.selectParts.get(0).length() == 0)
				sbActual = expandState.selectParts.get(0);
			
			
			for (int i = 0; i < entitySet.getColumnCount(); i++)
			{
				ColumnDefinition cd = entitySet.getColumnAt(i);
				// Columns belonging to a parent entity set, pseudo-columns and non-selectable
				// columns are skipped; the loop stops after one column is added.
				if (!ODataRequestHandler.hasParentEntitySet(cd) && !isPseudoColumn(cd.getName()) && !hasExpandRoot() && StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true)) 
				{
					String columnName = resolveColumnName(cd.getName(), entitySet);
					appendSelectItem(cd, columnName, sbActual, selects);
					break;
				}							
			}
		}
		else if (allColSelected || cols.size() == 0)
			fullselect = true;
		
		// Add the navigation expansions when every column is selected
		if (fullselect && anySubselects)
		{
			// ExpandAll first lists every column explicitly; then appendStarSelect puts "*" in
			// front of an empty select and routes each navigation column into its expansion.
			if (selectMode.equals("ExpandAll"))
				appendExpandedSelect(cols, sb, selects);
			
			appendStarSelect(sb, version, entitySet, expandState);						
		}
		
		// An expand-root query with nothing selected still selects the key property "id".
		if (hasExpandRoot() && sb.length() == 0)
			sb.append("id");
		
		// For example, "SELECT Name, City" gives "Name" and "City" in sb, each added once through
		// appendUnique.
		return sb.toString();
	}
	
	/**
	 * Lists every non-pseudo column not already in cols. Navigation columns not yet registered are
	 * routed into their expansions and marked expanded; every other column goes into the plain
	 * select.
	 */
	private void appendExpandedSelect(List<String> cols, StringBuilder sb, List<String> selects) throws ODataException
	{
		for (int i = 0; i < entitySet.getColumnCount(); i++)
		{
			ColumnDefinition cd = entitySet.getColumnAt(i);
			String col = resolveColumnName(cd.getName(), entitySet);
			if (!isPseudoColumn(cd.getName()) && !cols.contains(col))
			{
				cols.add(col);
				boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
				boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true);
				String nav = cd.getProperty("other:navproperty");
				// Navigation columns are passed with their navigation name as prefix and
				// nestedExpand true, so appendNavigationSelect places them under that navigation
				// rather than in the root select.
				if (!nestedExpand && isnav && selectable && !expandState.navProperties.contains(nav))
				{
					appendNavigationSelect(cd, cd.getName(), sb, selects, nav, true, version, expandState);
						
					// Mark the navigation property as expanded
					for (int ii = 0; ii < expandState.navProperties.size(); ii++)
					{
						if (nav.equals(expandState.navProperties.get(ii)))
						{
							expandState.expanded.setElementAt(true, ii);
							break;
						}
					}
					
					// Navigation columns are never added to the root select list.
					continue;
				}
				
				// A dotted name keeps only its first segment, so "Address.City" selects the whole
				// "Address" complex property.
				if (col.indexOf('.') > 0)
				{
					col = col.substring(0, col.indexOf('.'));
				}
				
				appendSelectItem(cd, col, sb, selects);
			}
		}
	}
	
	/**
	 * Adds every selectable navigation column to its expansion. If nothing has been selected yet,
	 * "*" is added first so that root properties are still returned. Each matching navigation
	 * entry is then marked expanded so that buildExpand emits it.
	 */
	private static void appendStarSelect(StringBuilder sb, double version, EntityMetadata entitySet, ExpandState expandState) throws ODataException
	{
		String nav;
		for (int i = 0; i < entitySet.getColumnCount(); i++)
		{
			ColumnDefinition cd = entitySet.getColumnAt(i);
			boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
			boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true);
			nav = cd.getProperty("other:navproperty");
			if (isnav && selectable)
			{
				if (sb.length() == 0)
					sb.append("*");
				
				// A fresh list is passed here, so the caller's selects list is not updated by
				// these additions.
				appendNavigationSelect(cd, resolveColumnName(cd.getName(), entitySet), sb, new ArrayList<String>(), nav, true, version, expandState);
					
				for (int ii = 0; ii < expandState.navProperties.size(); ii++)
				{
					// A null or empty navigation name is skipped, so no entry is marked expanded
					// for it.
					if (!StringUtils.isNullOrEmpty(nav) && nav.equals(expandState.navProperties.get(ii)))
					{
						expandState.expanded.setElementAt(true, ii);
						break;
					}
				}
			}
		}
	}
	
	// Adds a referenced column to the select list; may be overridden
	protected void appendPropertySelect(QueryContext query, ExpandClause expand, List<String> selects, List<String> cols, StringBuilder sb) throws ODataException
	{
		// Handles one column referenced in the query. Unknown names are ignored; only columns of
		// the main table, or columns without a table alias, are selected. A plain selectable
		// column is added and removed from cols. A navigation column goes into its expansion. Any
		// other column, for example a pseudo-column or one marked not selectable, is only removed
		// from cols, so that it counts as referenced.
		String fullName;
		String internalType;
		ParentQuery queryResolved = query.getTable(expand.getTableAlias());

		if (!entitySet.hasColumn(expand.getName()))
			return;
		
		ColumnDefinition cd = entitySet.getColumn(expand.getName());
		
		// This reads "IsPseudoColumn", the same metadata flag that isPseudoColumnName reads.
		boolean isPC = StringUtils.toBoolean(cd.getProperty("IsPseudoColumn"), false);
		boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
		boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true);
		
		if (!isPC && !isnav && selectable && (queryResolved == null || queryResolved.getName().equals(query.getTableName())))
		{
			// Under an expand root the query's own name is used; otherwise the mapped column name
			// is used, matching the names that buildSelect put into cols.
			fullName = hasExpandRoot() ? expand.getName() : resolveColumnName(expand.getName(), entitySet);
			if (!isPseudoColumn(expand.getName()))
			{
				internalType = cd.getProperty("other:internaldatatype");

				// Removing the name from cols records that the column was explicitly selected.
				if (cols.contains(fullName))
				{
					cols.remove(fullName);
				}
					
				// A "|" in the internal type marks a document-style property path, so only the
				// part before the first dot is selected; "Address.City" becomes "Address".
				if (!StringUtils.isNullOrEmpty(internalType) && internalType.contains("|"))
					fullName = fullName.indexOf('.') > 0 ? fullName.substring(0, fullName.indexOf('.')) : fullName;
							
				appendSelectItem(cd, fullName, sb, selects);
			}
		}
		else if (isnav && selectable)
		{
			fullName = resolveColumnName(expand.getName(), entitySet);
			String nav = cd.getProperty("other:navproperty");
			
			// The navigation name is passed as prefix with nestedExpand true, so for version 4 the
			// column lands in that navigation's select part.
			appendNavigationSelect(cd, fullName, sb, selects, nav, true, version, expandState);
			
			for (int i = 0; i < expandState.navProperties.size(); i++)
			{
				if (nav.equals(expandState.navProperties.get(i)))
				{
					expandState.expanded.setElementAt(true, i);
					break;
				}
			}
		}
		else if (queryResolved == null || queryResolved.getName().equals(query.getTableName()))
		{
			// Columns that cannot be selected are still dropped from cols, so the select can count
			// as complete without them.
			fullName = resolveColumnName(expand.getName(), entitySet);
			if (cols.contains(fullName))
			{
				cols.remove(fullName);
			}			
		}
	}
	
	/**
	 * Builds the aggregate and compute parts of $apply from the select list. Each aggregate
	 * becomes one comma-separated item, and compute takes functions that are computable but not
	 * aggregates. Other plain columns and non-computable functions contribute nothing here;
	 * grouping columns come from GROUP BY instead.
	 */
	private void buildAggregate(ExpressionList<PropertyExpression> cols) throws ODataException
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder sbCompute = new StringBuilder();
		StringBuilder sbAgg = new StringBuilder();
	
		// sb is reset for every column, because appendAggregate inserts text at position 0 and
		// would otherwise mix text from different columns.
		for (PropertyExpression e : cols)
		{
			sb.setLength(0);
			if (e instanceof ExpandClause)
			{
				// Navigation select properties are ignored
				continue;
			}
			else if (e instanceof FunctionCall && isAggregate((FunctionCall)e, aggregateFunctions))
			{
				// For example, "SUM(Price) AS Total" gives "Price with sum as Total", provided sum
				// is in aggregateFunctions.
				appendAggregate((FunctionCall)e, null, sb);
			}
			else if (e instanceof FunctionCall && computeEnabled)
			{
				if (isComputable((FunctionCall)e,aggregateFunctions))
				{
					String prefix = sbCompute.length() > 0 ? ", " : "";
					sbCompute.append(prefix).append(formatFunction((FunctionCall)e)).append(" as ").append(e.getAlias());
				}
			}
						
			// Items are joined with commas, for example "Price with sum as Total,Qty with max as
			// M".
			if (sb.length() > 0)
				sbAgg.append(sbAgg.length() > 0 ? "," : "").append(sb);
		}
		
		if (sbAgg.length() > 0)
			applyClause.aggregate = sbAgg.toString();
		if (sbCompute.length() > 0)
			applyClause.compute = sbCompute.toString();
	}
	
	/**
	 * Builds "path with fn as alias" back to front: the " with fn as alias" suffix is appended
	 * first, and property paths, literals or inner functions are inserted at position 0. A nested
	 * call passes the outer function as parent, so the outer alias is kept.
	 */
	private void appendAggregate(FunctionCall e, FunctionCall parent, StringBuilder sb) throws ODataException
	{
		String fn = resolveAggregateName(e, parent);

		if (isAggregate(fn, aggregateFunctions))
		{
			// For "COUNT(DISTINCT(Id)) AS N", the count resolves to countdistinct and recurses
			// into distinct(Id) with count as parent. That call writes " with countdistinct as N",
			// and "Id" is inserted in front, giving "Id with countdistinct as N".
			if (fn.equals("countdistinct") && StringUtils.equalsIgnoreCase(e.getName(), "count") && e.getArguments().get(0) instanceof FunctionCall)
				appendAggregate((FunctionCall)e.getArguments().get(0), e, sb);
			else if (!fn.equals("$count"))
			{
				// The parent's alias is used for nested calls, so an inner distinct reports the
				// alias of the outer count.
				sb.append(" with " + fn + " as " + (parent != null ? parent.getAlias() : e.getAlias()));
				
				if (!fn.equals("$count"))
				{
					for (Operand arg : e.getArguments())
					{
						if (arg instanceof FunctionCall)
						{
							appendAggregate((FunctionCall)arg, e, sb);
						}
						else if (arg instanceof AllColumnsClause)
							continue;
						else if (arg instanceof ExpandClause)
						{
							appendPropertyPrefix((ExpandClause)arg, sb);
						}
						else if (arg instanceof Literal)
						{
							appendLiteral((Literal)arg, sb);
						}
					}	
				}
				
			}
			else
			{
				// A top-level count of a column or a literal becomes the virtual "$count as
				// alias".
				sb.append("$count as " + e.getAlias());
			}
		}
		else
		{
			// A non-aggregate inner function is written in front, so "SUM(ROUND(Price))" gives
			// "round(Price) with sum as T".
			sb.insert(0, formatFunction(e));
		}
	}
	
	/**
	 * The path is inserted only when sb already holds the " with ..." suffix, so a property
	 * argument with no aggregate text before it adds nothing.
	 */
	private void appendPropertyPrefix(ExpandClause clause, StringBuilder sb) throws ODataException
	{
		String newpath = buildPropertyPath(clause, entitySet, navigationPrefix);
			
		// The path includes the navigation prefix when one is set, for example "Orders/Amount".
		if (sb.length() > 0)
			sb.insert(0, newpath);
	}
	
	/**
	 * Numeric literals are inserted as they are; any other literal is single-quoted with its
	 * quotes doubled, so O'Brien becomes 'O''Brien'.
	 */
	private void appendLiteral(Literal literal, StringBuilder sb) throws ODataException
	{
		String val = literal.getValue();
		if (StringUtils.isNumeric(val))
			sb.insert(0, val);
		else
			sb.insert(0, "'" + escapeQuotes(val) + "'");
	}
	
	/**
	 * Doubles single quotes as OData string literals require; null passes through unchanged.
	 */
	private static String escapeQuotes(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	// Adds the columns referenced by a function's arguments
	protected void appendFunctionSelect(QueryContext query, FunctionCall function, List<String> selects, List<String> cols, StringBuilder sb) throws ODataException
	{
		// Walks function arguments recursively so that every column inside a function, however
		// deeply nested, is selected; literals and "*" add nothing.
		for (Operand operand : function.getArguments())
		{
			if (operand instanceof FunctionCall)
				appendFunctionSelect(query, (FunctionCall)operand, selects, cols, sb);
			else if (operand instanceof AllColumnsClause)
				continue;
			else
			{
				if (operand instanceof ExpandClause)
					appendPropertySelect(query, (ExpandClause)operand, selects, cols, sb);
			}
		}
	}	
	
	/**
	 * Besides the names listed in aggFunctions, this accepts count(distinct(x)), but only when
	 * "countdistinct" appears in aggFunctions.
	 */
	public static boolean isAggregate(FunctionCall function, String[] aggFunctions)
	{
		String functionName = resolveAggregateName(function, null);
		
		boolean isknown = isAggregate(functionName, aggFunctions);
		
		if (!isknown && StringUtils.equalsIgnoreCase("count", function.getName()) && function.getArguments().size() == 1 && function.getArguments().get(0) instanceof FunctionCall &&
			StringUtils.equalsIgnoreCase("distinct", ((FunctionCall)function.getArguments().get(0)).getName())) // count(distinct(x))
		{
			for (String function2 : aggFunctions)
			{
				if (StringUtils.equalsIgnoreCase(function2, "countdistinct"))
				{
					isknown = true;
					break;
				}
			}
		}
		
		return isknown;
	}
	
	/**
	 * Does a case-insensitive linear scan; a null name matches nothing unless
	 * StringUtils.equalsIgnoreCase treats null specially.
	 */
	private static boolean isAggregate(String name, String[] aggFunctions)
	{
		boolean known = false;
		
		for (String aggFunction : aggFunctions)
		{
			if (StringUtils.equalsIgnoreCase(name, aggFunction))
			{
				known = true;
				break;
			}
		}
		
		return known;
	}
	
	/**
	 * A known OData function is computable. An aggregate is computable only when its first
	 * argument is a computable function, so "SUM(ROUND(x))" is true while "SUM(x)" and unknown
	 * functions are false.
	 */
	public static boolean isComputable(FunctionCall function, String[] aggFunctions)
	{
		boolean computable = false;
		
		String name = null;
		try
		{
			// failIfUnknown is false, so an unknown name comes back as ""; the catch also turns
			// runtime errors, such as a null name, into "unknown".
			name = validateFunctionName(function.getName(), false);
		}
		catch (Exception ex) { }
		
		if (!StringUtils.isNullOrEmpty(name))
			computable = true;
		else
		{				
			
			if (ODataQueryBuilder.isAggregate(resolveAggregateName(function, null), aggFunctions))
			{
				if (function.getArguments().size() > 0 && function.getArguments().get(0) instanceof FunctionCall)
				{
					computable = isComputable((FunctionCall)function.getArguments().get(0), aggFunctions);
				}
				else
				{
					computable = false;
				}
			}
		}
		
		return computable;
	}
	
	/**
	 * Hook that subclasses can override; the base version passes the builder's own prefix,
	 * nestedExpand flag and expandState.
	 */
	protected void appendSelectItem(ColumnDefinition col, String colStr, StringBuilder sb, List<String> selects) throws ODataException
	{
		ODataQueryBuilder.appendNavigationSelect(col, colStr, sb, selects, navigationPrefix, nestedExpand, version, expandState);
	}

	/**
	 * Decides where one selected column is written. With nested expand and a prefix: parent-entity
	 * columns go to the root select as they are; version 3 writes "prefix/name" into the root
	 * select; version 4 writes the name into the prefix's own select part. With nested expand and
	 * no prefix, only non-parent columns are written. Without nested expand, navigation columns
	 * are left out.
	 */
	protected static void appendNavigationSelect(ColumnDefinition cd, String fullName, StringBuilder sb, List<String> selects, String navigationPrefix, boolean nestedExpand, double version, ExpandState expandState) throws ODataException
	{
		int i;
		
		if (nestedExpand)
		{
			if (!StringUtils.isNullOrEmpty(navigationPrefix))
			{
				if (ODataRequestHandler.hasParentEntitySet(cd))
				{
					ODataRequestHandler.appendUnique(fullName, sb, selects);
				}					
				else if (version < 4)
				{
					ODataRequestHandler.appendUnique(navigationPrefix + "/" + fullName, sb, selects);
				}
				else
				{										
					// For version 4 with prefix "Orders" and column "Amount", selects records
					// "Orders/Amount" and the Orders select part gets "Amount", so buildExpand
					// later emits "Orders($select=Amount)".
					for (i = 0; i < expandState.navProperties.size(); i++)
					{
						if (navigationPrefix.equals(expandState.navProperties.get(i)))
						{
							// unique as navigationPrefix/name: a parent's property of the same name is another item
							if (!selects.contains(navigationPrefix + "/" + fullName) && selects.add(navigationPrefix + "/" + fullName))
								ODataRequestHandler.appendUnique(fullName, expandState.selectParts.get(i), null);
							break;
						}
					}
				}
			}
			else
			{	
				// With no prefix, columns of a parent entity set are not selectable from this
				// entity.
				if (!ODataRequestHandler.hasParentEntitySet(cd))
				{
					ODataRequestHandler.appendUnique(fullName, sb, selects);
				}
			}
		}
		else
		{
			if (!StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false)) // Exclude navigation properties
			{
				ODataRequestHandler.appendUnique(fullName, sb, selects);
			}
		}
	}
	
	/**
	 * Translates ORDER BY items one by one; items that orderByItem cannot map are skipped, which
	 * narrows the sort rather than failing it. Aggregates are matched to their select aliases only
	 * when aggregation is supported.
	 */
	protected String buildOrderBy(QueryContext query) throws ODataException
	{
		String col;
		
		StringBuilder sb = new StringBuilder();
		Hashtable<String, String> functionAliases = null;
		
		if (this.aggregationSupported)
			functionAliases = mapFunctionAliases(query.getColumns(), this.aggregateFunctions);

		for (OrderByItem e : query.getOrderBy())
		{
			col = orderByItem(e, entitySet, navigationPrefix, entityKind, applyClause.isEmpty(), this.aggregateFunctions, functionAliases);
			
			// Descending items get " desc"; appendUnique keeps a repeated item from being written
			// twice.
			if (!StringUtils.isNullOrEmpty(col))
				ODataRequestHandler.appendUnique(col + (e.getDirection() == SortDirection.Desc ? " desc" : ""), sb, null);
		}
		
		return sb.toString();
	}

	/**
	 * Maps one ORDER BY item to an OData sort expression, or returns null to skip it. Plain
	 * columns must be neither collections nor navigations and must allow ordering. Aggregates are
	 * matched by alias key: with "SELECT SUM(Price) AS Total", "ORDER BY SUM(Price)" builds key
	 * "SUM_Price" and returns "Total".
	 */
	public static String orderByItem(OrderByItem orderByItem, EntityMetadata metadata, String navigationPrefix, String tableKind,
		boolean nestedExpand, String[] aggregateFunctions, Hashtable<String, String> functionAliases) throws ODataException
	{
		String col = null;
							
		if (orderByItem.getExpression() instanceof ExpandClause && metadata.hasColumn(((ExpandClause)orderByItem.getExpression()).getName()))
		{				
			ExpandClause pname = (ExpandClause)orderByItem.getExpression();
			
			ColumnDefinition cd = ConnectionUtils.getColumn(pname.getName(), metadata);

			boolean isColl = StringUtils.toBoolean(cd.getProperty("other:iscollection"), false);
			boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
			boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsorderby"), true);
		
			// A missing "other:supportsorderby" property defaults to sortable.
			if (!isColl && !isnav && selectable)
			{					
				col = ODataQueryBuilder.buildPropertyPath(pname, metadata, navigationPrefix);
				
				// When the nestedExpand argument is true, ordering is dropped for navigation_set
				// tables.
				if (nestedExpand && StringUtils.equalsIgnoreCase("navigation_set", tableKind))
					col = null;
				else
				{
					// Paths under the reserved pseudo-column prefix refer to pseudo-columns, which
					// the service cannot sort on.
					if (col.startsWith("CData/"))
						col = null;
				}
			}								
		}
		else if (orderByItem.getExpression() instanceof FunctionCall && 
			isAggregate((FunctionCall)orderByItem.getExpression(), aggregateFunctions))
		{
			StringBuilder sb = new StringBuilder();
			appendAliasKey((FunctionCall)orderByItem.getExpression(), sb);
			// An aggregate that was not selected with an alias cannot be referenced, so it returns
			// null and is skipped.
			if (functionAliases != null && functionAliases.containsKey(sb.toString()))
				col = functionAliases.get(sb.toString());
		}
		
		return col;
	}
	
	/**
	 * Emits one comma-separated item per navigation entry, adding "($select=...;$filter=...)" when
	 * that entry has options. For example, entry "Orders" with select "Amount" and filter "Amount
	 * gt 5" gives "Orders($select=Amount;$filter=Amount gt 5)".
	 */
	private String buildExpand()
	{
		StringBuilder sb = new StringBuilder();
		
		if (expandState.navProperties.size() > 0)
		{
			for (int i = 0; i < expandState.navProperties.size(); i++)
			{
				StringBuilder selectExpandStr = new StringBuilder();
					
				// Select parts can be cleared in buildSelect, so the index is checked before use.
				if (expandState.selectParts.size() > i)
				{
					StringBuilder selectpart = expandState.selectParts.get(i);
					if (selectpart.length() > 0)
						selectExpandStr.append("$select=" + selectpart);
				}
			
				// filterParts is appended in step with navProperties, so index i exists whenever
				// the vector is non-empty.
				if (expandState.filterParts.size() > 0)
				{
					StringBuilder filterpart = expandState.filterParts.get(i);
					if (filterpart.length() > 0)
						selectExpandStr.append((selectExpandStr.length() > 0 ? ";" : "") + "$filter=" + filterpart);
				}
				
				
				// An entry with no options is still expanded under nested expand or when it was
				// marked expanded; otherwise it is left out.
				if (nestedExpand || selectExpandStr.length() > 0 || expandState.expanded.get(i)) 
					sb.append(sb.length() > 0 ? "," : "").append(expandState.navProperties.get(i));
				
				if (selectExpandStr.length() > 0)
				{
					sb.append("(");
					// A single navigation under an expand root is wrapped as
					// "nav($select=id;$expand=root(options))".
					if (expandState.navProperties.size() == 1 && hasExpandRoot())
					{
						sb.append("$select=id;$expand=").append(expandRoot).append("(").append(selectExpandStr.toString()).append("))");
					}
					else
						sb.append(selectExpandStr.toString()).append(")");
				}
				else if (expandState.navProperties.size() == 1 && hasExpandRoot())
				{
					// The same wrapping is used without options, for example
					// "Orders($select=id;$expand=Root)".
					sb.append("($select=id;$expand=").append(expandRoot).append(")");
				}																	

			}
		}

		return sb.toString();
	}
	
	/**
	 * Translates WHERE into $filter. For version 4, it first runs a pass per navigation entry in
	 * nested mode to fill that entry's $filter part, then runs the root pass. Changes to valid and
	 * to the key tracking made by the earlier passes carry into the root pass. If a raw-filter
	 * pseudo-column equality stored text in rootResult, that text is returned in place of the
	 * built filter.
	 */
	public String buildFilter(QueryContext query) throws ODataException
	{
		StringBuilder rootFilter = new StringBuilder();
		StringBuilder rootResult = new StringBuilder();
			
		// Key tracking is turned off under nested expand; otherwise key columns are counted once
		// per builder.
		if (nestedExpand)
			keyFormatter.keyValues = null; // disable retvals with nested expand
		else
			keyFormatter.countKeyColumns(entitySet.getColumns());
		
		if (query.getWhere() != null)
		{
			// Only append navigation filters for 4.0
			if (version >= 4)
			{
				// Nested passes keep only criteria on that navigation; everything else becomes
				// PSEUDO and is left out of its $filter part.
				for (int i = 0; i < expandState.navProperties.size(); i++)
					appendFilter(expandState.filterParts.get(i), null, query.getWhere(), true, null, expandState.navProperties.get(i));
			}
			
			appendFilter(rootFilter, rootResult, query.getWhere(), false, null);
		}
		
		if (rootResult.length() > 0)
			return rootResult.toString();
		else
			return rootFilter.toString();
	}	
	
	// Like buildFilter, but reports whether the whole filter could be translated
	public boolean isFilterValid(QueryContext query) throws ODataException
	{
		// Runs the same passes as buildFilter but returns only whether translation succeeded:
		// false when the root result is NONE or when valid was cleared at any point, including by
		// earlier builds.
		StringBuilder rootFilter = new StringBuilder();
		StringBuilder rootResult = new StringBuilder();
			
		if (nestedExpand)
			keyFormatter.keyValues = null; // disable retvals with nested expand
		else
			keyFormatter.countKeyColumns(entitySet.getColumns());
		
		FilterResult result = FilterResult.FULL;
		if (query.getWhere() != null)
		{
			// Only append navigation filters for 4.0
			if (version >= 4)
			{
				for (int i = 0; i < expandState.navProperties.size(); i++)
					appendFilter(expandState.filterParts.get(i), null, query.getWhere(), true, null, expandState.navProperties.get(i));
			}
			
			result = appendFilter(rootFilter, rootResult, query.getWhere(), false, null);
		}
		
		if (result != FilterResult.NONE && valid)
			return true;
		else
			return false;
	}

	/**
	 * Uses the builder's own navigation prefix.
	 */
	protected FilterResult appendFilter(StringBuilder sb, StringBuilder sbResult, Operand expr, boolean nested, Hashtable<String, String> functionAliases) throws ODataException
	{
		return appendFilter(sb, sbResult, expr, nested, functionAliases, navigationPrefix);
	}
	
	/**
	 * Recursively translates one WHERE expression into sb and returns FULL, PSEUDO or NONE.
	 * Logical nodes combine their children; NOT wraps its operand; binary comparisons are
	 * formatted with types taken from column metadata. Along the way, key equalities are recorded
	 * in keyFormatter, and valid is cleared whenever a criterion has to be dropped.
	 */
	protected FilterResult appendFilter(StringBuilder sb, StringBuilder sbResult, Operand expr, boolean nested, Hashtable<String, String> functionAliases, String navigationPrefix) throws ODataException
	{
		FilterResult sourcestatus = FilterResult.FULL;
		
		if (expr instanceof LogicalOp)
		{
			LogicalOp logical = (LogicalOp)expr;
			// Subclasses can reject a whole logical node, which drops both of its sides.
			if (!isSupportedLogical(logical))
			{
				valid = false;
				return FilterResult.NONE;
			}
				
			// Each side is built in its own buffer so that it can be dropped alone after checking
			// its status and length.
			StringBuilder sbLeft = new StringBuilder();
			FilterResult leftStatus = appendFilter(sbLeft, sbResult, logical.getLeft(), nested, functionAliases, navigationPrefix);			
			
			LogicalOperator type = logical.getOperator();
			String oper = "";
			// The joining operator is set only when the left side produced text, so a dropped left
			// side leaves the right side without a stray "and" or "or".
			if (type == LogicalOperator.And && sbLeft.length() > 1)
				oper = " and ";
			else if (type == LogicalOperator.Or && sbLeft.length() > 1)
			{
				oper = " or ";
				keyFormatter.keyValues = null; // disable retvals with inclusive

			}
				
			StringBuilder sbRight = new StringBuilder();
			FilterResult rightStatus = appendFilter(sbRight, sbResult, logical.getRight(), nested, functionAliases, navigationPrefix);
			
			// An OR with either side NONE is dropped entirely, because keeping one alternative
			// would narrow the results. An AND keeps its translatable side, since the dropped
			// condition could only narrow the results further. Sides emitted as PSEUDO contribute
			// no text.
			StringBuilder sbout = new StringBuilder();
			if (leftStatus != FilterResult.NONE && sbLeft.length() > 0)
			{
				// sbout is still empty here, so with a limit of 100 a 120-character left side is
				// dropped and valid is cleared.
				if (maxUrlLength != -1 && (sbout.length() + sbLeft.length() >= maxUrlLength))
				{
					leftStatus = FilterResult.NONE;
					valid = false;
				}
				else
					sbout.append(sbLeft);
			}
			if (rightStatus != FilterResult.NONE && sbRight.length() > 0)
			{					
				if (maxUrlLength != -1 && (sbout.length() + sbRight.length() >= maxUrlLength))
				{
					rightStatus = FilterResult.NONE;
					valid = false;
				}
				else
				{
					if (sbout.length() > 0)
						sbout.append(oper);
					sbout.append(sbRight);
				}
			}			
						
			// pseudocolumn push logic
			if ((leftStatus == FilterResult.NONE || rightStatus == FilterResult.NONE) && type == LogicalOperator.Or)
				sbout.setLength(0);
			else if ((leftStatus == FilterResult.NONE || rightStatus == FilterResult.NONE) && type == LogicalOperator.And && sb.lastIndexOf("not (") == (sb.length() -5))
			{
				// One side of a negated AND is unsupported
				sbout.setLength(sb.length() - 5);
			}
			
			// OR groups are parenthesized so that they keep their meaning inside an outer AND. If
			// nothing was produced, even when both sides were only PSEUDO, or if the text would
			// pass the length limit, the whole node reports NONE.
			if (sbout.length() > 0 && ((sbout.length() + sb.length() <= maxUrlLength) || (maxUrlLength == -1)))
			
				// Parenthesize OR groups
				sb.append(((type == LogicalOperator.Or) ? "(" : "") + sbout.toString() + ((type == LogicalOperator.Or) ? ")" : ""));			
			
			else
			{
				sourcestatus = FilterResult.NONE;
				valid = false;
			}
		}
		else if (expr instanceof NotOp)
		{
			// A negated criterion cannot become a key predicate.
			keyFormatter.keyValues = null; // disable retvals with negative operators
			
			// The operand is written straight after "not (", so that "not (" is exactly the last
			// five characters if it has to be removed.
			sb.append("not (");
			sourcestatus = appendFilter(sb, sbResult, ((NotOp)expr).getOperand(), nested, functionAliases, navigationPrefix);
			// If the inner criterion is not FULL, the five characters "not (" are removed;
			// otherwise "NOT (Name = 'x')" becomes "not (Name eq 'x')".
			if (sourcestatus != FilterResult.FULL)
				sb.delete(sb.length() - 5, sb.length());
			else
				sb.append(")");
		}
		else if (expr instanceof FunctionCall)
		{
			// allow function as expression when aliased
			if (this.allowFormula)
			{
				keyFormatter.keyValues = null; // disable retvals with arbitrary formulas
				
				// A bare function is used as a boolean criterion, for example
				// startswith(Name,'a').
				FilterOperand oper = buildFunctionOperand((FunctionCall)expr, functionAliases);
				if (!StringUtils.isNullOrEmpty(oper.value))
					sb.append(oper.value);
			}
			else
				sourcestatus = FilterResult.NONE;
		}
		else if (expr instanceof BinaryOp)
		{
			// Both operands become FilterOperand values with kind, value, data type and column,
			// and the later checks branch on these.
			BinaryOp oper = (BinaryOp)expr;

			FilterOperand left = new FilterOperand(), right = new FilterOperand();
			String leftColName = "", rightColName = "";
			
			try
			{
				if (oper.getLeft() instanceof ExpandClause)
				{
					left = buildColumnOperand((ExpandClause)oper.getLeft());
					leftColName = ((ExpandClause)oper.getLeft()).getName();
				}
				else if (oper.getLeft() instanceof Literal)
				{						
					left = (FilterOperand)ConnectionUtils.toOperand((Literal)oper.getLeft(), new FilterOperand());
				}
				else if (oper.getLeft() instanceof FunctionCall)
				{
					// A function on the left is allowed under allowFormula, or when HAVING aliases
					// are supplied so aggregates can be replaced by their aliases.
					if (this.allowFormula || (functionAliases != null && functionAliases.size() > 0))
						left = buildFunctionOperand((FunctionCall)oper.getLeft(), functionAliases);
					else
						sourcestatus = FilterResult.NONE;
				}
				
				if (oper.getRight() instanceof ExpandClause)
				{
					right = buildColumnOperand((ExpandClause)oper.getRight());
					rightColName = ((ExpandClause)oper.getRight()).getName();
				}
				else if (oper.getRight() instanceof Literal)
					right = (FilterOperand)ConnectionUtils.toOperand((Literal)oper.getRight(), new FilterOperand());
				else if (oper.getRight() instanceof FunctionCall)
				{
					// A function on the right needs allowFormula even when translating HAVING.
					if (this.allowFormula)
						right = buildFunctionOperand ((FunctionCall)oper.getRight(), functionAliases);
					else
						sourcestatus = FilterResult.NONE;
				}
				else if (oper.getRight() instanceof ArrayLiteral)
					right = (FilterOperand)ConnectionUtils.toOperand((ArrayLiteral)oper.getRight(), new FilterOperand());
				else if (oper.getRight() instanceof UnsupportedFunction)					
					sourcestatus = FilterResult.NONE;
					
			}
			catch (ODataException ex)
			{
				// SQL errors make the criterion unsupported, other errors propagate
				keyFormatter.keyValues = null; // disable retvals with unknown other
				
				// Examples are an unknown column from buildColumnOperand, an unrecognized function
				// from validateFunctionName, and a function given too many arguments.
				if (ex.getCode().equals("SQL Exception"))
					sourcestatus = FilterResult.NONE;
				else
					throw ex;
			}

			// Push value to retvals if applicable
			if (keyFormatter.keyValues != null && oper.getOperator() == ComparisonOperator.EQUAL && oper.getLeft() instanceof ExpandClause && 
				left.column != null && left.column.isKey() && left.kind != OperandKind.PSEUDOCOLUMN && 
				oper.getRight() instanceof Literal && right.value != null && !keyFormatter.keyValues.containsKey(left.column))
			{
				// Only "key column = literal" on a non-pseudo key, once per column, is recorded.
				// "Id = 5 AND Code = 'A'" records both values; a second "Id = 6" falls into the
				// else branch and disables the key path.
				keyFormatter.keyValues.put(left.column, right.value);
				keyFormatter.keyValueCount++;
			}
			else if (keyFormatter.keyValues != null && oper.getOperator() == ComparisonOperator.EQUAL && oper.getRight() instanceof ExpandClause && 
				right.column != null && right.column.isKey() && right.kind != OperandKind.PSEUDOCOLUMN && 
				oper.getLeft() instanceof Literal && left.value != null && !keyFormatter.keyValues.containsKey(right.column))
			{
				keyFormatter.keyValues.put(right.column, left.value);
				keyFormatter.keyValueCount++;
			}
			else
				keyFormatter.keyValues = null; // disable retvals with unknown other
			
			// The status checks below are tried in order and the first match wins: a column marked
			// not filterable; a collection when anyKeyword is "none"; IN without values; a value
			// list with any other operator; the raw-filter equality; any other pseudo-column.
			if ((left.column != null && !StringUtils.toBoolean(left.column.getProperty("other:supportsfilter"), true)) ||
				(right.column != null && !StringUtils.toBoolean(right.column.getProperty("other:supportsfilter"), true)))
				sourcestatus = FilterResult.NONE;
			else if ((right.isCollection || left.isCollection) && this.anyKeyword.equals("none"))
				sourcestatus = FilterResult.NONE;
			else if (oper.getOperator() == ComparisonOperator.IN || oper.getOperator() == ComparisonOperator.NOT_IN)
			{
				// IN and NOT IN need at least one value; an empty list would produce an empty "()"
				// group.
				if (right.values == null || right.values.size() == 0)
					sourcestatus = FilterResult.NONE;
			}
			else if (right.values != null && right.values.size() > 0)
				sourcestatus = FilterResult.NONE;
			else if (!nested && oper.getOperator() == ComparisonOperator.EQUAL && 
			   (
				(left.kind == OperandKind.PSEUDOCOLUMN && StringUtils.equalsIgnoreCase("CData.Filter", left.value) && right.kind == OperandKind.STRING) ||
				(right.kind == OperandKind.PSEUDOCOLUMN && StringUtils.equalsIgnoreCase("CData.Filter", right.value) && left.kind == OperandKind.STRING)
			   ))														
			{
				// Outside nested passes, an equality between the raw-filter pseudo-column and a
				// string stores that string in sbResult. buildFilter then returns it verbatim in
				// place of the translated filter.
				String colName, value;
				if (left.kind == OperandKind.PSEUDOCOLUMN)
				{
					colName = left.value;
					value = right.value;
				}
				else
				{
					colName = right.value;
					value = left.value;
				}
				if (colName.equalsIgnoreCase("CData.Filter"))
				{
					sbResult.setLength(0);
					sbResult.append(value);
				}
			}
			else if (left.kind == OperandKind.PSEUDOCOLUMN || right.kind == OperandKind.PSEUDOCOLUMN)
			{							
				// Other pseudo-columns are not sent to the service; PSEUDO keeps valid set.
				sourcestatus = FilterResult.PSEUDO;
			}

			// "skipcriteria" marks operator forms with no translation, such as IS with a value
			// other than NULL or TRUE.
			String odataOperator = getOperator(oper, left, right);
			
			// Unsupported operators are skipped
			if (odataOperator.equals("skipcriteria"))
				sourcestatus = FilterResult.NONE;
			else if (pseudoColumns != null && (
				(oper.getLeft() instanceof ExpandClause && pseudoColumns.contains(((ExpandClause)oper.getLeft()).getName().toLowerCase())) ||
				(oper.getRight() instanceof ExpandClause && pseudoColumns.contains(((ExpandClause)oper.getRight()).getName().toLowerCase())
			)))
			{
				// The base isSupportedComparison returns false, so criteria on listed
				// pseudo-columns are NONE unless a subclass accepts them.
				if (isSupportedComparison(oper.getLeft(), oper.getOperator(), oper.getRight()))
					sourcestatus = FilterResult.PSEUDO;
				else
					sourcestatus = FilterResult.NONE;
			}
			
				
			// This block handles navigation filters. A column is a navigation filter target when
			// it is an own column under nested expand with a prefix, or when it is a selectable
			// navigation column belonging to the current prefix.
			boolean isNavFilter = !StringUtils.isNullOrEmpty(navigationPrefix);
			boolean validNav = false;
			boolean isNestedNav = false;
			if (nestedExpand || isNavFilter)
			{
				if (left.kind == OperandKind.COLUMN)
				{
					// leftColName was set whenever the left operand is a column, so this lookup
					// uses the query's column name.
					ColumnDefinition cd = entitySet.getColumn(leftColName);

					boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
					boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true);
					String nav = cd.getProperty("other:navproperty");
					
					isNestedNav = ODataRequestHandler.hasParentEntitySet(cd);
					
					if ((nestedExpand && !isNestedNav && isNavFilter) || 
						(isNavFilter && isnav && selectable && navigationPrefix.equals(nav)))
					{
						// Navigation filters are refused when disabled, and in versions up to 2
						// unless the navigation is single-valued.
						if (!allowNavigationFilter || (version <= 2 && !navigationKind.equals("navigation_single")))
							sourcestatus = FilterResult.NONE;
						else
						{
							validNav = true;
							
							// In the root pass the column is qualified as "prefix/column"; nested
							// passes write bare names because they go inside the navigation's own
							// $filter part.
							if (!nested)
								left.value = navigationPrefix + "/" + left.value;
						}
					}
					else if (isNestedNav && !isNavFilter)
					{
						// A parent-entity column with no prefix cannot be filtered here.
						sourcestatus = FilterResult.PSEUDO;
					}
				}

				if (right.kind == OperandKind.COLUMN)
				{
					ColumnDefinition cd = entitySet.getColumn(rightColName);

					boolean isnav = StringUtils.toBoolean(cd.getProperty("other:isnavigation"), false);
					boolean selectable = StringUtils.toBoolean(cd.getProperty("other:supportsselect"), true);
					String nav = cd.getProperty("other:navproperty");
					
					isNestedNav = ODataRequestHandler.hasParentEntitySet(cd);
					
					if ((nestedExpand && !isNestedNav && isNavFilter) ||
						(isNavFilter && isnav && selectable && navigationPrefix.equals(nav)))
					{
						if (!allowNavigationFilter || (version <= 2 && !navigationKind.equals("navigation_single")))
							sourcestatus = FilterResult.NONE;
						else
						{
							validNav = true;
							
							if (!nested)
								right.value = navigationPrefix + "/" + right.value;
						}
					}
					else if (isNestedNav && !isNavFilter)
					{
						// A parent-entity column on the right marks the criterion as nested, so
						// the check below makes it PSEUDO.
						nested = true;
					}
				}
			}
			
			// In nested passes, criteria not tied to the navigation being built are left out of
			// its $filter part.
			if (nested && !validNav)
				sourcestatus = FilterResult.PSEUDO;
			
			if (sourcestatus == FilterResult.FULL)
			{
				// The type is taken from the left column, else the right column, else inferred
				// from the literal kinds.
				String datatype = resolveType(left, right);
					
				// get enum namespace
				String edmNamespace = "";
				// Enum columns write literals with their namespace. For a type
				// "Sample.Ns.Edm.Color", the text before ".Edm." gives "Sample.Ns"; with "|", only
				// the text after the last "|" is used.
				if (left.kind == OperandKind.COLUMN && left.column != null && 
					StringUtils.toBoolean(left.column.getProperty("other:isenumeration"), false) &&
					left.dataType.indexOf(".Edm.") > -1)
				{
					String tmpNS = left.dataType;
					if (tmpNS.indexOf('|') > -1)
						tmpNS = tmpNS.substring(tmpNS.lastIndexOf('|') + 1);
					
					edmNamespace = tmpNS.substring(0, tmpNS.indexOf(".Edm."));

				}
				else if (right.kind == OperandKind.COLUMN && right.column != null && 
					StringUtils.toBoolean(right.column.getProperty("other:isenumeration"), false) &&
					right.dataType.indexOf(".Edm.") > -1)
				{
					String tmpNS = right.dataType;
					if (tmpNS.indexOf('|') > -1)
						tmpNS = tmpNS.substring(tmpNS.lastIndexOf('|') + 1);
					edmNamespace = tmpNS.substring(0, tmpNS.indexOf(".Edm."));
				}
								
				String criteria = "";
				// A column with an empty name produces no criterion text, but the status stays
				// FULL.
				if ((left.kind == OperandKind.COLUMN && left.value.equals("")) ||
					(right.kind == OperandKind.COLUMN && right.value.equals("")))									
				{
					// Columns without a name produce no criteria
				}
				else if (right.values != null && right.values.size() > 0)
				{
					// IN becomes a chain of eq terms, for example "Id IN (v1, v2)" gives "(Id eq
					// v1 or Id eq v2)", and NOT IN gives "not(Id eq v1 or Id eq v2)"; each item is
					// formatted with the resolved type.
					StringBuilder sbin = new StringBuilder();
					if (left.kind == OperandKind.STRING || left.kind == OperandKind.NUMBER || left.kind == OperandKind.BOOLEAN || 
						left.kind == OperandKind.NULL || left.kind == OperandKind.DATETIME)
						left.value = formatOperand(left, datatype, edmNamespace, rightColName);

					for (String item : right.values)
					{
						String filteritem = formatValueWithType(item, datatype, right.kind == OperandKind.STRING ? edmNamespace : "", leftColName);
						
						sbin.append((sbin.length() > 0 ? " or " : "") + left.value + " eq " + filteritem);
					}
					
					// The whole chain must fit within maxUrlLength, or the criterion is dropped.
					if (sbin.length() > 0 && ((sbin.length() <= this.maxUrlLength) || (this.maxUrlLength == -1)))
					{
						if (oper.getOperator() == ComparisonOperator.NOT_IN)
							criteria = "not(" + sbin.toString() + ")";
						else
							criteria = "(" + sbin.toString() + ")";
					}
					else
						sourcestatus = FilterResult.NONE;
				}
				else if (left.isCollection || right.isCollection) // append collection logic (any/all)
				{										
					// Collections of complex types cannot be expressed with x as a primitive
					// value, so they are rejected, or an error is thrown when
					// throwOnComplexCollection is set.
					if (datatype.indexOf("Edm.") == -1 && StringUtils.isNullOrEmpty(edmNamespace))
					{
						if(ODataQueryBuilder.this.throwOnComplexCollection)
							throw new ODataException("500", "Unable to support filtering on collections of complex types.");
						
						sourcestatus = FilterResult.NONE;
					}						
					else
					{
						// The column must be on the left of the lambda, so the operands are
						// swapped and the comparison mirrored: "5 < Tags" becomes "Tags gt 5".
						if (left.kind != OperandKind.COLUMN)
						{
							FilterOperand tmp = right;
							right = left;
							left = tmp;

							if (odataOperator.equals("gt"))
								odataOperator = "lt";
							else if (odataOperator.equals("ge"))
								odataOperator = "le";
							else if (odataOperator.equals("lt"))
								odataOperator = "gt";
							else if (odataOperator.equals("le"))
								odataOperator = "ge";
						}								

						// LIKE on a collection becomes equality with one leading and one trailing
						// "%" removed, so '%red%' gives "Tags/any(x: x eq 'red')".
						if (odataOperator.equals("like"))
						{
							odataOperator = "eq";
							if (right.kind == OperandKind.STRING)
							{
								String criteriastr = right.value;
								if (criteriastr.indexOf('%') == 0)
									criteriastr = criteriastr.substring(1);
								if (criteriastr.indexOf('%') == criteriastr.length() - 1)
									criteriastr = criteriastr.substring(0, criteriastr.length() - 1);
								right.value = criteriastr;
							}
						}

						criteria = left.value + "/" + anyKeyword + "(x: x " + odataOperator + " " + formatOperand(right, datatype, edmNamespace, leftColName) + ")";
					}
				}
				else
				{
					if (odataOperator.equals("like"))
					{							
						// LIKE is translated only for string columns when allowLike is set and the
						// pattern, after one leading and one trailing "%" are removed, has no
						// other "%" or "_"; "a_c" is dropped and clears valid.
						if (allowLike && ODataValueFormatter.normalizeTypeName(datatype).equals("edm.string") && right.value.replaceAll("^%|%$", "").matches("[^%_]*"))
						{
							if (left.kind == OperandKind.STRING || left.kind == OperandKind.NUMBER || left.kind == OperandKind.BOOLEAN || 
								left.kind == OperandKind.NULL || left.kind == OperandKind.DATETIME)
								left.value = formatOperand(left, datatype, edmNamespace, rightColName);

							criteria = buildLikeClause(left.value, right.value);
						}
						else
						{
							sourcestatus = FilterResult.NONE;
							valid = false;
						}
					}
					else if (odataOperator.equals("booleanformula"))
					{
						// A booleanformula comes from CONTAINS or IS TRUE. A blank right side
						// means the left expression is already boolean.
						if (right.value.equals("")) // simple boolean operand when right is blank
							criteria = left.value;
						else if (right.value.equals("TRUE") && allowBooleanFormula)
							criteria = left.value;
						else
						{
							if (right.kind == OperandKind.STRING || right.kind == OperandKind.NUMBER|| 
								right.kind == OperandKind.BOOLEAN || right.kind == OperandKind.NULL || 
								right.kind == OperandKind.DATETIME)
							{
								right.value = formatOperand(right, datatype, edmNamespace, leftColName);
							}

							// Otherwise the formula is compared explicitly, as "left eq
							// formattedRight".
							criteria = left.value + " eq " + right.value;
						}
					}
					else
					{
						// Literals are formatted using the column on the other side for date
						// handling, so the literal in "Col = '2020-...'" is shaped by Col's
						// metadata.
						if (left.kind == OperandKind.STRING || left.kind == OperandKind.NUMBER || 
							left.kind == OperandKind.BOOLEAN || left.kind == OperandKind.NULL || 
							left.kind == OperandKind.DATETIME)
						{
							left.value = formatOperand(left, datatype, edmNamespace, rightColName);
						}
							
						if (right.kind == OperandKind.STRING || right.kind == OperandKind.NUMBER || 
							right.kind == OperandKind.BOOLEAN || right.kind == OperandKind.NULL || 
							right.kind == OperandKind.DATETIME)
						{
							right.value = formatOperand(right, datatype, edmNamespace, leftColName);
						}
									
						criteria = left.value + " " + odataOperator + " " + right.value;
					}	
				}	
			
				// For collection-valued navigations the criterion is wrapped in a lambda, so
				// "Orders/Amount gt 5" becomes "Orders/any(Orders: Orders/Amount gt 5)".
				if (isNavFilter && !nested && entityKind.equals("navigation_set") && !isNestedNav)
					criteria = navigationPrefix + "/any(" + navigationPrefix + ": " + criteria + ")";
				
				// The last hook lets subclasses refuse the finished criterion text.
				if (! this.isSupportedFilter(criteria, oper))
					sourcestatus = FilterResult.NONE;
				else
					sb.append(criteria);
			}
		}
		else
			valid = false;
		
		// Any path that ends in NONE marks the whole translation as incomplete.
		if (sourcestatus == FilterResult.NONE)
			valid = false;
		
		return sourcestatus;
	}
	
	/**
	 * Base rule for columns in pseudoColumns: refuse every comparison.
	 */
	protected boolean isSupportedComparison(Operand left, ComparisonOperator oper, Operand right)
	{
		return false;
	}
	
	/**
	 * Base rule: accept every generated criterion.
	 */
	protected boolean isSupportedFilter(String criteria, BinaryOp expr)
	{
		return true;
	}
	
	/**
	 * Base rule: accept every logical node.
	 */
	protected boolean isSupportedLogical(LogicalOp expr)
	{
		return true;
	}

	/**
	 * Maps a LIKE pattern to OData functions. With version above 3, '%ab%' gives
	 * contains(Name,'ab'); at version 3 or below it gives substringof('ab',Name). 'ab%' gives
	 * startswith(Name, 'ab'), '%ab' gives endswith(Name, 'ab'), and a pattern with no wildcard
	 * gives Name eq 'ab'.
	 */
	protected String buildLikeClause(String left, String right)
	{		
		String criteria;
		
		// Quotes are doubled before the pattern is inspected, so "O'%" gives startswith(Name,
		// 'O''').
		String criteriastr = escapeQuotes(right);
		// A lone "%" fails this test because nothing follows it, so it gives startswith(Name, '').
		if (criteriastr.startsWith("%") && criteriastr.substring(1).endsWith("%"))
		{
			criteriastr = criteriastr.substring(1,criteriastr.length()-1);
			if (version > 3)
				criteria = "contains(" + left + ",'" + criteriastr + "')";
			else
				criteria = "substringof('" + criteriastr + "'," + left + ")";
		}				
		else if (criteriastr.endsWith("%"))
		{
			criteriastr = criteriastr.substring(0, criteriastr.length() - 1);
			criteria = "startswith(" + left + ", '" + criteriastr + "')";
		}
		else if (criteriastr.startsWith("%"))
		{
			criteriastr = criteriastr.substring(1);
			criteria = "endswith(" + left + ", '" + criteriastr + "')";
		}
		else
			criteria = left + " eq '" + criteriastr + "'";
		
		return criteria;
	}
	
	/**
	 * The left type is preferred, then the right type; with neither, numeric operands give the
	 * VARCHAR-or-DOUBLE Edm mapping, Double if either side is a number.
	 */
	protected String resolveType(FilterOperand left, FilterOperand right)
	{
		String dataType = left.dataType;
		if (StringUtils.isNullOrEmpty(dataType))
		{
			dataType = right.dataType;
		}
		if (StringUtils.isNullOrEmpty(dataType))
			dataType = right.dataType;
		
		if (StringUtils.isNullOrEmpty(dataType))
		{
			if (right.kind != OperandKind.NUMBER && left.kind != OperandKind.NUMBER)							
				dataType = ODataRequestHandler.getEdmTypeName(Types.VARCHAR);
			else							
				dataType = ODataRequestHandler.getEdmTypeName(Types.DOUBLE);	
		}
		
		return dataType;
	}
	
	/**
	 * Maps SQL comparisons to OData operator names. IS NULL gives eq and IS NOT NULL gives ne,
	 * while IS TRUE and CONTAINS give "booleanformula". Other IS forms give "skipcriteria", and
	 * IN/NOT IN give "in", which appendFilter expands itself.
	 */
	protected String getOperator(BinaryOp e, FilterOperand left, FilterOperand right)
	{
		String operstring = "";

		String rightValue = right.value;
		
		
		if (e.getOperator() == ComparisonOperator.EQUAL)
			operstring = "eq";
		else if (e.getOperator() == ComparisonOperator.NOT_EQUAL)
			operstring = "ne";
		else if (e.getOperator() == ComparisonOperator.BIGGER)
			operstring = "gt";
		else if (e.getOperator() == ComparisonOperator.BIGGER_EQUAL)
			operstring = "ge";
		else if (e.getOperator() == ComparisonOperator.SMALLER)
			operstring = "lt";
		else if (e.getOperator() == ComparisonOperator.SMALLER_EQUAL)
			operstring = "le";
		else if (e.getOperator() == ComparisonOperator.IS)
		{
			// A null right value is read as SQL NULL, so "Col IS NULL" becomes an eq comparison.
			if (rightValue == null)
				operstring = "eq";
			else if (rightValue.equals("TRUE"))
				operstring = "booleanformula";
			else
				operstring = "skipcriteria"; // unsupported
		}
		else if (e.getOperator() == ComparisonOperator.IS_NOT)
		{
			if (rightValue != null)
				operstring = "skipcriteria";
			else
				operstring = "ne";
		}
		else if (e.getOperator() == ComparisonOperator.LIKE)
			operstring = "like";
		else if (e.getOperator() == ComparisonOperator.CONTAINS)
			operstring = "booleanformula";
		else if (e.getOperator() == ComparisonOperator.IN || e.getOperator() == ComparisonOperator.NOT_IN)
			operstring = "in";
		else
		{
			operstring = "skipcriteria";
		}

		return operstring;
	}
	
	/**
	 * Builds a column operand from metadata. An unknown column throws an error with code "SQL
	 * Exception", which appendFilter turns into a dropped criterion.
	 */
	private FilterOperand buildColumnOperand(ExpandClause column) throws ODataException
	{
		FilterOperand oper = new FilterOperand();
		oper.kind = OperandKind.COLUMN;

		// The internal column name is preferred, so the filter uses the service's property name.
		ColumnDefinition cd = ConnectionUtils.getColumn(column.getName(), this.entitySet);
		if (cd == null)
			throw new ODataException("SQL Exception", "Unknown column: " + column.getName());
		
		oper.column = cd;
		
		oper.isCollection = StringUtils.toBoolean(cd.getProperty("other:iscollection"), oper.isCollection);
		oper.dataType = cd.getProperty("other:internaldatatype");

		String colName = cd.getProperty("other:internalcolumnname");
		if (StringUtils.isNullOrEmpty(colName)) 
			colName = cd.getName();

		// Names under the reserved prefix are pseudo-columns and are not sent to the service.
		if (colName.startsWith("CData."))							
			oper.kind = OperandKind.PSEUDOCOLUMN;
		// Handle changed doc property paths
		else if (colName.indexOf('.') > -1 && !StringUtils.isNullOrEmpty(oper.dataType) && oper.dataType.contains("|"))
			colName = colName.replace('.', '/');
		
		// For document-style paths, "Address.City" has already become "Address/City" here.
		oper.value = colName;
		
		// The metadata flag can also mark a column as a pseudo-column whatever its name.
		if (isPseudoColumnName(column.getName()))
			oper.kind = OperandKind.PSEUDOCOLUMN;
		
		return oper;
	}
	
	/**
	 * A non-aggregate function is formatted directly. An aggregate must match an aliased aggregate
	 * in the select list: "HAVING SUM(Price) > 100" with "SUM(Price) AS Total" gives "Total". A
	 * mismatch throws with code "500", which appendFilter does not catch.
	 */
	private FilterOperand buildFunctionOperand(FunctionCall func, Hashtable<String, String> functionAliases) throws ODataException
	{
		FilterOperand oper = new FilterOperand();
		oper.kind = OperandKind.FORMULA;
		
		if (!ODataQueryBuilder.isAggregate(func, this.aggregateFunctions))
						
			oper.value = formatFunction(func);
		else
		{
			StringBuilder sb = new StringBuilder();
			appendAliasKey(func, sb);
			
			// Aggregates must match an alias from the select list
			if (!functionAliases.containsKey(sb.toString()))
				throw new ODataException("500", "Unable to resolve a match for the Having element " + func.getAlias() + ". Value must also be specified in SELECT.");
			else
				oper.value = functionAliases.get(sb.toString());
		}
							
		// The result type drives literal formatting on the other side of the comparison.
		oper.dataType = getResultType(func);
		
		return oper;
	}
	
	/**
	 * Gives "(Cat,Region)" with each name escaped, or null when no GROUP BY column resolves to a
	 * known column.
	 */
	private static String buildArgumentList(ExpressionList<Operand> groupBy, EntityMetadata metadata, boolean nestedExpand, String navigationPrefix) throws ODataException
	{
		StringBuilder sb = new StringBuilder();
		
		String arg;
		for (Operand op : groupBy)
		{
			arg = resolveOperandName(op, metadata, nestedExpand, navigationPrefix);
			if (!StringUtils.isNullOrEmpty(arg))
				sb.append(sb.length() > 0 ? "," : "").append(StringUtils.escape(arg));
		}
		
		if (sb.length() > 0)
			return "(" + sb.toString() + ")";
		 else
			return null;
	}
	
	/**
	 * Returns null for anything but a known column, so unknown names and expressions are dropped
	 * from groupby.
	 */
	public static String resolveOperandName(Operand op, EntityMetadata metadata, boolean nestedExpand, String navigationPrefix) throws ODataException
	{
		String col = null;
		if (op instanceof ExpandClause && metadata.hasColumn(((ExpandClause)op).getName()))
		{								
			col = ODataQueryBuilder.buildPropertyPath((ExpandClause)op, metadata, navigationPrefix);
			
			if (col == null)
				col = ((ExpandClause)op).getName();
			
		}
		
		return col;
	}
	
	/**
	 * Builds an alias map from the aggregates in the select list, then translates HAVING through
	 * appendFilter, which puts the aliases in place of aggregates. Any raw-filter text captured
	 * during this pass is discarded.
	 */
	private String buildHavingFilter(QueryContext query) throws ODataException
	{
		if (this.aggregationSupported && ((ExtendedQuery)query).getHaving() != null)
		{
			Hashtable<String, String> keys = mapFunctionAliases(query.getColumns(), this.aggregateFunctions);
			
			StringBuilder sbKey = new StringBuilder();
			for (PropertyExpression e : query.getColumns())
			{
				if (e instanceof FunctionCall && isAggregate((FunctionCall)e, this.aggregateFunctions) && e.getAlias() != null)
				{
					appendAliasKey(e, sbKey);
					keys.put(sbKey.toString(), e.getAlias());
					sbKey.setLength(0);
				}
			}
			
			StringBuilder sb = new StringBuilder();
			
			StringBuilder sb2 = new StringBuilder();
			// Runs with nested false and the builder's prefix. Like WHERE, it may clear valid or
			// disable key tracking.
			appendFilter(sb, sb2, ((ExtendedQuery)query).getHaving(), false, keys);
			return sb.toString();
		}
		else
			return null;
	}
	
	/**
	 * Maps alias keys to select aliases. Aggregates without an alias are skipped; if two
	 * aggregates have the same key, the later alias replaces the earlier one.
	 */
	public static Hashtable<String, String> mapFunctionAliases(ExpressionList<PropertyExpression> cols, String[] functions)
	{
		Hashtable<String, String> keys = new Hashtable<String, String>();
		StringBuilder sbKey = new StringBuilder();
		for (PropertyExpression e : cols)
		{
			if (e instanceof FunctionCall && isAggregate((FunctionCall)e, functions) && e.getAlias() != null)
			{
				appendAliasKey(e, sbKey);
				keys.put(sbKey.toString(), e.getAlias());
				sbKey.setLength(0);
			}
		}
			
		return keys;
	}

	/**
	 * Builds keys from names and arguments joined by "_", keeping their case as written:
	 * "SUM(Price)" gives "SUM_Price" and "COUNT(DISTINCT(Id))" gives "COUNT_DISTINCT_Id". Because
	 * case is kept, SUM(Price) and sum(Price) do not match.
	 */
	public static void appendAliasKey(PropertyExpression e, StringBuilder sb)
	{
		sb.append(e.getName());
		if (e instanceof FunctionCall)
		{
			for (Operand arg : ((FunctionCall)e).getArguments())
			{
				sb.append("_");
				if (arg instanceof PropertyExpression)
					ODataQueryBuilder.appendAliasKey((PropertyExpression)arg, sb);
				else if (arg instanceof Literal)
					sb.append(((Literal)arg).getValue());
			}
		}
	}
		
	/**
	 * Formats into a fresh builder, so nested calls do not share text.
	 */
	private String formatFunction(FunctionCall function) throws ODataException
	{
		return appendFunction(new StringBuilder(), function);
	}
	
	/**
	 * Writes "name(args)" using the OData name and argument types. A call with more arguments than
	 * listed types throws, except for single-argument count. An "expr" call has no name and
	 * becomes "(left op right)", for example "(Price mul Qty)".
	 */
	private String appendFunction(StringBuilder sb, FunctionCall function) throws ODataException
	{
		String functionname = mapFunctionName(function.getName());
		String[] colTypes = getArgumentTypes(functionname);

		int expectedOps = colTypes.length;
		if (function.getArguments().size() > expectedOps)
		{
			// count with a single argument is written without arguments
			if (StringUtils.equalsIgnoreCase(functionname, "count") && function.getArguments().size() == 1)
			{
				sb.append(functionname.equals("expr") ? "" : functionname).append("(");
				sb.append(")");
				
				return sb.toString();
			}
			else
				throw ErrorFactory.create("SQL Exception", "The function {0} has too many inputs. Input a maximum of {1} inputs.", function.getName(), colTypes.length);
		}

		// When fewer arguments than types are given, the extra types are simply unused.
		sb.append(functionname.equals("expr") ? "" : functionname).append("(");
		
		// contains(x, y) and substringof(y, x) take their operands in reverse order
		if (function.getArguments().size() == 2 && (
			(functionname.equals("contains") && StringUtils.equalsIgnoreCase("substringof", function.getName())) || 
			(functionname.equals("substringof") && StringUtils.equalsIgnoreCase("contains", function.getName()))
		))
		{
			// Contains and substringof take their arguments in opposite orders, so SUBSTRINGOF(a,
			// b) at version 4 is written contains(b, a).
			appendArgument(function.getArguments().get(1), colTypes[1], sb);
			sb.append(", ");
			appendArgument(function.getArguments().get(0), colTypes[0], sb);
		}
		else if (function.getArguments().size() == 3 && functionname.equals("expr"))
			appendArithmetic(sb, function, function.getArguments().get(1), function.getArguments().get(0), function.getArguments().get(2));
		else
		{
			// Each argument is formatted with the type listed for its position.
			for (int ii = 0; ii < function.getArguments().size(); ii++)
			{
				if (ii > 0)
					sb.append(", ");
				appendArgument(function.getArguments().get(ii), colTypes[ii], sb);
			}
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	
	/**
	 * Writes one function argument: nested functions recursively, columns as property paths,
	 * literals formatted for the expected type, and comparisons through appendFilter.
	 */
	private void appendArgument(Operand operand, String colType, StringBuilder sb) throws ODataException
	{
		if (operand instanceof FunctionCall)
		{
			sb.append(formatFunction((FunctionCall)operand));
		}
		else if (operand instanceof ExpandClause)
		{
			sb.append(buildPropertyPath((ExpandClause)operand, entitySet, navigationPrefix));
		}
		else if (operand instanceof Literal)
		{
			String value = ((Literal)operand).getValue();
			
			// The type argument of cast and isof is written as an Edm type name, not as a quoted
			// string.
			if (colType.equals("datatype"))
				sb.append(EdmTypes.toEdmType(value));
			else
				sb.append(formatValue(value, colType, ""));
		}
		else if (operand instanceof BinaryOp)
		{
			// A comparison argument is written into sb through appendFilter, with no raw-result
			// buffer.
			appendFilter(sb, null, operand, false, null);
		}

	}
	
	/**
	 * Normalizes a name for aggregate lookup and lower-cases the result. AVG becomes "average". A
	 * top-level count with no arguments, or with one column or literal, becomes "$count". Inside
	 * count, distinct becomes "countdistinct", and count(distinct(x)) also becomes
	 * "countdistinct". "Sum" gives "sum".
	 */
	private static String resolveAggregateName(FunctionCall function, FunctionCall parent)
	{
		String name = function.getName();
		 
		if (StringUtils.equalsIgnoreCase(function.getName(), "avg"))
		{
			name = "average";
		}
		else if (parent == null && StringUtils.equalsIgnoreCase(function.getName(), "count") && (
			function.getArguments().size() == 0 || 
			function.getArguments().size() == 1 && function.getArguments().get(0) instanceof ExpandClause || 
			function.getArguments().size() == 1 && function.getArguments().get(0) instanceof Literal))
		{
			name = "$count";
		}
		else if (StringUtils.equalsIgnoreCase(function.getName(), "distinct") && parent != null && StringUtils.equalsIgnoreCase("count", parent.getName()))
		{
			name = "countdistinct";
		}
		else if (StringUtils.equalsIgnoreCase("count", function.getName()) && function.getArguments().size() == 1 && function.getArguments().get(0) instanceof FunctionCall &&
			StringUtils.equalsIgnoreCase("distinct", ((FunctionCall)function.getArguments().get(0)).getName())) // count(distinct(x))
		{
			name = "countdistinct";
		}
		
		return name.toLowerCase();
	}
	
	/**
	 * Throws for names not in knownFunctions. It also swaps contains and substringof to suit the
	 * version and renames CHARINDEX, LEN, LOWER and UPPER to indexof, length, tolower and toupper.
	 */
	private String mapFunctionName(String function) throws ODataException
	{
		String functionname = validateFunctionName(function, true);

		// contains replaced substringof in version 4
		if (version < 4)
		{
			if (functionname.equals("contains"))
				functionname = "substringof";
		}
		else if (functionname.equals("substringof"))
			 functionname = "contains";
		
		// map SQL Server style function names
		 if (functionname.equals("charindex"))
			 functionname = "indexof";
		 else if (functionname.equals("len"))
			 functionname = "length";
		 else if (functionname.equals("lower"))
			 functionname = "tolower";
		 else if (functionname.equals("upper"))
			 functionname = "toupper";
		 
		return functionname;
	}
		
	/**
	 * Returns the lower-cased name when it is known. Otherwise it throws "SQL Exception" when
	 * failIfUnknown is set, or returns "".
	 */
	private static String validateFunctionName(String function, boolean failIfUnknown) throws ODataException
	{
		boolean isfound = false;
		function = function.toLowerCase();
				
		// Check for known functions
		for (String svcFunction : knownFunctions)
		{
			if (StringUtils.equalsIgnoreCase(svcFunction, function))
			{
				isfound = true;
				break;
			}
		}
		
		if (!isfound && failIfUnknown)
			throw ErrorFactory.create("SQL Exception", "The function {0} is not a recognized OData function.", function);
		else if (!isfound)
			return "";
		else
			return function;
	}
	
	/**
	 * Gives one expected type per argument position, and the array length is the maximum number of
	 * arguments allowed. Date functions expect datetimeoffset from version 4 and datetime before
	 * it. Known names that are not listed here, such as count, get an empty array.
	 */
	private String[] getArgumentTypes(String function) throws ODataException
	{
		String[] colTypes = new String[]{};

		String dateFn = (version >= 4) ? "edm.datetimeoffset" : "edm.datetime";
		
		function = function.toLowerCase();
		
		if (function.equals("now") || function.equals("maxdatetime") || function.equals("mindatetime"))
			colTypes = new String[]{};
		else if (function.equals("length") || function.equals("tolower") || function.equals("toupper") || function.equals("trim") || function.equals("len"))
			colTypes = new String[]{"edm.string"};
		else if (function.equals("substringof") || function.equals("startswith") || function.equals("indexof") || function.equals("endswith") || function.equals("contains") || function.equals("concat") || function.equals("charindex"))
			colTypes = new String[]{"edm.string", "edm.string"};
		else if (function.equals("replace"))
			colTypes = new String[]{"edm.string", "edm.string", "edm.string"};
		else if (function.equals("substring"))
			colTypes = new String[]{"edm.string", "edm.int", "edm.int"};
		else if (function.equals("day") || function.equals("hour") || 
			function.equals("minute") || function.equals("month") || 
			function.equals("second") || function.equals("year") || function.equals("fractionalseconds") || function.equals("totaloffsetminutes") || function.equals("date") || function.equals("time"))
			colTypes = new String[]{dateFn};
		else if (function.equals("round") || function.equals("floor") || function.equals("ceiling"))
			colTypes = new String[]{"edm.double"};
		else if (function.equals("isof") || function.equals("cast"))
			colTypes = new String[]{"expression", "datatype"};
		else if (function.equals("totalseconds"))
			colTypes = new String[]{"edm.duration"};
		else if (function.equals("geo.distance") || function.equals("geo.intersects"))
			colTypes = new String[]{ "edm.geometrypoint", "edm.geometrypoint" };
		else if (function.equals("geo.length"))
			colTypes = new String[]{ "edm.geometrylinestring" };
		else if (function.equals("expr"))
			colTypes = new String[]{ "edm.double", "edm.string", "edm.double" };
		
		return colTypes;
	}
	
	/**
	 * Infers the Edm type a function returns so that literals compared with it are formatted
	 * correctly; unlisted names default to edm.string.
	 */
	private String getResultType(FunctionCall function) throws ODataException
	{
		String retType = "edm.string";
		String name = function.getName().toLowerCase();

		if (name.equals("substringof") || name.equals("endswith") || 
			name.equals("startswith") || name.equals("isof") ||
			name.equals("contains") || name.equals("geo.intersects"))
			retType = "edm.boolean";
		else if (name.equals("length") || name.equals("indexof") || 
			name.equals("day") || 
			name.equals("hour") || name.equals("minute") || 
			name.equals("month") || name.equals("second") || name.equals("year") || name.equals("totaloffsetminutes") || name.equals("charindex") || name.equals("len"))
			retType = "edm.int";
		else if (name.equals("replace") || name.equals("substring") || 
			name.equals("tolower") || name.equals("toupper") || 
			name.equals("trim") || name.equals("concat"))
			retType = "edm.string";
		else if (name.equals("totalseconds") || name.equals("fractionalseconds"))
			retType = "edm.decimal";
		else if (name.equals("geo.distance") || name.equals("geo.length"))
			retType = "edm.double";
		else if (name.equals("date"))
			retType = "edm.date";
		else if (name.equals("now") || name.equals("maxdatetime")|| name.equals("mindatetime"))
			retType = "edm.datetimeoffset";
		else if (name.equals("time"))
			retType = "edm.timeofday";
		else if (name.equals("round") || name.equals("floor") || name.equals("ceiling"))
		{
			// Preserve numeric datatype when possible
			if (function.getArguments().size() > 0 && function.getArguments().get(0) instanceof ExpandClause)
				retType = getDataType(((ExpandClause)function.getArguments().get(0)).getName());
			else if (function.getArguments().size() > 0 && function.getArguments().get(0) instanceof FunctionCall)
				retType = getResultType((FunctionCall)function.getArguments().get(0));
				
			// Rounding keeps a double or decimal argument type; any other type, such as edm.int32,
			// becomes edm.double.
			retType = retType.toLowerCase();
			if (!retType.equals("edm.double") && !retType.equals("edm.decimal"))
				retType = "edm.double";

		}
		else if (name.equals("expr"))
			retType = buildArithmeticType(function);
		else if (name.equals("avg") || name.equals("min") || name.equals("max") ||
			name.equals("sum") || name.equals("count"))
			retType = getAggregateResultType(function);
		else if (name.equals("cast") && function.getArguments().size() == 2 && function.getArguments().get(1) instanceof Literal)
			retType = EdmTypes.toEdmType(((Literal)function.getArguments().get(1)).getValue()).toLowerCase();
		
		return retType;
	}
	
	/**
	 * COUNT returns edm.int. MIN and MAX keep the argument's type. SUM keeps double or decimal and
	 * otherwise widens to edm.int64, so SUM of an Int32 column gives edm.int64. AVG keeps double
	 * or decimal and otherwise gives edm.double.
	 */
	private String getAggregateResultType(FunctionCall function) throws ODataException
	{
		String retType = "edm.int";
		
		if (!StringUtils.equalsIgnoreCase(function.getName(), "count") && (
			StringUtils.equalsIgnoreCase("min", function.getName()) || 
			StringUtils.equalsIgnoreCase("max", function.getName()) || 
			StringUtils.equalsIgnoreCase("sum", function.getName()) ||
			StringUtils.equalsIgnoreCase("avg", function.getName())))
		{
			if (function.getArguments().size() > 0)
			{
				Operand column = function.getArguments().get(0);
				if (column instanceof FunctionCall)
					retType = getResultType((FunctionCall)column);
				else if (column instanceof ExpandClause)
					retType = getDataType(((ExpandClause)column).getName());
				else if (column instanceof Literal)
					retType = EdmTypes.fromSqlType(((Literal)column).getSqlType());
			}
			
			if (StringUtils.equalsIgnoreCase("sum", function.getName()))
			{
				if (!StringUtils.equalsIgnoreCase(retType, "edm.double") && !StringUtils.equalsIgnoreCase(retType, "edm.decimal"))
					retType = "edm.int64";
			}
			else if (StringUtils.equalsIgnoreCase("avg", function.getName()))
			{
				if (!StringUtils.equalsIgnoreCase(retType, "edm.double") && !StringUtils.equalsIgnoreCase(retType, "edm.decimal"))
					retType = "edm.double";
			}
		}
			
		return retType;
	}
	
	/**
	 * Formats a value with no column context, so no date shifting is applied.
	 */
	protected String formatValue(String itemStr, String datatype, String enumNS) throws ODataException
	{
		return formatValueWithType(itemStr, datatype, enumNS, "");
	}
	
	/**
	 * An enum namespace applies only to string literals; numbers, booleans and dates are formatted
	 * without it.
	 */
	protected String formatOperand(FilterOperand oper, String datatype, String enumNS, String alternateTypeColName) throws ODataException
	{
		String enumNamespace = (oper.kind == OperandKind.STRING ? enumNS : "");
		return formatValueWithType(oper.value, datatype, enumNamespace, alternateTypeColName);
	}
	
	/**
	 * When a related column is named, its date settings may change the value first. The result is
	 * then turned into an OData literal using the builder's version, formats, time zone and GMT
	 * flags.
	 */
	protected String formatValueWithType(String itemStr, String datatype, String enumNS, String alternateTypeColName) throws ODataException
	{
		String value = itemStr;
		
		if (!StringUtils.isNullOrEmpty(alternateTypeColName))
			value = resolveValueType(itemStr, datatype, alternateTypeColName);

		enumNS = normalizeEnumName(enumNS);
		
		return ODataValueFormatter.toODataLiteralFull(datatype, value, version, enumNS, this.convertToGmt, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timeZone, timeFormat, false, this.useGmt);
	}
	
	/**
	 * With no column name, cd stays null, and resolveDateValue returns the value unchanged.
	 */
	protected String resolveValueType(String itemStr, String datatype, String colName) throws ODataException
	{
		String value = itemStr;
		Object cd = null;
		if (!StringUtils.isNullOrEmpty(colName))
			cd = entitySet.getColumn(colName);
		value = resolveDateValue(itemStr, datatype, cd);
		return value;
	}

	/**
	 * Only for edm.date values on columns flagged "UpdateDateTime": the value is parsed as zoned
	 * and reformatted with dateFormat after shifting. The check covers both Property and
	 * ColumnDefinition objects.
	 */
	protected String resolveDateValue(String itemStr, String datatype, Object cd) throws ODataException
	{
		String value = itemStr;
		if (ODataValueFormatter.normalizeTypeName(datatype).equals("edm.date") && cd != null) 
		{
			boolean convertUpdateTime = false;
			if (cd instanceof Property)
				convertUpdateTime = StringUtils.toBoolean(((Property)cd).attributes.get("UpdateDateTime"), false);
			else if (cd instanceof ColumnDefinition)
				convertUpdateTime = StringUtils.toBoolean(((ColumnDefinition)cd).getProperty("UpdateDateTime"), false);

			if (convertUpdateTime)
				value = DateConverter.newInstance().parseZoned(itemStr, false).formatShifted(dateFormat, false);
		}		
		return value;
	}
	
	/**
	 * With stripNamespaces set and version 4 or more, "Sample.Ns" becomes "Ns"; a namespace
	 * without a dot is kept.
	 */
	public String normalizeEnumName(String enumNS)
	{
		 if (stripNamespaces && version >= 4 && enumNS.lastIndexOf(".") != -1)
			 enumNS = enumNS.substring(enumNS.lastIndexOf(".") + 1);
		 return enumNS;
	}
	
	/**
	 * Reads only the "IsPseudoColumn" metadata flag; unknown columns are not pseudo-columns.
	 */
	private boolean isPseudoColumnName(String colName) throws ODataException
	{
		boolean isPC = false;
		if (entitySet.hasColumn(colName))
		{
			ColumnDefinition cd = entitySet.getColumn(colName);
			isPC = StringUtils.toBoolean(cd.getProperty("IsPseudoColumn"), isPC);
		}
		
		return isPC;
	}
	
	/**
	 * A column is a pseudo-column if its mapped name has the reserved prefix or its metadata flag
	 * is set.
	 */
	protected boolean isPseudoColumn(String colName) throws ODataException
	{
		String dbName = resolveColumnName(colName, entitySet);
		boolean isPC = false;
		if (dbName.startsWith("CData."))
			isPC = true;
		// Otherwise rely on the column metadata
		else if (entitySet.hasColumn(colName))
		{
			ColumnDefinition cd = entitySet.getColumn(colName);
			isPC = StringUtils.toBoolean(cd.getProperty("ispseudocolumn"), isPC);
		}
		return isPC;
	}
	
	public boolean hasExpandRoot()
	{
		return !StringUtils.isNullOrEmpty(expandRoot);
	}
	
	/**
	 * Returns "" for unknown columns; callers then fall back to default types.
	 */
	private String getDataType(String column) throws ODataException
	{
		ColumnDefinition cd;
		String dataType = "";
		cd = ConnectionUtils.getColumn(column, entitySet);
		if (cd != null)
			dataType = getInternalDataType(cd);

		return dataType;
	}
	
	private String getInternalDataType(ColumnDefinition cd) throws ODataException
	{
		String dataType = "";
		if (cd != null)
			dataType = cd.getProperty("other:internaldatatype");
		return dataType;
	}
	
	/**
	 * Unknown columns keep the name as given, so a name that does not resolve passes through
	 * unchanged.
	 */
	protected static String resolveColumnName(String colName, EntityMetadata metadata) throws ODataException
	{
		String dbName = colName;
		ColumnDefinition cd;
		cd = ConnectionUtils.getColumn(colName, metadata);
		
		if (cd != null)
			dbName = ODataRequestHandler.getColumnName(cd);

		return dbName;
	}
	
	/**
	 * Builds "prefix/column" unless there is no prefix or the column belongs to a parent entity
	 * set. When the internal type contains "|", dots become slashes, so with prefix "Orders" a
	 * column "Amount" gives "Orders/Amount", and "Address.City" with no prefix gives
	 * "Address/City".
	 */
	private static String buildPropertyPath(ExpandClause source, EntityMetadata metadata, String navigationPrefix) throws ODataException
	{
		String fullName = null;
		ColumnDefinition cd = null;
		
		cd = ConnectionUtils.getColumn(source.getName(), metadata);
		
		if (StringUtils.isNullOrEmpty(navigationPrefix))
			fullName = resolveColumnName(source.getName(), metadata);																	
		else if (ODataRequestHandler.hasParentEntitySet(cd))
			fullName = resolveColumnName(source.getName(), metadata);
		else
			fullName = navigationPrefix + "/" + resolveColumnName(source.getName(), metadata);					
		// Use property paths for columns whose internal type is a path
		if (cd != null && !StringUtils.isNullOrEmpty(cd.getProperty("other:internaldatatype")) && cd.getProperty("other:internaldatatype").contains("|"))
			fullName = fullName.replace('.', '/');
		return fullName;
	}
	
	/**
	 * Parts of the $apply chain; each null part is left out by getApply.
	 */
	public class ApplyClause
	{
		public String aggregate = null;
		public String compute = null;
		public String filter = null;
		public String groupBy = null;
		public String postFilter = null;
		
		protected ApplyClause()
		{
		
		}
		
		public boolean isEmpty()
		{
			return this.compute == null && this.filter == null && this.groupBy == null && this.postFilter == null;
		}
	}
	
	/**
	 * Tracks equality values on key columns during filter translation. keyValues is set to null,
	 * for good, as soon as any criterion cannot be part of a key predicate.
	 */
	public class KeyFormatter
	{
		public int keyColumnCount = 0;
		public int keyValueCount = 0;
		/**
		 * Keyed by column; containsKey checks in appendFilter keep only the first value given for
		 * each column.
		 */
		public Hashtable<ColumnDefinition, String> keyValues = new Hashtable<ColumnDefinition, String>();
		
		public KeyFormatter()
		{
			
		}
		
		/**
		 * Counts only once per builder, while the count is still zero. Key columns under the
		 * reserved prefix are excluded because they are not real key properties.
		 */
		public void countKeyColumns(ColumnDefinition[] cols)
		{
			if (keyColumnCount == 0)
			{
				for (ColumnDefinition col : cols)
				{
					if (col.isKey() && (StringUtils.isNullOrEmpty(col.getProperty("other:internalcolumnname")) || !col.getProperty("other:internalcolumnname").startsWith("CData.")))
						keyColumnCount++;
				}
			}
		}
		
		/**
		 * Emits a key path only when every counted key column has exactly one recorded value;
		 * otherwise it returns "". One key gives "svc/Customers(5)"-style text; compound keys give
		 * "name=value" pairs.
		 */
		public String formatKey(String serviceRoot, String entitySetName, String href, String timeZone, double version, boolean convertToGmt, String dateFormat, String dateTimeFormat, String dateTimeOffsetFormat, boolean sortKeysInUrl) throws ODataException
		{
			// With no href, the path is built from the service root and entity set name, adding
			// "/" only when the root lacks one: "svc" gives "svc/Customers".
			if (StringUtils.isNullOrEmpty(href))
				href = serviceRoot + (serviceRoot.endsWith("/") ? "" : "/") + entitySetName;
		
			String dataType;
			StringBuilder sb = new StringBuilder();
			
			if (keyValues != null && keyValues.size() > 0 && keyValues.size() == keyColumnCount && keyColumnCount == keyValueCount)
			{
				String[] segments = null;
				int segmentIndex = 0;
				// Hashtable enumeration order is unspecified, so sorting makes compound key order
				// repeatable: "Id=1" sorts before "Name='x'".
				if (sortKeysInUrl)
					segments = new String[keyValues.size()];
				
				
				sb.append(href).append("(");
				boolean firstKey = true;
				for (Enumeration<ColumnDefinition> e = keyValues.keys(); e.hasMoreElements(); )
				{
					ColumnDefinition keycd = e.nextElement();
							
					dataType = keycd.getProperty("other:internaldatatype");
					String keyName = keycd.getProperty("other:internalcolumnname");
					if (StringUtils.isNullOrEmpty(keyName))
						keyName = keycd.getName();
					if (StringUtils.isNullOrEmpty(dataType))
						dataType = EdmTypes.fromSqlType(keycd.getSqlType());
							
					// A single key is written without its name, as OData allows for one-part keys.
					if (keyValues.size() > 1)
					{
						if (!sortKeysInUrl)
						{
							sb.append((firstKey ? "" : ","))
								.append(keyName).append("=").append(ODataValueFormatter.toODataLiteralWithFormats(dataType, resolveDateValue(keyValues.get(keycd), dataType, keycd), version, "", convertToGmt, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timeZone, true));
						}
						else
							segments[segmentIndex++] = StringUtils.escape(keyName) + "=" + ODataValueFormatter.toODataLiteralWithFormats(dataType, resolveDateValue(keyValues.get(keycd), dataType, keycd), version, "", convertToGmt, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timeZone, true);
					}
					else
						sb.append(ODataValueFormatter.toODataLiteralWithFormats(dataType, resolveDateValue(keyValues.get(keycd), dataType, keycd), version, "", convertToGmt, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timeZone, true));
					firstKey = false;
				}
				
				if (sortKeysInUrl)
				{
					Arrays.sort(segments);
					for (segmentIndex = 0; segmentIndex < segments.length; segmentIndex++)
					{
						if (segments[segmentIndex] != null)
							sb.append(segmentIndex > 0 ? "," : "").append(segments[segmentIndex]);
					}
				}
				
				sb.append(")");
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Empty values are skipped, and later segments are joined with "/", giving for example
	 * "compute(...)/groupby((Cat))".
	 */
	private static void appendSegment(StringBuilder sb, String name, String value)
	{
		if (!StringUtils.isNullOrEmpty(value))
		{								
			sb.append(sb.length() > 0 ? "/" : "").append(name).append("(").append(value).append(")");
		}
	}
	
	/**
	 * Formats "left op right" for expr. When only one side is typed, the untyped literal takes the
	 * combined type, so it is formatted to match the column it is used with.
	 */
	private void appendArithmetic(StringBuilder sb, FunctionCall function, Operand left, Operand operator, Operand right) throws ODataException
	{
		String oper = getArithmeticOperator(operator);
		
		ArithmeticOperand leftType;
		leftType = this.resolveOperandType(left, "edm.double");
		ArithmeticOperand rightType = this.resolveOperandType(right, "edm.double");
		this.unifyTypes(leftType, rightType);

		appendArgument(left, leftType.type, sb);
		
		sb.append(" ").append(oper).append(" ");
		
		appendArgument(right, rightType.type, sb);
	}
	
	/**
	 * Only one-sided typing is adjusted; when both sides are typed or both are untyped, their
	 * types stay unchanged.
	 */
	private void unifyTypes(ArithmeticOperand leftType, ArithmeticOperand rightType)
	{
		if (!leftType.isTyped && rightType.isTyped)
			leftType.type = EdmTypes.combineTypes(leftType.type, rightType.type);
		else if (leftType.isTyped && !rightType.isTyped)
			rightType.type = EdmTypes.combineTypes(leftType.type, rightType.type);
	}
	
	/**
	 * isTyped is true for columns and for functions with fixed result types, and false for
	 * literals and for round, floor, ceiling and expr, whose types depend on their arguments.
	 */
	class ArithmeticOperand
	{
		public String type = null;
		public boolean isTyped = false;
	}
	
	/**
	 * These four functions get their result type from their arguments, so their type is not fixed.
	 */
	private static boolean hasFixedResultType(FunctionCall function)
	{
		boolean fixed = true;
		if (StringUtils.equalsIgnoreCase(function.getName(), "round") ||
			StringUtils.equalsIgnoreCase(function.getName(), "floor") ||
			StringUtils.equalsIgnoreCase(function.getName(), "ceiling") || 
			StringUtils.equalsIgnoreCase(function.getName(), "expr"))
			fixed = false;
		
		return fixed;		
	}
	
	/**
	 * Arguments are read as operator, left, right, matching appendArithmetic; any missing part
	 * leaves the default Edm.Double.
	 */
	private String buildArithmeticType(FunctionCall function) throws ODataException
	{
		String operator = null;
		ArithmeticOperand leftType = null;
		ArithmeticOperand rightType = null;
		
		if (function.getArguments().size() >= 1)
			operator = this.getArithmeticOperator(function.getArguments().get(0)); 
		if (function.getArguments().size() >= 2)
			leftType = this.resolveOperandType(function.getArguments().get(1), "edm.double");
		if (function.getArguments().size() >= 3)
			rightType = this.resolveOperandType(function.getArguments().get(2), "edm.double");

		return this.resolveArithmeticType(leftType, operator, rightType);
	}
	
	/**
	 * add/sub keep the shared type or the typed side's type. mul and div favour double or decimal:
	 * Decimal * Decimal gives Edm.Decimal, Decimal * Int32 stays Edm.Double, and Int32 / Int32
	 * gives Edm.Double. mod gives Edm.Int32 when the left side is double or decimal, otherwise the
	 * left type. Comparisons ignore case, so lower-case metadata types match.
	 */
	private String resolveArithmeticType(ArithmeticOperand leftType, String operator, ArithmeticOperand rightType)
	{
		String arithType = "Edm.Double";
		if (leftType != null && rightType != null && operator != null)
		{
			if (operator.equals("add") || operator.equals("sub"))
			{
				if (StringUtils.equalsIgnoreCase(leftType.type, rightType.type))
					arithType = leftType.type;
				else if (leftType.isTyped)
					arithType = leftType.type;
				else
					arithType = rightType.type; 	
			}
			else if (operator.equals("mul"))
			{
				// When the left side is double or decimal, the right side's type is only used if
				// it is also double or decimal.
				if (StringUtils.equalsIgnoreCase(leftType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(leftType.type, "Edm.Decimal"))
				{
					if (StringUtils.equalsIgnoreCase(leftType.type, rightType.type))
						arithType = leftType.type;
					else if (StringUtils.equalsIgnoreCase(rightType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(rightType.type, "Edm.Decimal"))
					{
						if (leftType.isTyped)
							arithType = leftType.type;
						else if (rightType.isTyped)
							arithType = rightType.type;
						else
							arithType = "Edm.Double";
					}
				}
				else if (StringUtils.equalsIgnoreCase(rightType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(rightType.type, "Edm.Decimal"))
					arithType = rightType.type;
				else
					arithType = EdmTypes.combineTypes(leftType.type, rightType.type);
			}
			else if (operator.equals("div"))
			{
				if (StringUtils.equalsIgnoreCase(leftType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(leftType.type, "Edm.Decimal"))
				{
					if (StringUtils.equalsIgnoreCase(leftType.type, rightType.type))
						arithType = leftType.type;
					else if (StringUtils.equalsIgnoreCase(rightType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(rightType.type, "Edm.Decimal"))
					{
						if (leftType.isTyped)
							arithType = leftType.type;
						else if (rightType.isTyped)
							arithType = rightType.type;
						else
							arithType = "Edm.Double";
					}
				}
				else if (StringUtils.equalsIgnoreCase(rightType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(rightType.type, "Edm.Decimal"))
					arithType = rightType.type;
				else
					arithType = "Edm.Double";
			}
			else if (operator.equals("mod"))
			{
				if (StringUtils.equalsIgnoreCase(leftType.type, "Edm.Double") || StringUtils.equalsIgnoreCase(leftType.type, "Edm.Decimal"))
					arithType = "Edm.Int32";
				else
					arithType = leftType.type;
			}
		}
		
		return arithType;
	}
	
	/**
	 * Only the literal symbols *, /, %, + and - are mapped; anything else gives null.
	 */
	private String getArithmeticOperator(Operand operator)
	{
		String mappedOper = null;
		if (operator instanceof Literal)
		{
			String oper = ((Literal)operator).getValue();

			if (oper.equals("*"))
				mappedOper = "mul";
			else if (oper.equals("/"))
				mappedOper = "div";
			else if (oper.equals("%"))
				mappedOper = "mod";
			else if (oper.equals("+"))
				mappedOper = "add";
			else if (oper.equals("-"))
				mappedOper = "sub";
		}
		
		return mappedOper;
	}
	
	/**
	 * Returns null for operands that are not a function call, a column or a literal, and "*" is
	 * excluded from columns.
	 */
	private ArithmeticOperand resolveOperandType(Operand operand, String defaultType) throws ODataException
	{
		ArithmeticOperand opType = null;
		if (operand instanceof FunctionCall)
		{
			opType = new ArithmeticOperand();
			opType.type = getResultType((FunctionCall)operand);
			opType.isTyped = hasFixedResultType((FunctionCall)operand);
		}
		else if (operand instanceof ExpandClause && !(operand instanceof AllColumnsClause))
		{
			opType = new ArithmeticOperand();
			opType.type = getDataType(((ExpandClause)operand).getName());
			opType.isTyped = true;
		}
		else if (operand instanceof Literal)
		{
			opType = new ArithmeticOperand();
			opType.type = EdmTypes.fromSqlType(((Literal)operand).getSqlType());
			opType.isTyped = false;
		}
		
		return opType;
	}

	/**
	 * Four parallel vectors indexed by navigation entry: the navigation name, its $select text,
	 * its $filter text, and whether it must be expanded even with no options.
	 */
	public class ExpandState
	{
		public Vector<Boolean> expanded = new Vector<Boolean>();
		public Vector<String> navProperties = new Vector<String>();
		public Vector<StringBuilder> selectParts = new Vector<StringBuilder>();
		public Vector<StringBuilder> filterParts = new Vector<StringBuilder>();
		
		protected ExpandState()
		{
		
		}
	}

	/**
	 * Adds the resolved Edm type, possibly containing "|" paths or enum namespaces, and a
	 * collection flag to the base operand's kind, value, column and value list.
	 */
	public class FilterOperand extends OperandBase
	{
		public String dataType = "";
		public boolean isCollection = false;
	}
	
}
