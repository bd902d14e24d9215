package DaldaBex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Utility class for formatting OData values, literals and entry bodies.
 */
public class ODataValueFormatter
{
	/**
	 * Return the EDM type name; the known EDM type names map to themselves.
	 * 
	 * @param type The type name.
	 * @return The EDM type name.
	 */
	public static String normalizeEdmType(String type)
	{
		// Matching is exact and case-sensitive, so any other name, lowercase forms included, comes
		// back unchanged; a null type throws NullPointerException.
		if (type.equals("Edm.Binary")) type = "Edm.Binary";
		else if (type.equals("Edm.Boolean")) type = "Edm.Boolean";
		else if (type.equals("Edm.Byte")) type = "Edm.Byte";
		else if (type.equals("Edm.Date")) type = "Edm.Date";
		else if (type.equals("Edm.DateTime")) type = "Edm.DateTime";
		else if (type.equals("Edm.DateTimeOffset")) type = "Edm.DateTimeOffset";
		else if (type.equals("Edm.Decimal")) type = "Edm.Decimal";
		else if (type.equals("Edm.Double")) type = "Edm.Double";
		else if (type.equals("Edm.Int16")) type = "Edm.Int16";
		else if (type.equals("Edm.Int32")) type = "Edm.Int32";
		else if (type.equals("Edm.Int64")) type = "Edm.Int64";
		else if (type.equals("Edm.SByte")) type = "Edm.SByte";
		else if (type.equals("Edm.Single")) type = "Edm.Single";
		else if (type.equals("Edm.String")) type = "Edm.String";
		else if (type.equals("Edm.Time")) type = "Edm.Time";
		else if (type.equals("Edm.TimeOfDay")) type = "Edm.TimeOfDay";

		return type;
	}

	/**
	 * Format a date/time value into the representation given by the body
	 * format.
	 * 
	 * @param value The value in which to format based on the property type.
	 * @param propertyType The type that the value was supplied in
	 * @param format The body format to use to render the value.
	 * @return The formatted value.
	 * 
	 * @throws ODataException the oData exception
	 */
	public static String formatPropertyValue(String value, String propertyType, BodyFormat format) throws ODataException
	{
		DateConverter	dc	= null;

		// Type names are compared exactly. Any other type, Edm.Time and Edm.TimeOfDay included,
		// falls through to the time format at the end.
		if (propertyType.equals("Edm.DateTime"))
		{
			// A configured zone sends Edm.DateTime through localized formatting in Locale.US, so
			// the "ODATA" form is never produced in that case.
			if (StringUtils.isNullOrEmpty(format.getDateTimeZone()))
			{
				dc	= (DateConverter.newInstance()).parse(value);

				// The "ODATA" marker is compared without case and selects the /Date(ms)/ form
				// instead of a pattern.
				if (!StringUtils.equalsIgnoreCase("ODATA", format.getDateTimeFormat()))
						return (dc.toDateTime().format(format.getDateTimeFormat()));
				else	return formatJsonDate(dc);
			}
			else
			{
				return ((DateConverter.newInstance()).parse(value)).formatLocalized(format.getDateTimeFormat(), false, true, Locale.US, format.getDateTimeZone());
			}
		}
		else if (propertyType.equals("Edm.DateTimeOffset"))
		{
			dc	= (DateConverter.newInstance()).parse(value);

			if (!StringUtils.equalsIgnoreCase("ODATA", format.getDateTimeOffsetFormat()))
					return (dc.format(format.getDateTimeOffsetFormat()));
			else	return formatJsonDate(dc);
		}
		else if (propertyType.equals("Edm.Date"))
		{
			dc	= (DateConverter.newInstance()).parse(value);

			if (!StringUtils.equalsIgnoreCase("ODATA", format.getDateFormat()))
					return (dc.format(format.getDateFormat()));
			else	return formatJsonDate(dc);
		}

		return ((DateConverter.newInstance()).parse(value)).format(format.getTimeFormat());
	}

	/**
	 * Format the specified DateConverter object into a JSON formatted date
	 * value.
	 * 
	 * @param date The converter holding the value to format into the JSON
	 *           representation.
	 * @return The value of the converter as a JSON time representation.
	 */
	public static String formatJsonDate(DateConverter date)
	{
		// For epoch milliseconds 1500000000000 the result is "/Date(1500000000000)/".
		StringBuilder	sb	= new StringBuilder(30);

		sb
				.append("/Date(")
				.append(date.getEpochMillis())
				.append(")/");

		return sb.toString();
	}

	/**
	 * Build a minimal XML entry representation.
	 * 
	 * @param idURN The URN to associate as the ID.
	 * @param prefix The prefix to add to the body
	 * @param tab The string to indent.
	 * @param namespace The namespace to use for the types.
	 * @param name The type of the entity.
	 * @param properties Properties of the entity.
	 * @param version The target version used to output the ATOM String.
	 * @param format The Body Format to use.
	 * @param requestType The type of request.
	 * @return The XML entry as a string.
	 * @throws ODataException the oData exception
	 */
	public static String buildXmlEntryMinimal(String idURN, String prefix, String tab,
			String namespace, String name, Hashtable<String, EntityObject> properties,
			double version, BodyFormat format, String requestType) throws ODataException
	{
		// This changes the caller's format object, and the minimal flag stays set after the call
		// returns.
		format.setMinimal(true);

		return buildXmlEntry(idURN, prefix, tab, namespace, name, properties, version, format, requestType, false);
	}

	/**
	 * Build an XML entry from the specified properties, optionally in
	 * name-sort ordering.
	 * 
	 * @param idURN The URN to associate as the ID.
	 * @param prefix The prefix to add to the body
	 * @param tab The string to indent.
	 * @param namespace The namespace to use for the types.
	 * @param name The type of the entity.
	 * @param properties Properties of the entity.
	 * @param version The target version used to output the ATOM String.
	 * @param format The Body Format to use.
	 * @param requestType The type of request.
	 * @param sortMembers the sort members
	 * @return The XML entry as a string.
	 * @throws ODataException the oData exception
	 */
	public static String buildXmlEntry(String idURN, String prefix, String tab,
			String namespace, String name, Hashtable<String, EntityObject> properties,
			double version, BodyFormat format, String requestType, boolean sortMembers) throws ODataException
	{
		// Names and types are rewritten in place on the caller's table, children included, so
		// later users of the table also see the internal names.
		useInternalNames(properties);
		StringBuilder	propBlk	= new StringBuilder();
		String[]		names	= null;
		EntityObject	prop	= null;
		String			propURN	= "http://docs.oasis-open.org/odata/ns";

		// Hashtable order is unspecified, so only the sorted path gives a repeatable property
		// order.
		if (sortMembers)
		{
			names	= StringUtils.sortedKeys(properties);

			for (String key : names)
			{
				// The "update" check is case-sensitive; any other request type keeps key
				// properties.
				prop	= properties.get(key);

				// do not include the identity component on updates.
				if (!StringUtils.isNullOrEmpty(requestType) && requestType.equals("update") && prop.isKey)
				{
					continue;
				}

				// append information...
				propBlk.append(appendXmlProperty(prop, "      ", format, version));
			}
		}
		else
		{
			for (Enumeration<String> e = properties.keys(); e.hasMoreElements();)
			{
				prop	= properties.get(e.nextElement());

				// do not include the identity component on updates.
				if (!StringUtils.isNullOrEmpty(requestType) && requestType.equals("update") && prop.isKey)
				{
					continue;
				}

				// append information...
				propBlk.append(appendXmlProperty(prop, "      ", format, version));
			}
		}

		// With version 4, xmlns:d is ".../odata/ns/data" and xmlns:m is ".../odata/ns/metadata".
		// With version 3 they are ".../dataservices" and ".../dataservices/metadata".
		if (version < 4)
			propURN = "http://schemas.microsoft.com/ado/2007/08/dataservices";

		// The id, category and prefix lines are left out when empty. Only the category term is
		// XML-escaped; idURN and prefix are written as given.
		return tab + "<entry xmlns:d=\"" + propURN + (version >= 4 ? "/data" : "") + "\" xmlns:m=\"" + propURN + "/metadata\"  xmlns=\"http://www.w3.org/2005/Atom\">\r\n"
				+ (StringUtils.isNullOrEmpty(idURN) ? "" : tab + "  <id>" + idURN + "</id>\r\n")
				+ (StringUtils.isNullOrEmpty(name) ? "" : tab + "  <category scheme=\"" + propURN + "/scheme\" term=\"" + StringUtils.escapeXml(namespace + "." + name) + "\" />\r\n")
				+ (StringUtils.isNullOrEmpty(prefix) ? "" : prefix + "\r\n")
				+ tab + "  <content type=\"application/xml\">\r\n"
				+ tab + "    <m:properties>\r\n"
				+ propBlk.toString()
				+ tab + "    </m:properties>\r\n"
				+ tab + "  </content>\r\n"
				+ tab + "</entry>";
	}

	/**
	 * Append an individual XML property output to the buffer.
	 * 
	 * @param prop the prop
	 * @param tab The string to indent.
	 * @param format The body format information.
	 * @param version The version of the specification being used.
	 * @return The property output.
	 * @throws ODataException the oData exception
	 */
	private static String appendXmlProperty(EntityObject prop, String tab, BodyFormat format, double version)
			throws ODataException
	{
		StringBuilder	builder	= new StringBuilder();

		// A property with children becomes a nested element, and its children follow Hashtable
		// order even when sorted members were asked for. From version 4 the type gets a "#"
		// prefix.
		if (prop.children != null && prop.children.size() > 0)
		{
			builder.append(tab + "<d:" + prop.name + " m:type=\"" + (version >= 4 ? "#" : "") + prop.type + "\">\r\n");

			String value = null;
			for (Enumeration<String> f = prop.children.keys(); f.hasMoreElements();)
			{
				value	= appendXmlProperty(prop.children.get(f.nextElement()), tab + "  ", format, version);

				if (!StringUtils.isNullOrEmpty(value))
				{
					builder.append(value);
				}
			}

			builder.append(tab + "</d:" + prop.name + ">\r\n");
		}
		else if (prop.isRaw || prop.type.startsWith("#Collection("))
		{
			// Raw values and "#Collection(" types are written verbatim with no escaping. A plain
			// "Collection(" type goes through formatXmlProperty instead.
			builder.append(tab + prop.value + "\r\n");
		}
		else
		{
			// The indent lives on the shared format object, so it must be set right before each
			// formatXmlProperty call, which reads it back.
			format.setIndent(tab);

			builder.append(formatXmlProperty(prop, format));
		}

		return builder.toString();
	}

	/**
	 * Build the JSON entry.
	 * 
	 * @param idURN the idURN
	 * @param prefix The prefix to add
	 * @param tab The tab to indent
	 * @param namespace the namespace
	 * @param name the name
	 * @param properties The properties to build
	 * @param version Target version of the specification.
	 * @param format The format of the entry
	 * @param typeEmbedded True to leave the type entry out of the output.
	 * @param requestType The type of request.
	 * @return The formatted JSON body.
	 * @throws ODataException the oData exception
	 */
	public static String buildJsonEntry(String idURN, String prefix, String tab,
			String namespace, String name, Hashtable<String, EntityObject> properties,
			double version, BodyFormat format, boolean typeEmbedded, String requestType) throws ODataException
	{
		return buildJsonEntryWithOptions(idURN, prefix, tab, namespace, name, properties,
				version, format, typeEmbedded, requestType, false);
	}

	/**
	 * Build the JSON entry, optionally in name-sort ordering.
	 * 
	 * @param idURN the idURN
	 * @param prefix The prefix to add
	 * @param tab The tab to indent
	 * @param namespace the namespace
	 * @param name the name
	 * @param properties The properties to build
	 * @param version Target version of the specification.
	 * @param format The format of the entry
	 * @param typeEmbedded True to leave the type entry out of the output.
	 * @param requestType The type of processing being performed to the entity.
	 * @param sortMembers True to sort members.
	 * @return The formatted JSON body.
	 * @throws ODataException the oData exception
	 */
	public static String buildJsonEntryWithOptions(String idURN, String prefix, String tab,
			String namespace, String name, Hashtable<String, EntityObject> properties,
			double version, BodyFormat format, boolean typeEmbedded, String requestType, boolean sortMembers)
			throws ODataException
	{
		useInternalNames(properties);
		StringBuilder	propBlk	= new StringBuilder();
		String			typeBlk	= "";
		EntityObject	prop	= null;
		String[]		names	= null;
		int				i		= 0;

		// include the type on the JSON output unless it is embedded.
		if (!typeEmbedded)
        {
            // With namespace "NS" and name "Order", version 4 writes "@odata.type": "#NS.Order"
            // and version 3 writes "odata.type": "NS.Order". Below 3 no type is written.
            if (version >= 4 && !StringUtils.isNullOrEmpty(name))
            {
                typeBlk = tab + "  \"@odata.type\": " + StringUtils.quoteJson("#" + namespace + "." + name);
            }
            else if (version >= 3 && !StringUtils.isNullOrEmpty(name))
            {
                typeBlk = tab + "  \"odata.type\": " + StringUtils.quoteJson(namespace + "." + name);
            }
        }

		// append the type information.
		propBlk.append(typeBlk);

		// add in the ID given to JSON format.
		if (!StringUtils.isNullOrEmpty(idURN))
		{
			// The "@odata.id" key is used for every version. A comma is needed only when a type
			// line came first.
			propBlk.append((propBlk.length() > 0 ? "," : "") + "\r\n"
					+ tab + "  \"@odata.id\": " + StringUtils.quoteJson(idURN));
		}

		// sort properties when needed
		Enumeration<String> e = properties.keys();

		if (sortMembers)
		{
			// The array is sized from size() and filled from the same enumeration, so the table
			// must not change in between.
			names	= new String[properties.size()];

			while (e.hasMoreElements())
			{
				names[i++]	= e.nextElement();
			}

			names	= StringUtils.sort(names);

			for (i = 0; i < names.length; i++)
			{
				prop	= properties.get(names[i]);

				// do not include the identity component on updates.
				if (!StringUtils.isNullOrEmpty(requestType) && requestType.equals("update") && prop.isKey)
				{
					continue;
				}

				// append information...
				propBlk.append((propBlk.length() > 0 ? "," : "") + "\r\n");
				// A comma goes before each member once the block holds anything, so no trailing
				// comma is produced.
				propBlk.append(appendJsonProperty(prop, tab + "  ", format, version));
			}
		}
		else
		{
			while (e.hasMoreElements())
			{
				prop	= properties.get(e.nextElement());

				// do not include the identity component on updates.
				if (!StringUtils.isNullOrEmpty(requestType) && requestType.equals("update") && prop.isKey)
				{
					continue;
				}

				// append information...
				propBlk.append((propBlk.length() > 0 ? "," : "") + "\r\n");
				propBlk.append(appendJsonProperty(prop, tab + "  ", format, version));
			}
		}

		// The prefix follows the members, with a separating comma only when there are members. No
		// members and no prefix give "{", an empty line, then tab and "}".
		return "{\r\n" + propBlk.toString()
				+ (StringUtils.isNullOrEmpty(prefix) || propBlk.length() == 0 ? "" : ",\r\n")
				+ (StringUtils.isNullOrEmpty(prefix) ? "" : prefix) + "\r\n"
				+ tab + "}";
	}

	/**
	 * Add an individual JSON property.
	 * 
	 * @param prop the prop
	 * @param tab The tab to indent
	 * @param format The format output
	 * @param version The version of the OData specification.
	 * @return The JSON property
	 * @throws ODataException the oData exception
	 */
	private static String appendJsonProperty(EntityObject prop,
			String tab, BodyFormat format, double version) throws ODataException
	{
		StringBuilder	builder	= new StringBuilder();

		if (prop.children != null && prop.children.size() > 0)
		{
			builder.append(tab + StringUtils.quoteJson(prop.name) + ": {\r\n");

			int i = 0;
			String value = null;
			for (Enumeration<String> f = prop.children.keys(); f.hasMoreElements();)
			{
				value	= appendJsonProperty(prop.children.get(f.nextElement()), tab + "  ", format, version);

				if (!StringUtils.isNullOrEmpty(value))
				{
					builder.append((i > 0 ? ",\r\n" : "") + value);
				}
				i++;
			}

			builder.append("\r\n" + tab + "}");
		}
		else if (prop.isRaw || prop.type.startsWith("#Collection("))
		{
			// The value is written unquoted, so a raw value must already be valid JSON.
			builder.append(tab + StringUtils.quoteJson(prop.name) + ": ");
			builder.append(prop.value);
		}
		else
		{
			// The indent is read back from the shared format by formatJsonValue, so it is set here
			// on every call.
			format.setIndent(tab);
			builder.append(formatJsonValue(prop, format, version));
		}

		return builder.toString();
	}

	/**
	 * Format the JSON value.
	 * 
	 * @param prop the prop
	 * @param format The format of the value.
	 * @param version The version of the format to deliver
	 * @return The JSON formatted value.
	 * @throws ODataException the oData exception
	 */
	public static String formatJsonValue(EntityObject prop, BodyFormat format, double version) throws ODataException
	{
		StringBuilder	builder	= new StringBuilder();
		String[]		itemValues	= null;

		// Null becomes JSON null and an empty string becomes "". This branch always writes a name,
		// preferring the alias, even when names are turned off.
		if (prop.value == null || prop.value.equals(""))
		{
			if (!StringUtils.isNullOrEmpty(prop.alias))
				builder.append(format.getIndent() + StringUtils.quoteJson(prop.alias) + ": " + (prop.value == null ? "null" : "\"\""));
			else	builder.append(format.getIndent() + StringUtils.quoteJson(prop.name) + ": " + (prop.value == null ? "null" : "\"\""));
		}
		else if (prop.type.startsWith("Collection(") || prop.type.startsWith("#Collection("))
		{
			// verify the type if a collected item.
			String subType	= prop.type.substring(prop.type.indexOf('(') + 1, prop.type.indexOf(')'));
			// The item type is the text between the first '(' and the first ')', so
			// "Collection(Edm.Int32)" gives "Edm.Int32".
			EntityObject itemProp	= new EntityObject();
			itemProp.type	= subType;
			itemValues	= StringUtils.split(prop.value, true, ',');

			// iterate over each item in the series to build the output.
			StringBuilder	list	= new StringBuilder();
			// Names are switched off so that each item renders as a bare value inside the array.
			// The flag is restored before the property name is written.
			boolean	writingNames		= format.isWritingNames();

			format.setWritingNames(false);

			for (String itemValue : itemValues)
			{
				itemProp.value	= itemValue;
				list.append((list.length() > 0 ? "," : "")
						+ formatJsonValue(itemProp, format, version));
			}

			format.setWritingNames(writingNames);

			// output the list to the format.
			builder.append((format.isWritingNames() ? format.getIndent() + StringUtils.quoteJson(prop.name) + ": " : ""));
			// An empty item list is written as null rather than [].
			builder.append(list.length() == 0 ? "null" : ("[" + list.toString() + "]"));
		}
		else if ((StringUtils.isNullOrEmpty(prop.value) || prop.type.startsWith("Edm."))
				&& !(prop.type.equals("Edm.String")
				|| prop.type.equals("Edm.Binary")
				|| prop.type.equals("Edm.Duration")
				|| prop.type.equals("")
				|| prop.type.equals("Edm.Decimal")
				|| prop.type.equals("Edm.Double")
				|| prop.type.equals("Edm.Single")
				|| prop.type.equals("Edm.Guid")
				|| prop.type.equals("Edm.Int16")
				|| prop.type.equals("Edm.Int32")
				|| prop.type.equals("Edm.Int64")
				|| prop.type.equals("Edm.SByte")
				|| prop.type.equals("Edm.Byte")))
		{
			// Only Edm types outside the list above reach this branch, such as Edm.Boolean and the
			// date and time types. Type names without "Edm." go to the last branch.
			if (format.isBooleanType(prop.type))
			{
				// Text that toBoolean cannot read becomes false.
				builder.append((format.isWritingNames() ? format.getIndent() + StringUtils.quoteJson(prop.name) + ": " : "")
						+ StringUtils.toJsonValue(Boolean.valueOf(StringUtils.toBoolean(prop.value, false)).toString().toLowerCase(), false)
						+ "");
			}
			else if (format.isDateType(prop.type))
			{
				builder.append((format.isWritingNames() ? format.getIndent() + StringUtils.quoteJson(prop.name) + ": " : "")
						+ StringUtils.quoteJson(formatPropertyValue(prop.value, prop.type, format)));
			}
			else
			{
				// Any Edm type here that the format classes as neither boolean nor date is
				// rejected.
				throw (ErrorFactory.create("ADO Core",
						"The type {0} is not a recognized type. "
								+ "Available types are listed on "
								+ "http://docs.oasis-open.org/odata/odata/v4.0/errata02/"
								+ "os/complete/part3-csdl/"
								+ "odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
								prop.type));
			}
		}
		else
		{
			// isQuoted decides between a JSON string and a bare literal. An unquoted empty value
			// is replaced on the property itself by "null".
			boolean	quoted	= format.isQuoted(prop.type, prop.value);

			if (!quoted && StringUtils.isNullOrEmpty(prop.value)) prop.value = "null";

			builder.append((format.isWritingNames() ? format.getIndent() + StringUtils.quoteJson(prop.name) + ": " : "")
					+ StringUtils.toJsonValue(prop.value, quoted));
		}

		return builder.toString();
	}

	/**
	 * Format an individual XML property.
	 * 
	 * @param prop the prop
	 * @param format The formatting information
	 * @return The property output.
	 * @throws ODataException the oData exception
	 */
	public static String formatXmlProperty(EntityObject prop, BodyFormat format) throws ODataException
	{
		String	value	= "";

		String[] itemValues	= null;

		// Only null gives m:null; an empty string is handled by the later branches.
		if (prop.value == null)
		{
			value	= format.getIndent() + "<d:" + prop.name + " m:null=\"true\"/>\r\n";
		}
		else if (prop.type.startsWith("Collection(") || prop.type.startsWith("#Collection("))
		{
			// verify the type if a collected item.
			String	subType	= prop.type.substring(prop.type.indexOf('(') + 1, prop.type.indexOf(')'));
			// Each item reuses the parent's name, so every item becomes its own d: element. Items
			// are joined with a comma.
			EntityObject	itemProp			= new EntityObject();
			itemProp.type	= subType;
			itemProp.name	= prop.name;

			itemValues	= StringUtils.split(prop.value, true, ',');

			// iterate over each item in the series to build the output.
			StringBuilder	list	= new StringBuilder();

			for (String itemValue : itemValues)
			{
				itemProp.value	= itemValue;
				list.append((list.length() > 0 ? "," : "")
						+ formatXmlProperty(itemProp, format));
			}

			value	= list.toString();
		}
		else if ((StringUtils.isNullOrEmpty(prop.value) || prop.type.startsWith("Edm."))
				&& !(prop.type.equals("Edm.String")
				|| prop.type.equals("Edm.Binary")
				|| prop.type.equals("Edm.Duration")
				|| prop.type.equals("")
				|| prop.type.equals("Edm.Decimal")
				|| prop.type.equals("Edm.Double")
				|| prop.type.equals("Edm.Single")
				|| prop.type.equals("Edm.Guid")
				|| prop.type.equals("Edm.Int16")
				|| prop.type.equals("Edm.Int32")
				|| prop.type.equals("Edm.Int64")
				|| prop.type.equals("Edm.SByte")
				|| prop.type.equals("Edm.Byte")))
		{
			if (format.isBooleanType(prop.type))
			{
				// The m:type written is always Edm.Boolean, whatever prop.type holds.
				value	= format.getIndent()
						+ "<d:" + prop.name
						+ (format.isWritingTypes() ? " m:type=\"Edm.Boolean\"" : "")
						+ ">"
						+ StringUtils.escapeXml(Boolean.valueOf(StringUtils.toBoolean(prop.value, false)).toString().toLowerCase())
						+ "</d:" + prop.name + ">\r\n";
			}
			else if (format.isDateType(prop.type))
			{
				value	= format.getIndent() + "<d:" + prop.name
						+ (format.isWritingTypes() ? " m:type=\"" + prop.type + "\"" : "")
						+ ">"
						+ StringUtils.escapeXml(formatPropertyValue(prop.value, prop.type, format))
						+ "</d:" + prop.name + ">\r\n";
			}
			else
			{
				throw (ErrorFactory.create("ADO Core",
						"The type {0} is not a recognized type. "
								+ "Available types are listed on "
								+ "http://docs.oasis-open.org/odata/odata/v4.0/errata02/"
								+ "os/complete/part3-csdl/"
								+ "odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
								prop.type));
			}
		}
		else
		{
			// With types written, "NS.Color" gives m:type="#NS.Color" while "Edm.String" stays as
			// it is. The value is XML-escaped; the name is not.
			value	= format.getIndent()
					+ "<d:" + prop.name
					+ (format.isWritingTypes() ? " m:type=\""
							+ (prop.type.startsWith("Edm")
									? ""
									: "#") + prop.type + "\"" : "")
					+ ">" + StringUtils.escapeXml(prop.value) + "</d:" + prop.name + ">\r\n";
		}

		return value;
	}

	/**
	 * Parse a literal value for OData 3.0 or 4.0, removing the prefix, the
	 * quotes or the type suffix.
	 * 
	 * @param type the type
	 * @param value The actual value
	 * @param version Version
	 * @param prefix The prefix to search for.
	 * @return The unescaped value.
	 * @throws ODataException the oData exception
	 */
	public static String parseODataLiteral(String type, String value, double version, String prefix)
			throws ODataException
	{
		// The type is lowercased, so type matching ignores case. Literal prefixes such as
		// "binary'" must still be lowercase in the value.
		String	typeValue	= normalizeTypeName(type);

		// A null value becomes the text "null" and is then unescaped like any other value.
		if (value == null) value = "null";

		// a value carrying the given prefix is unwrapped from it.
		if (StringUtils.isNullOrEmpty(prefix) || !value.startsWith(prefix + "'"))
		{
			// check all OData 4.0 types before verifying OData 3.0.
			if (version >= 4d)
			{
				// In 4.0 only binary, duration and string literals are unwrapped. The text between
				// the first quote and the last character is kept, so "duration'PT1H'" gives
				// "PT1H".
				if ((typeValue.equals("edm.binary") && value.indexOf("binary'") == 0)
					|| (typeValue.equals("edm.duration") && value.indexOf("duration'") == 0)
					|| (typeValue.equals("edm.string") && value.indexOf("'") == 0))
				{
					value = new String(value).substring(
						value.indexOf("'") + 1,
						value.length() - 1);
				}
			}
			else
			{
				if ((typeValue.equals("edm.datetime") && value.indexOf("datetime'") == 0)
					|| (typeValue.equals("edm.datetimeoffset") && value.indexOf("datetimeoffset'") == 0)
					|| (typeValue.equals("edm.time") && value.indexOf("time'") == 0)
					|| (typeValue.equals("edm.guid") && value.indexOf("guid'") == 0)
					|| (typeValue.equals("edm.binary") && value.indexOf("binary'") == 0)
					|| (typeValue.equals("edm.geography") && value.indexOf("geography'") == 0)
					|| (typeValue.equals("edm.string") && value.indexOf("'") == 0))
				{
					value = new String(value).substring(
						value.indexOf("'") + 1,
						value.length() - 1);
				}
				else if ((typeValue.equals("edm.int64") && value.toLowerCase().endsWith("l"))
					|| (typeValue.equals("edm.decimal") && value.endsWith("m"))
					|| (typeValue.equals("edm.double") && value.endsWith("d"))
					|| (typeValue.equals("edm.single") && value.endsWith("f"))
					|| (typeValue.equals("edm.float") && value.endsWith("f")))
				{
					value = new String(value).substring(
						0,
						value.length() - 1);
				}
			}
		}
		else
		{
			// Prefix "key" and value "key'42'" give "42". The last character is dropped whatever
			// it is.
			value = value.substring(value.indexOf(prefix) + prefix.length() + 1, value.length() - 1);
		}

		return StringUtils.unescape(value);
	}

	/**
	 * Conversion of a specified value to OData literal format.
	 * 
	 * @param originType Literal type or blank.
	 * @param value The value to convert.
	 * @param version 3.0 or 4.0 literals.
	 * @param prefix 3.0 literal prefix.
	 * @param shiftDate Flag passed to the date formatting.
	 * @return The value in OData literal format.
	 * @throws ODataException the oData exception
	 */
	public static String toODataLiteral(String originType, String value, double version, String prefix, boolean shiftDate)
			throws ODataException
	{
		return toODataLiteralWithFormats(originType, value, version, prefix,
				shiftDate, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd'T'HH:mm:ss.fffzzz",
				null, true);
	}

	/**
	 * Conversion of a specified value to OData literal format.
	 * 
	 * @param originType Literal type or blank
	 * @param value The value to convert.
	 * @param version 3.0 or 4.0 literals.
	 * @param prefix 3.0 literal prefix.
	 * @param shiftDate Flag passed to the date formatting.
	 * @param dateFormat The format for dates.
	 * @param datetimeFormat The format to use for datetime types.
	 * @param datetimeOffsetFormat The format to apply to datetime offset types.
	 * @param timeFormat Optional extra argument for 3.0 datetime formatting, or null.
	 * @param escape True to escape the literal text.
	 * @return The value in OData literal format.
	 * @throws ODataException the oData exception
	 */
	public static String toODataLiteralWithFormats(String originType,
			String value, double version, String prefix, boolean shiftDate,
			String dateFormat,
			String datetimeFormat,
			String datetimeOffsetFormat,
			String timeFormat,
			boolean escape) throws ODataException
	{
		return toODataLiteralWithZone(originType, value, version,
			prefix, shiftDate, dateFormat, datetimeFormat, datetimeOffsetFormat,
			timeFormat, escape, false);
	}

	/**
	 * Conversion of a specified value to OData literal format.
	 * 
	 * @param originType Literal type or blank
	 * @param value The value to convert.
	 * @param version 3.0 or 4.0 literals.
	 * @param prefix 3.0 literal prefix.
	 * @param shiftDate Flag passed to the date formatting.
	 * @param dateFormat The format for dates.
	 * @param datetimeFormat The format to use for datetime types.
	 * @param datetimeOffsetFormat The format to apply to datetime offset types.
	 * @param timeFormat Optional extra argument for 3.0 datetime formatting, or null.
	 * @param escape True to escape the literal text.
	 * @param alwaysZone Flag passed to the date parsing.
	 * @return The value in OData literal format.
	 * @throws ODataException the oData exception
	 */
	public static String toODataLiteralWithZone(String originType,
			String value, double version, String prefix, boolean shiftDate,
			String dateFormat,
			String datetimeFormat,
			String datetimeOffsetFormat,
			String timeFormat,
			boolean escape,
			boolean alwaysZone) throws ODataException
	{
		// Time and time-of-day literals are fixed to "HH:mm:ss" here.
		return toODataLiteralFull(originType, value, version, prefix,
				shiftDate, dateFormat,
				datetimeFormat, datetimeOffsetFormat, timeFormat, "HH:mm:ss",
				escape, alwaysZone);
	}

	/**
	 * Conversion of a specified value to OData literal format.
	 * 
	 * @param type Literal type or blank
	 * @param value The value to convert.
	 * @param version 3.0 or 4.0 literals.
	 * @param prefix 3.0 literal prefix.
	 * @param shiftDate Flag passed to the date formatting.
	 * @param dateFormat The format for dates.
	 * @param datetimeFormat The format to use for datetime types.
	 * @param datetimeOffsetFormat The format to apply to datetime offset types.
	 * @param timeFormat Optional extra argument for 3.0 datetime formatting, or null.
	 * @param timeOfDayFormat The format of time and time-of-day literals.
	 * @param escape True to escape the literal text.
	 * @param alwaysZone Flag passed to the date parsing; forced on for
	 *            date-only values.
	 * @return The transformed value to OData format.
	 * @throws ODataException the oData exception
	 */
	public static String toODataLiteralFull(String type,
			String value, double version, String prefix, boolean shiftDate,
			String dateFormat,
			String datetimeFormat, String datetimeOffsetFormat,
			String timeFormat, String timeOfDayFormat,
			boolean escape, boolean alwaysZone) throws ODataException
	{
		// The steps run in order: the date-only check, then null becomes bare null, then a
		// non-empty prefix wraps the value in quotes and skips every type rule.
		String originType = normalizeTypeName(type);

		// date-only values of date types always get the flag.
		if (isDateLikeType(originType, value)) alwaysZone = true;

		// add applicable prefixes, quotes and type suffixes.
		if (value == null) value = "null";
		else if (!StringUtils.isNullOrEmpty(prefix)) value = prefix + "'" + value + "'";
		else if (version >= 4)
		{
			// OData 4.0 representations of values
			if (originType.equals("edm.date"))
			{
				// Edm.Date always parses with the zone flag off and never shifts, so alwaysZone
				// and shiftDate do not affect it. Empty values pass through unchanged in all date
				// branches.
				value = (StringUtils.isNullOrEmpty(value) ? value
						: (((DateConverter.newInstance().parseZoned(value, false))
								.formatShifted(dateFormat, false))));
			}
			else if (originType.equals("edm.datetimeoffset"))
			{
				value = (StringUtils.isNullOrEmpty(value) ? value
						: ((new DateConverter().parseZoned(value, alwaysZone))
								.formatShifted(datetimeOffsetFormat, shiftDate)));
			}
			else if (originType.equals("edm.timeofday"))
			{
				value = (StringUtils.isNullOrEmpty(value) ? value
						: ((DateConverter.newInstance().parse(value))
								.format(timeOfDayFormat)));
			}
			else if (originType.equals("edm.binary"))
			{
				// In 4.0, binary and duration values are wrapped without escaping.
				value = "binary'" + value + "'";
			}
			else if (originType.equals("edm.duration"))
			{
				value = "duration'" + value + "'";
			}
			else if (originType.endsWith("edm.boolean"))
			{
				// endsWith matches any type ending in "edm.boolean". Values toBoolean cannot read
				// become false.
				if (StringUtils.toBoolean(value, false)) value = "true";
				else value = "false";
			}
			else if (originType.equals("edm.string"))
			{
				// Quotes are doubled before escaping, so it's becomes 'it''s'.
				value = value.replace("'", "''");
				value = "'" + (escape ? StringUtils.escape(value) : value) + "'";
			}
		}
		else
		{
			// OData 3.0 representations of values
			if (originType.equals("edm.datetime"))
			{
				// With a timeFormat, localized formatting in Locale.US is used and timeFormat is
				// passed as its extra argument. Otherwise the value is converted to a date-time
				// and shifted.
				value	= (StringUtils.isNullOrEmpty(value) ? value : ("datetime'" +
						(StringUtils.isNullOrEmpty(timeFormat)
								? ((DateConverter.newInstance().parseZoned(value, alwaysZone))
										.toDateTime()).formatShifted(datetimeFormat, shiftDate)
								: (DateConverter.newInstance().parseZoned(value, alwaysZone))
										.formatLocalized(datetimeFormat, shiftDate, true, Locale.US, timeFormat))
						+ "'"));
			}
			else if (originType.equals("edm.datetimeoffset"))
			{
				value	= (StringUtils.isNullOrEmpty(value) ? value : ("datetimeoffset'" +
						((DateConverter.newInstance().parseZoned(value, alwaysZone))
								.formatShifted(datetimeOffsetFormat, shiftDate) + "'")));
			}
			else if (originType.equals("edm.time"))
			{
				value = (StringUtils.isNullOrEmpty(value) ? value
						: ("time'" + ((DateConverter.newInstance().parse(value)).format(timeOfDayFormat) + "'")));
			}
			else if (originType.equals("edm.guid"))
			{
				value = "guid'" + value + "'";
			}
			else if (originType.equals("edm.int64"))
			{
				// Suffixes are appended without checking the value: "42" gives "42L", and an empty
				// value gives just "L".
				value += "L";
			}
			else if (originType.equals("edm.decimal"))
			{
				value += "m";
			}
			else if (originType.equals("edm.double"))
			{
				value += "d";
			}
			else if (originType.equals("edm.single")
				|| originType.equals("edm.float"))
			{
				value += "f";
			}
			else if (originType.equals("edm.binary"))
			{
				value = "binary'" + (escape ? StringUtils.escape(value) : value) + "'";
			}
			else if (originType.endsWith("edm.boolean"))
			{
				if (StringUtils.toBoolean(value, false)) value = "true";
				else value = "false";
			}
			else if (originType.startsWith("edm.geography"))
			{
				value = "geography'" + (escape ? StringUtils.escape(value) : value) + "'";
			}
			else if (originType.equals("edm.string"))
			{
				value = value.replace("'", "''");
				value = "'" + (escape ? StringUtils.escape(value) : value) + "'";
			}
		}

		// Types not matched above, such as Edm.Guid or numbers in 4.0, come back unchanged and
		// unquoted.
		return value;
	}

	/**
	 * Normalize a type name.
	 * 
	 * @param typeValue A name to normalize.
	 * @return The lowercase type, starting at "edm." when that occurs later
	 *         in the name.
	 */
	public static String normalizeTypeName(String typeValue)
	{
		// "#Edm.String" becomes "edm.string". A name starting with "edm." is only lowercased, and
		// a null name throws.
		typeValue = typeValue.toLowerCase();

		if (typeValue.indexOf("edm.") > 0)
			typeValue = typeValue.substring(typeValue.indexOf("edm."));
		return typeValue;
	}

	/**
	 * Return true if a given type is a date type and the value holds no time
	 * part.
	 * 
	 * @param originType The type that this property represents.
	 * @param value The initial value of the reference.
	 * @return true for a date-only value of a date type.
	 */
	public static boolean isDateLikeType(String originType, String value)
	{
		// The type must already be lowercase. A value of at most 10 characters with no colon
		// counts as date-only; any value containing ':' does not.
		return (originType.equals("edm.datetime")
			|| originType.equals("edm.date")
			|| originType.equals("edm.datetimeoffset"))
			&& !StringUtils.isNullOrEmpty(value)
			&& value.length() <= 10
			&& value.indexOf(':') == -1;
	}

	/**
	 * Split the collection arguments.
	 * 
	 * @param value The value to split.
	 * @return The sub values of the value.
	 */
	public static String[] splitCollectionArgs(String value)
	{
		// This keeps the text after the first '(' and drops the last character, so
		// "Collection(a,b)" yields "a,b" before splitting on commas.
		value	= value.substring(value.indexOf('(') + 1, value.length() - 1);

		return StringUtils.split(value, true, ',');
	}

	// ODataRequestHandler gives a property its service name and Edm type as internalName and edmType
	private static void useInternalNames(Hashtable<String, EntityObject> properties)
	{
		// A null table is skipped, which also ends the recursion at leaf properties. Repeated
		// calls give the same names and types.
		for (EntityObject prop : properties == null ? new java.util.ArrayList<EntityObject>() : properties.values())
		{
			prop.name = StringUtils.isNullOrEmpty(prop.internalName) ? prop.name : prop.internalName;
			prop.type = StringUtils.isNullOrEmpty(prop.edmType) ? prop.type : prop.edmType;
			useInternalNames(prop.children);
		}
	}
}
