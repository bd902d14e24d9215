/*
 * Builds an in-memory entity data model (schemas, entity types, entity sets, associations, complex
 * and enum types, functions) from an OData $metadata XML document by acting as the event handler
 * of an XmlReader. As start, end and text events arrive, onStartElement keeps a slash path of
 * element names and creates model objects, holding the latest schema, entity type, association and
 * complex type so that child elements attach to their parent. References that may point forward,
 * such as base types and complex property types, are parked in pending collections and settled
 * when the target is declared or later in resolveModel. After the document has been fed,
 * complete() must be called: it rethrows any recorded parse error, marks keys, resolves navigation
 * targets and entity set types, optionally sorts, and stores per-URL capabilities in a static
 * cache that the static query methods read.
 */
package DaldaBex;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class loads the $metadata file and is responsible to fill all internal collections 
 * related to edm model. It implements the xml parser interface with all related callbacks.<br>
 * <br>
 * 
 * <u>NOTE</u>: This parses application/xml (edmx) OData metadata 
 * <br>
 */
public class MetadataParser extends ODataService implements XmlContentHandler, XmlLexicalHandler {

	/**
	 * Receives the raw text through appendText and calls back into this object; it is configured
	 * in the constructor.
	 */
	XmlReader reader = null;
	/**
	 * When false, the last branch of onStartElement is skipped, so no properties, keys, navigation
	 * properties, v4 referential constraints, complex or enum types or annotations are read, and
	 * resolveModel skips pending bindings.
	 */
	private boolean resolveAssociations;
	/**
	 * Slash-joined names of the open elements without prefixes, for example
	 * "/Edmx/DataServices/Schema/EntityType"; pushed in onStartElement and popped in onEndElement,
	 * both only while no error is stored.
	 */
	private String path = "";
	/**
	 * Last text reported by handleText; it is never cleared, so onEndElement checks for emptiness
	 * and the enclosing path before using it.
	 */
	private String text = "";
	/**
	 * Complex-typed properties whose type was not yet declared when the property was read;
	 * resolveModel matches them against all schemas.
	 */
	private Vector<PendingBinding> pendingBindings = new Vector<PendingBinding>();
	/**
	 * Lower-case attribute names that are stored in dedicated Property fields and so left out of
	 * Property.attributes; shared by all instances and filled once.
	 */
	private static Vector<String> propertyAttributeNames = new Vector<String>();
	/**
	 * First exception raised while parsing; once set, text is no longer fed, start events are
	 * ignored, and resolveModel rethrows it.
	 */
	private Exception error = null;
	/**
	 * Capabilities per service URL, always keyed with a trailing slash; shared across all parser
	 * instances and guarded by synchronizing on it when written.
	 */
	private static Hashtable<String, Capabilities> cache = new Hashtable<String, Capabilities>();
	/**
	 * Association receiving End and ReferentialConstraint children until the next Association
	 * start tag.
	 */
	private Association currentAssociation = null;
	/**
	 * Entity type receiving keys, properties, navigation properties, constraints and annotations
	 * until the next EntityType start tag.
	 */
	private EntityType currentEntityType = null;
	/**
	 * Complex or enum type receiving complex-type properties; enum types are stored here too.
	 */
	private ComplexType currentComplexType = null;
	/**
	 * Schema into which every new type, set, association and function goes until the next Schema
	 * element.
	 */
	private Schema currentSchema = null;
	private Metadata metadata = null;
	private String cacheKey = null;
	/**
	 * "XML" when the response content type names xml or atom; any other value makes appendText
	 * record an error instead of parsing.
	 */
	private String contentFormat = "XML";
	/**
	 * Only written to the static cache if no entry exists yet for this URL.
	 */
	private Capabilities capabilities = new Capabilities(); // used to store
															// capabilities for
															// current service
															// only
	private Hashtable<String, Vector<EntityType>> pendingBaseTypes = new Hashtable<String, Vector<EntityType>>();
	/**
	 * True from a PropertyValue with Property="Transformations" until that PropertyValue closes;
	 * String end tags inside it switch capability flags on.
	 */
	private boolean inTransformations = false;
	/**
	 * Read from the "getannotations" setting, default false.
	 */
	private boolean includeAnnotations = false;
	/**
	 * Read from the "getfunctions" setting, default false; when false, Function, Action, imports,
	 * return types and parameters are not read.
	 */
	private boolean includeFunctions = false;

	/**
	 * creating parser reference and initializing all required collection
	 * 
	 * @param config
	 *            connection settings; "url" (or "__httptestfile") is the
	 *            service address
	 */
	public MetadataParser(RequestContext config) throws ODataException {
		// Stored in the inherited config field, which resolveModel later reads for "sortcolumns".
		this.config = config;
		// Requires a non-null "url" unless a test file is set, because endsWith is called on it
		// below.
		String url = config.get("url");

		// A non-empty "__httptestfile" setting replaces the service URL for both parsing and the
		// cache key.
		if (!StringUtils.isEmpty(config.get("__httptestfile"))) {
			url = config.get("__httptestfile");

		}
		// Normalises to a trailing slash so the cache key matches the static lookups, which append
		// one too; for example "a/b" becomes "a/b/".
		if (!url.endsWith("/")) {
			url += "/";
		}
		// Double-checked fill: the unsynchronized test skips the lock once the list is filled, and
		// the recheck inside the lock keeps concurrent constructors from adding the names twice.
		if (MetadataParser.propertyAttributeNames.size() == 0) {
			synchronized (propertyAttributeNames) {
				if (propertyAttributeNames.size() == 0) {
					propertyAttributeNames.add("name");
					propertyAttributeNames.add("type");
					propertyAttributeNames.add("nullable");
					propertyAttributeNames.add("unicode");
					propertyAttributeNames.add("maxlength");
				}
			}
		}
		// Same normalised URL is used for the cache entry and the metadata object.
		this.cacheKey = url;
		this.metadata = new Metadata();
		this.metadata.url = url;
		this.includeAnnotations = StringUtils.parseBoolean(config.get("getannotations"), false);
		this.includeFunctions = StringUtils.parseBoolean(config.get("getfunctions"), false);
		// The reader calls back into this instance for every event, so all model building happens
		// in the handler methods below.
		this.reader = new XmlReader();
		this.reader.setHandler(this);
		this.reader.setValidating(false);
		this.reader.setCoalescing(false);
		// Options are passed as "Name=value" strings; handleCharset adds a charset option the same
		// way.
		this.reader.addOption("CacheContent=false");
	}

	/**
	 * Must be set before parsing begins, since onStartElement checks the flag on every element.
	 */
	public void setResolveAssociations(boolean resolve) {
		this.resolveAssociations = resolve;
	}

	@Override
	public void handleCharset(String charset) {
		reader.addOption("Charset=" + charset);
	}

	@Override
	public void handleVersion(String version) throws ODataException {
		// Stores the version through the inherited setter; onStartElement may raise it further
		// from the document's own attributes.
		setVersion(version);
	}

	@Override
	public void handleIncludeHeaders(boolean include) {
	}

	@Override
	public void handleRequest(HttpResponse request) {
	}

	@Override
	public void handleUrl(String url) {
	}

	@Override
	public void handleContentType(String contentType) {
		if (contentType.contains("xml") || contentType.contains("atom")) {
			this.contentFormat = "XML";
		} else {
			this.contentFormat = contentType;
		}
	}

	@Override
	public Metadata getMetadata() {
		return this.metadata;
	}

	public void setCharset(String charSet) {
	}

	@Override
	public void appendText(char[] text, int start, int length) {
		if (error == null) {
			if (this.contentFormat.equals("XML")) {
				this.reader.appendText(text, start, length);
			} else {
				error = ODataErrors.create("500", "Invalid XML markup. Expected xml, but instead found [{0}].", this.contentFormat);
			}
		}
	}

	/**
	 * Lets the same instance parse again after a failure; reset() calls this.
	 */
	public void clearError() {
		error = null;
	}

	/**
	 * Returns "-1.0" for an empty URL, null when the URL was never cached, and otherwise the
	 * version text stored by resolveModel; the URL is normalised with a trailing slash first.
	 */
	public static String getVersion(String url) {
		if ((!StringUtils.isEmpty(url)) && (!url.endsWith("/"))) {
			url += "/";
		} else if (StringUtils.isEmpty(url)) {
			return "-1.0";
		}
		if (MetadataParser.cache.containsKey(url)) {
			return cache.get(url).version;
		} else {
			return null;
		}
	}

	/**
	 * False for an empty URL or one not yet in the cache; otherwise the flag set while reading the
	 * container's aggregation annotation.
	 */
	public static boolean isAggregationSupported(String url) {
		if ((!StringUtils.isEmpty(url)) && (!url.endsWith("/"))) {
			url += "/";
		} else if (StringUtils.isEmpty(url)) {
			return false;
		}
		if (MetadataParser.cache.containsKey(url)) {
			return cache.get(url).aggregationSupported;
		} else {
			return false;
		}
	}

	/**
	 * Same lookup rules as isAggregationSupported, returning the cached groupby flag.
	 */
	public static boolean isGroupBySupported(String url) {
		if ((!StringUtils.isEmpty(url)) && (!url.endsWith("/"))) {
			url += "/";
		} else if (StringUtils.isEmpty(url)) {
			return false;
		}
		if (MetadataParser.cache.containsKey(url)) {
			return cache.get(url).groupBySupported;
		} else {
			return false;
		}
	}

	/**
	 * Same lookup rules as isAggregationSupported, returning the cached filterSupported flag.
	 */
	public static boolean isFilterSupported(String url) {
		if ((!StringUtils.isEmpty(url)) && (!url.endsWith("/"))) {
			url += "/";
		} else if (StringUtils.isEmpty(url)) {
			return false;
		}
		if (MetadataParser.cache.containsKey(url)) {
			return cache.get(url).filterSupported;
		} else {
			return false;
		}
	}

	/**
	 * Post-processing run by complete() after the document is fully read; the order of the steps
	 * matters because later steps use types, keys and constraints set by earlier ones.
	 */
	public void resolveModel() throws ODataException {
		// A stored ODataException is rethrown as is; any other exception is wrapped with the "xml"
		// code and its text.
		if (this.error != null) {
			if (this.error instanceof ODataException) {
				throw (ODataException) this.error;
			} else {
				throw new ODataException("xml", StringUtils.toText(this.error));
			}
		}

		this.metadata.version = odataVersion;

		// Sorting defaults to on; turning it off also skips attaching v2/v3 association
		// constraints below, since that work sits inside the sorting block.
		boolean sortColumns = StringUtils.parseBoolean(config.get("sortcolumns"), true);

		// Each pending property is checked against every schema's complex types using its
		// alias-qualified name; there is no break, so if several schemas hold the name, the last
		// one applied wins.
		if (this.resolveAssociations) {
			for (int i = 0; i < pendingBindings.size(); i++) {
				PendingBinding pb = pendingBindings.get(i);
				Property property = pb.property;
				for (Schema schema : this.metadata.schemas) {
					if (schema.complexTypes.containsKey(pb.typeName)) {
						applyComplexType(schema.complexTypes.get(pb.typeName), property, pb.entityType);
					}
				}
			}
		}
		for (Schema schema : this.metadata.schemas) {
			// EntitySet doubles as its own comparator here, as Property and NavigationProperty do
			// below.
			Collections.sort(schema.entitySets, new EntitySet());
			Enumeration<String> enumerator = schema.entityTypes.keys();

			while (enumerator.hasMoreElements()) {
				String key = enumerator.nextElement();
				EntityType table = schema.entityTypes.get(key);
				for (Property column : table.properties) {
					// Keys are stored namespace-qualified by onStartElement, for example "NS.ID",
					// so the second test matches them; the first covers unqualified keys.
					if (table.keys.contains(column.name) || table.keys.contains(schema.namespace + "." + column.name)) {
						column.key = true;
					}
				}
				// Runs before sorting so each navigation property has its final type and
				// collection flag.
				resolveNavigation(table);
			}
			if (sortColumns) {
				enumerator = schema.entityTypes.keys();
				while (enumerator.hasMoreElements()) {
					String key = enumerator.nextElement();
					EntityType table = schema.entityTypes.get(key);
					Collections.sort(table.properties, new Property());
					Collections.sort(table.navigationProperties, new NavigationProperty());
					for (NavigationProperty navProperty : table.navigationProperties) {
						// Only v2/v3 navigation properties, which carry a Relationship, and only
						// those without constraints yet are linked to their association's
						// constraint.
						if ((!StringUtils.isEmpty(navProperty.relationship)) && ((navProperty.constraints == null) || (navProperty.constraints.size() == 0))) {
							for (Schema otherSchema : this.metadata.schemas) {
								// The namespace-qualified name is tried before the name as
								// written, and the first schema holding the association ends the
								// search.
								if (otherSchema.associations.containsKey(otherSchema.namespace + "." + navProperty.relationship)) {
									if (navProperty.constraints == null) {
										navProperty.constraints = new Vector<ReferentialConstraint>();
									}
									// The association holds one constraint object, so every
									// navigation property using the same relationship shares it,
									// and its back-reference ends up on the last one processed.
									ReferentialConstraint rc = otherSchema.associations.get(otherSchema.namespace + "." + navProperty.relationship).constraint;
									navProperty.constraints.add(rc);
									rc.navigationProperty = navProperty;
									// Indexed by "dependent.principal"; for example dependent
									// "OrderID" and principal "ID" give the key "OrderID.ID";
									// constraints missing either side are attached but not
									// indexed.
									if ((!StringUtils.isEmpty(rc.dependentProperty)) && (!StringUtils.isEmpty(rc.principalProperty))) {
										Vector<ReferentialConstraint> rcs = table.constraintsByProperty.get(rc.dependentProperty + "." + rc.principalProperty);
										if (rcs == null) {
											rcs = new Vector<ReferentialConstraint>();
											table.constraintsByProperty.put(rc.dependentProperty + "." + rc.principalProperty, rcs);
										}
										rcs.add(rc);
									}
									break;
								} else if (otherSchema.associations.containsKey(navProperty.relationship)) {
									if (navProperty.constraints == null) {
										navProperty.constraints = new Vector<ReferentialConstraint>();
									}
									ReferentialConstraint rc = otherSchema.associations.get(navProperty.relationship).constraint;
									navProperty.constraints.add(rc);
									rc.navigationProperty = navProperty;
									if ((!StringUtils.isEmpty(rc.dependentProperty)) && (!StringUtils.isEmpty(rc.principalProperty))) {
										Vector<ReferentialConstraint> rcs = table.constraintsByProperty.get(rc.dependentProperty + "." + rc.principalProperty);
										if (rcs == null) {
											rcs = new Vector<ReferentialConstraint>();
											table.constraintsByProperty.put(rc.dependentProperty + "." + rc.principalProperty, rcs);
										}
										rcs.add(rc);
									}
									break;
								}
							}
						}
					}
				}
			}
			for (EntitySet set : schema.entitySets) {
				// Only sets whose type is still unresolved are searched; the first schema that
				// yields a type wins, and a set with no match keeps a null entityType, which
				// complete() tolerates.
				if (set.entityType == null) {
					for (Schema otherSchema : this.metadata.schemas) {
						EntityType table = null;
						// Entity types are keyed "namespace.name", so this matches unqualified set
						// type names.
						if (otherSchema.entityTypes.containsKey(otherSchema.namespace + "." + set.entityTypeName)) {
							table = otherSchema.entityTypes.get(otherSchema.namespace + "." + set.entityTypeName);
						} else if (otherSchema.entityTypes.containsKey(set.entityTypeName)) {
							table = otherSchema.entityTypes.get(set.entityTypeName);
						} else if (set.entityTypeName.startsWith(otherSchema.alias + ".")) { // sporadic
																			// where
																			// AliasName.MetadataEntryName
																			// is
																			// used
							String name = set.entityTypeName.substring(otherSchema.alias.length() + 1);
							// For example, with alias "A" and namespace "N.S", "A.Order" is cut to
							// "Order", then "Order" and "N.S.Order" are tried in that order.
							if (otherSchema.entityTypes.containsKey(name)) {
								table = otherSchema.entityTypes.get(name);
							} else if (otherSchema.entityTypes.containsKey(otherSchema.namespace + "." + name)) {
								table = otherSchema.entityTypes.get(otherSchema.namespace + "." + name);
							}
						}

						if (table != null) {
							set.entityType = table;
							break;
						}
					}
				}
			}
		}

		// The first completed parse for a URL fixes its cached capabilities; later parses of the
		// same URL leave the older entry unchanged.
		synchronized (MetadataParser.cache) {
			if (!MetadataParser.cache.containsKey(this.cacheKey)) {
				// The numeric version is stored as text, which getVersion returns.
				this.capabilities.version = this.metadata.version + "";
				MetadataParser.cache.put(this.cacheKey, this.capabilities);
			}
		}
	}

	/**
	 * Sets each navigation property's target type and whether it points to a collection, using the
	 * version detected while parsing.
	 */
	private void resolveNavigation(EntityType table) {
		for (NavigationProperty navProperty : table.navigationProperties) {
			if (odataVersion >= 4.0) {
				// <edm:NavigationProperty Name="Subordinates"
				// Type="Collection(OData.Demo.NorthwindModel.Employee)"
				// Partner="ReportsTo">
				// <edm:NavigationProperty Name="Subordinates"
				// Type="OData.Demo.NorthwindModel.Employee"/>
				// this check is for 4.0 service call
				String type = navProperty.type;
				// For example "Collection(NS.Employee)" becomes "NS.Employee"; 11 is the length of
				// "Collection(" and the last character removed is the closing parenthesis.
				if (type.startsWith("Collection(")) {
					navProperty.type = type.substring(11, type.length() - 1);
					navProperty.collection = true;
				}
			} else {
				for (Schema schema : this.metadata.schemas) {
					/*
					 * This check is for v2 or 3 service call
					 * <edm:NavigationProperty Name="Subordinates"
					 * Relationship
					 * ="NorthwindModel.Employee_Reports_x002F_Employee_Rights_x002F_"
					 * FromRole="Employee_Rights" ToRole="Employee_Reports"/>.
					 */
					if (navProperty.relationship != null) {
						// The relationship is looked up as written only; the outer loop stops at
						// the first schema holding it, even when no matching end is found.
						if (schema.associations.containsKey(navProperty.relationship)) {
							for (AssociationEnd associationEnd : schema.associations.get(navProperty.relationship).ends) {
								// The end whose role equals ToRole describes the target side of
								// the navigation.
								if (associationEnd.role.equals(navProperty.toRole)) {
									for (Schema nestedSchema : this.metadata.schemas) {
										// The end type is alias-qualified when read, so the lookup
										// tries it as written and then with each schema's
										// namespace; only the simple type name and the namespace
										// are kept.
										if (nestedSchema.entityTypes.containsKey(associationEnd.type)) {
											navProperty.type = nestedSchema.entityTypes.get(associationEnd.type).name;
											navProperty.typeNamespace = nestedSchema.namespace;
											break;
										} else if (nestedSchema.entityTypes.containsKey(nestedSchema.namespace + "." + associationEnd.type)) {
											navProperty.type = nestedSchema.entityTypes.get(nestedSchema.namespace + "." + associationEnd.type).name;
											navProperty.typeNamespace = nestedSchema.namespace;
											break;
										}
									}
									// "0..1" and "1" give a single target; any other multiplicity,
									// such as "*", gives a collection.
									if ((associationEnd.multiplicity.equals("0..1")) || (associationEnd.multiplicity.equals("1"))) {
										navProperty.collection = false;
									} else {
										navProperty.collection = true;
									}
									break;
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Turns an alias-prefixed name into a namespace-prefixed one, for example alias "Self",
	 * namespace "My.Model", "Self.Address" becomes "My.Model.Address"; otherwise the name is
	 * returned unchanged, and it needs a current schema, so it works only during parsing.
	 */
	private String qualifyName(String name) {
		if ((!StringUtils.isEmpty(name)) && (!StringUtils.isEmpty(currentSchema.namespace)) && (!StringUtils.isEmpty(currentSchema.alias))) {
			if (name.startsWith(currentSchema.alias + ".")) {
				name = currentSchema.namespace + "." + name.substring(currentSchema.alias.length() + 1);
			}
		}
		return name;
	}

	@Override
	public void handleText(String value) {
		// Keeps only the latest text, which onEndElement reads when the enclosing element closes.
		text = value;
	}

	@Override
	public void handleDocType(String docType) {
	}

	@Override
	public void handleEntity(String name) {
	}

	@Override
	public void handleIndent(int width, String indent) {
	}

	@Override
	public void handleDeclaration(String name, String[] attributes) {
	}

	@Override
	public void handlePrefixStart(String prefix) {
	}

	@Override
	public void handlePrefixEnd(String prefix) {
	}

	@Override
	public void handleProcessingText(String text) {
	}

	@Override
	public void handleProcessingInstruction(String target, String text) {
	}

	@Override
	public void handleAttributeDeclaration(String name, String value) {
	}

	@Override
	public void onStartElement(String nameSpace, String elementName, String qualifiedName, boolean emptyElement) {
		try {
			if (this.error == null) {
				// The element is pushed before dispatch so path tests below see it as the last
				// segment; type branches compare the raw qualified name, while path tests use
				// stripped names.
				path += "/" + stripPrefix(qualifiedName);
				if (StringUtils.matchesPath(path, "/edmx")) {
					String versionAttr = reader.getAttribute("Version");
					if (!StringUtils.isEmpty(versionAttr)) {
						// Only Version "4.0" on the root changes the detected version here; other
						// values are left to the DataServices attributes.
						if (versionAttr.equals("4.0")) {
							this.odataVersion = 4.0;
							log(8, "Set detected ODataVersion based on $metadata to: " + this.odataVersion);
						}
					}
				} else if (StringUtils.matchesPath(path, "/edmx/dataservices")) {
					// The version only rises: the current value, DataServiceVersion and
					// MaxDataServiceVersion are compared, so current 1.0 with "2.0" and "3.0" ends
					// at 3.0, and missing attributes keep the -1.0 defaults, which never win.
					double version = -1.0f;
					double max = -1.0f;
					String dataServiceVersion = reader.getAttribute("DataServiceVersion");
					String maxDataServiceVersion = reader.getAttribute("MaxDataServiceVersion");
					if (!StringUtils.isEmpty(dataServiceVersion)) {
						version = StringUtils.parseDouble(dataServiceVersion, version);
					}
					if (!StringUtils.isEmpty(maxDataServiceVersion)) {
						max = StringUtils.parseDouble(maxDataServiceVersion, max);
					}
					if (version > odataVersion) {
						this.odataVersion = version;
					}
					if (max > this.odataVersion) {
						this.odataVersion = max;
					}
					log(8, "Set detected ODataVersion based on $metadata to: " + this.odataVersion);
				} else if (qualifiedName.equals("Schema")) {
					Schema schema = new Schema();
					schema.namespace = reader.getAttribute("Namespace");
					schema.alias = reader.getAttribute("Alias");
					// Every later type, set, association and function attaches to this schema
					// until the next Schema element opens.
					this.currentSchema = schema;
					this.metadata.schemas.add(schema);
				} else if (qualifiedName.equals("EntityType")) {
					EntityType table = new EntityType();
					table.isAbstract = StringUtils.parseBoolean(reader.getAttribute("Abstract"), false);
					table.baseTypeName = reader.getAttribute("BaseType");
					table.name = reader.getAttribute("Name");
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						table.attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
					}
					table.namespace = this.currentSchema.namespace;
					this.currentEntityType = table;
					// Registered under "namespace.name", the key form the lookups in resolveModel
					// and resolveNavigation try.
					this.currentSchema.entityTypes.put(this.currentSchema.namespace + "." + table.name, table);
					if (!StringUtils.isEmpty(table.baseTypeName)) {
						Schema foundSchema = null;
						String namespace = null;
						String baseType = table.baseTypeName;
						// The base type is split at the last dot, so "NS.Base" gives namespace
						// "NS" and name "Base"; a name without a dot is looked for in the current
						// schema.
						if (baseType.indexOf('.') > -1) {
							namespace = baseType.substring(0, baseType.lastIndexOf('.'));
							baseType = baseType.substring(baseType.lastIndexOf('.') + 1);
						}
						if (namespace != null) {
							for (Schema otherSchema : this.metadata.schemas) {
								if (otherSchema.alias.equals(namespace) || otherSchema.namespace.equals(namespace)) {
									foundSchema = otherSchema;
									break;
								}
							}
						} else {
							foundSchema = currentSchema;
						}
						Vector<EntityType> entityTypes = null;
						// If the base is not declared yet, the type waits in pendingBaseTypes
						// under the BaseType text as written; otherwise both links are made now.
						if ((foundSchema == null) || (!foundSchema.entityTypes.containsKey(foundSchema.namespace + "." + baseType))) {
							if (this.pendingBaseTypes.containsKey(table.baseTypeName)) {
								entityTypes = this.pendingBaseTypes.get(table.baseTypeName);
							} else {
								entityTypes = new Vector<EntityType>();
								this.pendingBaseTypes.put(table.baseTypeName, entityTypes);
							}
						} else {
							EntityType entityType = foundSchema.entityTypes.get(foundSchema.namespace + "." + baseType);
							if (entityType.derivedTypes == null) {
								entityType.derivedTypes = new Vector<EntityType>();
							}
							table.baseType = entityType;
							entityTypes = entityType.derivedTypes;
						}
						entityTypes.add(table);
					}
					Vector<EntityType> list = null;
					// A type declared after its subtypes adopts the waiting list found under its
					// bare, namespace-qualified or alias-qualified name, and the entry is removed
					// so it is adopted once; for example a subtype waiting on "A.Person" is
					// adopted when Person is declared in a schema with alias "A".
					if (this.pendingBaseTypes.containsKey(table.name)) {
						list = this.pendingBaseTypes.get(table.name);
						this.pendingBaseTypes.remove(table.name);
					} else if (this.pendingBaseTypes.containsKey(this.currentSchema.namespace + "." + table.name)) {
						list = this.pendingBaseTypes.get(this.currentSchema.namespace + "." + table.name);
						this.pendingBaseTypes.remove(this.currentSchema.namespace + "." + table.name);
					} else if (this.pendingBaseTypes.containsKey(this.currentSchema.alias + "." + table.name)) {
						list = this.pendingBaseTypes.get(this.currentSchema.alias + "." + table.name);
						this.pendingBaseTypes.remove(this.currentSchema.alias + "." + table.name);
					}
					if (list != null) {
						if (table.derivedTypes == null) {
							table.derivedTypes = new Vector<EntityType>();
						}
						for (EntityType baseTable : list) {
							table.derivedTypes.add(baseTable);
							baseTable.baseType = table;
						}
					}
				} else if (qualifiedName.equals("EntitySet")) {
					EntitySet set = new EntitySet();
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						String attributeName = reader.getAttributeName(i);
						// EntityType and Name fill dedicated fields; every other attribute is kept
						// as written.
						if (attributeName.equals("EntityType")) {
							set.entityTypeName = reader.getAttributeValue(i);
						} else if (attributeName.equals("Name")) {
							set.name = reader.getAttributeValue(i);
						} else {
							set.attributes.put(attributeName, reader.getAttributeValue(i));
						}
					}
					this.currentSchema.entitySets.add(set);
					// Keyed by type name, so a later set with the same type replaces the earlier
					// one in this map, while both stay in entitySets.
					this.currentSchema.entitySetsByType.put(set.entityTypeName, set);
				} else if (qualifiedName.equals("Singleton")) {
					// A singleton is stored as a flagged entity set whose type comes from the Type
					// attribute; it is not added to entitySetsByType.
					EntitySet set = new EntitySet();
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						String attributeName = reader.getAttributeName(i);
						if (attributeName.equals("Type")) {
							set.entityTypeName = reader.getAttributeValue(i);
						} else if (attributeName.equals("Name")) {
							set.name = reader.getAttributeValue(i);
						} else {
							set.attributes.put(attributeName, reader.getAttributeValue(i));
						}
					}
					set.singleton = true;
					this.currentSchema.entitySets.add(set);
				} else if (qualifiedName.equals("NavigationPropertyBinding")) {
					// Bindings are nested inside their set or singleton, so they attach to the
					// most recently added one as a Path-to-Target map that complete() reads by
					// navigation property name.
					this.currentSchema.entitySets.elementAt(this.currentSchema.entitySets.size() - 1).navigationBindings.put(reader.getAttribute("Path"), reader.getAttribute("Target"));
				} else if (this.includeFunctions && (qualifiedName.equals("Function") || qualifiedName.equals("Action"))) {
					// A v4 function or action declaration; actions are marked side-effecting, and
					// IsBound falls back to the bindable value when it cannot be parsed.
					FunctionImport functionImport = new FunctionImport();
					functionImport.name = reader.getAttribute("Name");
					functionImport.entitySetPath = reader.getAttribute("EntitySetPath");
					functionImport.name = reader.getAttribute("Name");
					functionImport.sideEffecting = qualifiedName.equals("Action");
					String isBound = reader.getAttribute("IsBound");
					if (!StringUtils.isEmpty(isBound)) {
						functionImport.bound = StringUtils.parseBoolean(isBound, functionImport.bindable);
					}
					this.currentSchema.functions.add(functionImport);
				} else if (path.endsWith("/EntityContainer/Annotation")) {
					// The aggregation flag is set from the container annotation's term; the
					// transformation list below can set it too.
					String term = reader.getAttribute("Term");
					if ("Org.OData.Aggregation.V1.ApplySupported".equals(term)) {
						this.capabilities.aggregationSupported = true;
					}
				} else if (this.capabilities.aggregationSupported && (path.endsWith("/EntityContainer/Annotation/Record/PropertyValue"))) {
					String property = reader.getAttribute("Property");
					if ("Transformations".equals(property)) {
						this.inTransformations = true;
					}
				} else {
					/*
					 * handling for the FunctionImport / ActionImport
					 * attributes, return types and parameters.
					 */
					if (this.includeFunctions && (qualifiedName.equals("FunctionImport") || qualifiedName.equals("ActionImport"))) {
						// A v4 import reuses the unbound function of the same name declared
						// earlier in this schema, so declaration and import share one object;
						// without a match a new one is created.
						FunctionImport functionImport = null;
						String name = reader.getAttribute("Name");
						for (FunctionImport importFunction : this.currentSchema.functions) {
							if (importFunction.name.equals(name) && !importFunction.bound) {
								functionImport = importFunction;
								break;
							}
						}
						if (functionImport == null) {
							functionImport = new FunctionImport();
							functionImport.name = reader.getAttribute("Name");
							this.currentSchema.functions.add(functionImport);
						}
						functionImport.isImport = true;
						// Return type, entity set and entity set path are filled only when still
						// empty, so values from the Function or Action declaration take
						// precedence.
						if (StringUtils.isEmpty(functionImport.returnType)) {
							functionImport.returnType = reader.getAttribute("ReturnType");
						}
						if (StringUtils.isEmpty(functionImport.entitySet)) {
							functionImport.entitySet = reader.getAttribute("EntitySet");
						}
						if (StringUtils.isEmpty(functionImport.entitySetPath)) {
							functionImport.entitySetPath = reader.getAttribute("EntitySetPath");
						}
						String bind = reader.getAttribute("IsBindable");
						String compose = reader.getAttribute("IsComposable");
						String side = reader.getAttribute("IsSideEffecting");
						if (!StringUtils.isEmpty(bind)) {
							functionImport.bindable = StringUtils.parseBoolean(bind, functionImport.bindable);
						}
						if (!StringUtils.isEmpty(compose)) {
							functionImport.composable = StringUtils.parseBoolean(compose, functionImport.composable);
						}
						if (!StringUtils.isEmpty(side)) {
							functionImport.sideEffecting = StringUtils.parseBoolean(side, functionImport.sideEffecting);
						}
						functionImport.httpMethod = reader.getAttribute("HttpMethod");

						// Ends handling of this start tag; the path was already pushed and is
						// popped by the matching end tag.
						return;
					} else if (this.includeFunctions && (qualifiedName.equals("ReturnType") && (path.endsWith("FunctionImport/ReturnType") || path.endsWith("ActionImport/ReturnType") || (path.endsWith("Function/ReturnType") || path.endsWith("Action/ReturnType"))))) {
						// special handling for return type node
						ReturnType returnType = new ReturnType();
						returnType.entitySet = reader.getAttribute("EntitySet");
						returnType.entitySetPath = reader.getAttribute("EntitySetPath");
						returnType.type = qualifyName(reader.getAttribute("Type"));
						FunctionImport functionImport = this.currentSchema.functions.lastElement();
						functionImport.returnType = returnType.type;
						functionImport.entitySet = returnType.entitySet;
						functionImport.entitySetPath = returnType.entitySetPath;
					} else if (this.includeFunctions && ((qualifiedName.equals("Parameter") && (path.endsWith("FunctionImport/Parameter"))) || (path.endsWith("ActionImport/ReturnType") || path.endsWith("Function/Parameter") || path.endsWith("Action/Parameter")))) {
						// Optional facets are parsed only when present; precision and scale also
						// need numeric text, so values such as "variable" leave the defaults. The
						// parameter goes to the function added last.
						Parameter parameter = new Parameter();
						parameter.type = reader.getAttribute("Type");
						String maxlength = reader.getAttribute("MaxLength");
						String nullable = reader.getAttribute("Nullable");
						String precision = reader.getAttribute("Precision");
						String scale = reader.getAttribute("Scale");
						String srid = reader.getAttribute("SRID");
						if (!StringUtils.isEmpty(maxlength)) {
							parameter.maxLength = StringUtils.parseInt(maxlength);
						}
						if (!StringUtils.isEmpty(nullable)) {
							parameter.nullable = StringUtils.parseBoolean(nullable, parameter.nullable);
						}
						if (!StringUtils.isEmpty(precision) && StringUtils.isNumeric(precision)) {
							parameter.precision = StringUtils.parseInt(precision);
						}
						if (!StringUtils.isEmpty(scale) && StringUtils.isNumeric(scale)) {
							parameter.scale = StringUtils.parseInt(scale);
						}
						if (!StringUtils.isEmpty(srid)) {
							parameter.srid = StringUtils.parseInt(srid);
						}
						parameter.mode = reader.getAttribute("Mode");
						parameter.name = reader.getAttribute("Name");
						this.currentSchema.functions.lastElement().parameters.add(parameter);
					} else if (qualifiedName.equals("Association")) {
						// Registered under "namespace.name" and made current so its End and
						// ReferentialConstraint children attach to it.
						Association association = new Association();
						association.name = reader.getAttribute("Name");
						this.currentAssociation = association;
						this.currentSchema.associations.put(this.currentSchema.namespace + "." + association.name, association);

					} else if (path.endsWith("Association/End")) {
						// Role types are alias-qualified so resolveNavigation can find entity
						// types by namespace.
						if (this.currentSchema.associations.size() > 0) {
							AssociationEnd end = new AssociationEnd();
							end.multiplicity = reader.getAttribute("Multiplicity");
							end.role = reader.getAttribute("Role");
							end.type = qualifyName(reader.getAttribute("Type"));
							this.currentAssociation.ends.add(end);
						}
					} else if (path.endsWith("Association/ReferentialConstraint/Principal")) {
						// The Principal and Dependent tests match only the role elements
						// themselves, since a PropertyRef path ends differently and falls to the
						// branches below.
						this.currentAssociation.constraint.principalRole = reader.getAttribute("Role");
					} else if (path.endsWith("Association/ReferentialConstraint/Dependent")) {
						this.currentAssociation.constraint.dependentRole = reader.getAttribute("Role");
					} else if (path.endsWith("Association/ReferentialConstraint/Principal/PropertyRef")) {
						this.currentAssociation.constraint.principalProperty = reader.getAttribute("Name");
					} else if (path.endsWith("Association/ReferentialConstraint/Dependent/PropertyRef")) {
						this.currentAssociation.constraint.dependentProperty = reader.getAttribute("Name");
					} else if (this.resolveAssociations) {
						// Keys are stored namespace-qualified, for example "NS.ID"; the Key
						// element must come before the properties for the primary-key test below
						// to see it, while resolveModel marks keys regardless of order.
						if (qualifiedName.equals("PropertyRef") && StringUtils.matchesPath(path, "/edmx/dataservices/schema/entitytype/key/propertyref")) {
							this.currentEntityType.keys.add(this.currentSchema.namespace + "." + reader.getAttribute("Name"));
						} else if (qualifiedName.equals("Property") && StringUtils.matchesPath(path, "/edmx/dataservices/schema/entitytype/property")) {

							Property column = new Property();
							column.name = reader.getAttribute("Name");

							// The type is normalised before the Collection check and the
							// complex-type lookup below.
							column.type = ODataValueFormatter.normalizeEdmType(reader.getAttribute("Type"));

							column.nullable = StringUtils.parseBoolean(reader.getAttribute("Nullable"), true);
							column.maxLength = reader.getAttribute("MaxLength");
							// Scale and precision are parsed only when numeric, so values such as
							// "variable" keep the Property defaults.
							if ((!StringUtils.isEmpty(reader.getAttribute("Scale"))) && (StringUtils.isNumeric(reader.getAttribute("Scale")))) {
								column.scale = StringUtils.parseInt(reader.getAttribute("Scale"), column.scale);
							}
							if ((!StringUtils.isEmpty(reader.getAttribute("Precision"))) && (StringUtils.isNumeric(reader.getAttribute("Precision")))) {
								column.precision = StringUtils.parseInt(reader.getAttribute("Precision"), column.precision);
							}
							for (int i = 0; i < reader.getAttributeCount(); i++) {
								// Compared in lower case, so only name, type, nullable, unicode
								// and maxlength are left out; Scale, Precision and any others are
								// kept as written.
								if (MetadataParser.propertyAttributeNames.indexOf(reader.getAttributeName(i).toLowerCase()) == -1) {
									column.attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
								}
							}
							if (this.currentEntityType.keys.contains(this.currentSchema.namespace + "." + column.name)) {
								column.primaryKey = true;
							} else {
								column.primaryKey = false;
							}
							this.currentEntityType.properties.add(column);
							this.currentEntityType.propertiesByName.put(column.name, column);
							String name = column.type;
							// For example "Collection(Edm.String)" becomes "Edm.String" with
							// collection set, so the complex-type lookup sees the item type.
							if (column.type.indexOf("Collection(") == 0) {
								name = name.substring(11, name.length() - 1);
								column.type = name;
								column.collection = true;
							}
							resolvePropertyType(column, name);

						} else if (qualifiedName.equals("Annotation")) {
							// doing this check as it may be being used in
							// reading EntityType and
							// EntityType property
							if (this.includeAnnotations) {
								// Property annotations go to the last property read, entity
								// annotations to the current entity type; other annotation paths
								// are ignored.
								boolean fromProperty = StringUtils.matchesPath(path, "/edmx/dataservices/schema/entitytype/property/annotation");
								boolean fromEntity = StringUtils.matchesPath(path, "/edmx/dataservices/schema/entitytype/annotation");
								if (fromProperty || fromEntity) {
									Annotation annotation = new Annotation();
									for (int i = 0; i < reader.getAttributeCount(); i++) {
										annotation.attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
									}
									if (fromProperty) {
										Property column = this.currentEntityType.properties.lastElement();
										if (column.annotations == null) {
											column.annotations = new Vector<Annotation>();
										}
										column.annotations.add(annotation);
									} else if (this.includeAnnotations && (fromEntity)) {
										if (this.currentEntityType.annotations == null) {
											this.currentEntityType.annotations = new Vector<Annotation>();
										}
										this.currentEntityType.annotations.add(annotation);
									}
								}
							}
						} else if (qualifiedName.equals("NavigationProperty")) {
							// additional info may be resolved through
							// ReferentialConstraints or
							// from Associations
							NavigationProperty navProperty = new NavigationProperty();
							navProperty.name = reader.getAttribute("Name");
							// Reads v4 attributes or v2/v3 role attributes depending on the
							// version known when the element is reached, which comes from the Edmx
							// and DataServices tags read earlier.
							if (this.odataVersion >= 4.0) {
								if (!StringUtils.isEmpty(reader.getAttribute("containstarget"))) {
									navProperty.containsTarget = StringUtils.parseBoolean(reader.getAttribute("containstarget"), false);
								}
								navProperty.partner = reader.getAttribute("Partner");
								navProperty.type = reader.getAttribute("Type");
								navProperty.nullable = StringUtils.parseBoolean(reader.getAttribute("Nullable"), true);
							} else {
								navProperty.toRole = reader.getAttribute("ToRole");
								navProperty.fromRole = reader.getAttribute("FromRole");
								navProperty.relationship = reader.getAttribute("Relationship");
							}
							this.currentEntityType.navigationProperties.add(navProperty);
						} else if (qualifiedName.equals("ReferentialConstraint")) {
							// A v4 constraint belongs to the last navigation property read; it is
							// indexed by its Property name and linked back from that property when
							// the property was already read.
							if (this.odataVersion >= 4.0) {
								if (this.currentEntityType.navigationProperties.size() > 0) {
									NavigationProperty navProperty = this.currentEntityType.navigationProperties.lastElement();
									ReferentialConstraint rc = new ReferentialConstraint();
									rc.property = reader.getAttribute("Property");
									rc.referencedProperty = reader.getAttribute("ReferencedProperty");
									if (navProperty.constraints == null) {
										navProperty.constraints = new Vector<ReferentialConstraint>();
									}
									navProperty.constraints.add(rc);
									rc.navigationProperty = navProperty;
									Vector<ReferentialConstraint> rcs = this.currentEntityType.constraintsByProperty.get(rc.property);
									if (rcs == null) {
										rcs = new Vector<ReferentialConstraint>();
										this.currentEntityType.constraintsByProperty.put(rc.property, rcs);
									}
									rcs.add(rc);
									if (this.currentEntityType.propertiesByName.containsKey(rc.property)) {
										this.currentEntityType.propertiesByName.get(rc.property).navigationProperty = navProperty;
									}
								}
							}
						} else if (qualifiedName.equals("ComplexType")) {
							// Registered under "namespace.name", the key form resolvePropertyType
							// and resolveModel look up.
							ComplexType complexType = new ComplexType();
							complexType.name = reader.getAttribute("Name");
							complexType.baseTypeName = reader.getAttribute("BaseType");
							complexType.open = StringUtils.parseBoolean(reader.getAttribute("OpenType"), false);
							complexType.namespace = this.currentSchema.namespace;
							this.currentComplexType = complexType;
							this.currentSchema.complexTypes.put(complexType.namespace + "." + complexType.name, this.currentComplexType);
						} else if (qualifiedName.equals("EnumType")) {
							// Enum types are kept in the complex type map so that properties of an
							// enum type are found by the same lookup and then flagged.
							EnumType enumType = new EnumType();
							enumType.name = reader.getAttribute("Name");
							String flags = reader.getAttribute("IsFlags");
							String underlyingType = reader.getAttribute("UnderlyingType");
							if (!StringUtils.isEmpty(flags)) {
								enumType.flags = StringUtils.parseBoolean(flags, false);
							}
							if (!StringUtils.isEmpty(underlyingType)) {
								enumType.underlyingType = underlyingType;
							}
							enumType.namespace = this.currentSchema.namespace;
							this.currentComplexType = enumType;
							this.currentSchema.complexTypes.put(enumType.namespace + "." + enumType.name, this.currentComplexType);
						} else if (qualifiedName.equals("Property") && StringUtils.matchesPath(path, "/edmx/dataservices/schema/complextype/property")) {
							// Complex-type properties keep their type as written and all
							// attributes, and go into the current complex type.
							Property column = new Property();
							column.name = reader.getAttribute("Name");
							column.type = reader.getAttribute("Type");
							column.nullable = StringUtils.parseBoolean(reader.getAttribute("Nullable"), true);
							column.maxLength = reader.getAttribute("MaxLength");
							column.primaryKey = false;
							resolvePropertyType(column, column.type);
							for (int i = 0; i < reader.getAttributeCount(); i++) {
								column.attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
							}
							this.currentComplexType.properties.add(column);
						}
					}
				}
			}
		} catch (Exception e) {
			this.error = e;
		}

	}

	@Override
	public void onEndElement(String nameSpace, String name, String qualifiedName, boolean emptyElement) {
		try {
			String objName = stripPrefix(qualifiedName);
			if (this.includeAnnotations && (objName.equals("EnumMember")) && (!StringUtils.isEmpty(this.text)) && StringUtils.matchesPath(this.path, "/edmx/dataservices/schema/entitytype/property/annotation/enummember")) {
				// Expects the annotation created by the matching start tag on the last property,
				// since enum members are nested inside it.
				Annotation annotation = this.currentEntityType.properties.lastElement().annotations.lastElement();
				if (annotation.enumMembers == null) {
					annotation.enumMembers = new Vector<String>();
				}
				annotation.enumMembers.add(this.text);
			} else if (this.includeAnnotations && (objName.equals("String")) && (!StringUtils.isEmpty(this.text))) {
				if (StringUtils.matchesPath(this.path, "/edmx/dataservices/schema/entitytype/property/annotation/string")) {
					Property prop = this.currentEntityType.properties.lastElement();
					if (prop.annotations == null) {
						prop.annotations = new Vector<Annotation>();
					}
					// The text is stored as a "String" attribute on the latest annotation of the
					// last property.
					prop.annotations.lastElement().attributes.put("String", this.text);
				} else if (this.includeAnnotations && StringUtils.matchesPath(this.path, "/edmx/dataservices/schema/entitytype/annotation/string")) {
					if (this.currentEntityType.annotations == null) {
						this.currentEntityType.annotations = new Vector<Annotation>();
					}
					this.currentEntityType.annotations.lastElement().attributes.put("String", this.text);
				}
			}
			if (this.error == null) {
				// The closing element's segment is removed; while an error is stored, path is
				// neither pushed nor popped.
				path = path.substring(0, path.lastIndexOf('/'));
			}
			if (this.inTransformations) {
				// The closing PropertyValue ends the transformation list; each String inside it
				// names one transformation.
				if (objName.equals("PropertyValue")) {
					this.inTransformations = false;
				} else if (objName.equals("String")) {
					if (this.text.equals("aggregate")) {
						this.capabilities.aggregationSupported = true;
					} else if (this.text.equals("filter")) {
						this.capabilities.filterTransformation = true;
					} else if (this.text.equals("groupby")) {
						this.capabilities.groupBySupported = true;
					}
				}
			}
		} catch (Exception e) {
			this.error = e;
		}
	}

	/**
	 * Non-Edm types are looked up in the current schema by type text as written; a hit is applied
	 * at once and an enum type gets ".Edm.String" appended, for example "NS.Color" becomes
	 * "NS.Color.Edm.String". A miss is parked with its alias-qualified name for resolveModel.
	 */
	private void resolvePropertyType(Property property, String name) {
		if (!property.type.startsWith("Edm.")) {
			String ns = name.substring(0, property.type.lastIndexOf('.'));
			String n = name.substring(property.name.lastIndexOf('.') + 1);
			if (this.currentSchema.complexTypes.containsKey(property.type)) {
				ComplexType complexType = this.currentSchema.complexTypes.get(property.type);
				applyComplexType(complexType, property, this.currentEntityType);
				if ((property.complexType instanceof EnumType)) {
					property.type = property.type + ".Edm.String";
				}
			} else {
				// type not known yet, resolved later in resolveModel
				PendingBinding binding = new PendingBinding();
				binding.entityType = this.currentEntityType;
				binding.property = property;
				binding.typeName = qualifyName(property.type);
				this.pendingBindings.add(binding);
			}
		}
	}

	/**
	 * Links the property to its complex type, then looks up the BaseType text in every schema and
	 * recurses on the first match; the recursion stops when no base type is named or found.
	 */
	private void applyComplexType(ComplexType complexType, Property property, EntityType table) {
		property.complexType = complexType;
		if (!StringUtils.isEmpty(complexType.baseTypeName)) {
			ComplexType baseType = null;
			for (Schema schema : this.metadata.schemas) {
				if (schema.complexTypes.containsKey(complexType.baseTypeName)) {
					baseType = schema.complexTypes.get(complexType.baseTypeName);
					break;
				}
			}
			if (baseType != null) {
				applyComplexType(baseType, property, table);
			}
		}
	}

	/**
	 * Removes everything up to the first colon, so "edmx:Edmx" becomes "Edmx"; names without a
	 * colon are returned unchanged.
	 */
	private String stripPrefix(String value) { // strips the prefix from the
												// element name, e.g. "d:"
		if (value.indexOf(':') != -1) {
			value = value.substring(value.indexOf(':') + 1);
		}
		return value;
	}

	@Override
	public void handleEndDocument() throws ODataException {
	}

	/**
	 * Must run once after the whole document is fed; it throws any stored parse error through
	 * resolveModel before filling in derived fields.
	 */
	public void complete() throws ODataException {
		resolveModel();
		for (Schema schema : this.metadata.schemas) {
			// The full name is namespace plus name, independent of the map key used in the schema.
			for (EntityType table : schema.entityTypes.values())
				table.fullName = table.namespace + "." + table.name;
			// Sets with no resolved entity type are skipped; navigation properties without a
			// binding in the set get a null target set.
			for (EntitySet set : schema.entitySets)
				for (int i = 0; set.entityType != null && i < set.entityType.navigationProperties.size(); i++)
					set.entityType.navigationProperties.get(i).targetEntitySet = set.navigationBindings.get(set.entityType.navigationProperties.get(i).name);
		}
	}

	/**
	 * Clears only the stored error; the metadata, path and pending collections are kept.
	 */
	public void reset() {
		clearError();
	}

	public void release() {
	}

	/**
	 * Returns the same model object filled during parsing and completed by complete().
	 */
	public Metadata getResult() {
		return getMetadata();
	}
}
