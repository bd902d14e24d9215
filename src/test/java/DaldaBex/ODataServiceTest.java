package DaldaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class ODataServiceTest {
  static ODataStandIn standIn;

  @BeforeAll
  static void start() throws Exception {
    standIn = new ODataStandIn();
  }

  @AfterAll
  static void stop() throws Exception {
    standIn.close();
  }

  static RequestContext context(String url) {
    ConnectionSettings settings = new ConnectionSettings();
    settings.set("Url", url);
    return new RequestContext(settings, new ConnectionProperties());
  }

  @Test
  void loadMetadataGivesEntityTypesKeysAndNavigation() throws Exception {
    ODataService service = new ODataService(context(standIn.url));
    service.loadMetadata(true);
    Metadata metadata = (Metadata) service.getMetadata();
    assertEquals(4.0, metadata.version);
    Schema schema = metadata.schemas.get(0);
    EntityType product = schema.entityTypes.get("Demo.Product");
    assertEquals(List.of("Demo.ID"), product.keys);
    Property price = product.propertiesByName.get("Price");
    assertEquals("Edm.Decimal", price.type);
    assertEquals(2, price.scale);
    assertTrue(product.propertiesByName.get("ID").key);
    NavigationProperty category = product.navigationProperties.get(0);
    assertEquals("Demo.Category", category.type);
    assertEquals("CategoryID", category.constraints.get(0).property);
    assertEquals("Categories", category.targetEntitySet);
    assertEquals("Demo.Product", product.fullName);
    NavigationProperty products = schema.entityTypes.get("Demo.Category").navigationProperties.get(0);
    assertEquals("Demo.Product", products.type);
    assertTrue(products.collection);
    assertEquals("Categories", schema.entitySets.get(0).name);
    assertEquals(product, schema.entitySetsByType.get("Demo.Product").entityType);
    assertEquals("4.0", MetadataParser.getVersion(standIn.url));
  }

  @Test
  void readEntitySetGivesOneRowPerSet() throws Exception {
    RequestContext ctx = context(standIn.url);
    new ODataService(ctx).readEntitySet();
    List<ConnectionProperties> rows = ctx.getRows();
    assertEquals(2, rows.size());
    assertEquals("Categories", rows.get(0).get("name"));
    assertEquals("Products", rows.get(1).get("name"));
    assertEquals(standIn.url + "Products", rows.get(1).get("href"));
    assertEquals("EntitySet", rows.get(1).get("kind"));
    assertEquals("JSON", rows.get(1).get("contenttype"));
  }

  @Test
  void connectionTablesComeFromTheServiceDocument() throws Exception {
    ConnectionSettings settings = new ConnectionSettings();
    settings.set("Url", standIn.url);
    TableDescriptor[] tables = settings.getTables(null, null, null);
    assertEquals("Products", tables[1].getName());
    assertEquals(standIn.url + "Products", tables[1].getAttribute("other:TableHref"));
    assertEquals("EntitySet", tables[1].getAttribute("other:TableKind"));
  }

  @Test
  void unreachableServiceNamesTheUrl() {
    ConnectionSettings settings = new ConnectionSettings();
    settings.set("Url", "http://127.0.0.1:9/odata/");
    ODataException e = assertThrows(ODataException.class, () -> settings.getTables(null, null, null));
    assertTrue(e.getMessage().contains("http://127.0.0.1:9/odata/"), e.getMessage());
  }

  @Test
  void databaseMetaDataListsTablesColumnsAndKeys() throws Exception {
    try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:api:Url=" + standIn.url)) {
      java.sql.DatabaseMetaData md = c.getMetaData();
      List<String> tables = new java.util.ArrayList<>();
      for (java.sql.ResultSet rs = md.getTables(null, null, "%", null); rs.next(); ) {
        tables.add(rs.getString("TABLE_NAME"));
      }
      assertEquals(List.of("Categories", "Products", "Categories_Products", "Products_Category"), tables);
      java.util.Map<String, String> columns = new java.util.HashMap<>();
      for (java.sql.ResultSet rs = md.getColumns(null, null, "Products", "%"); rs.next(); ) {
        columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE") + "/" + rs.getInt("COLUMN_SIZE"));
      }
      assertEquals("4/10", columns.get("ID"));
      assertEquals("12/100", columns.get("Name"));
      assertEquals("3/10", columns.get("Price"));
      assertEquals("91/10", columns.get("ReleaseDate"));
      java.sql.ResultSet keys = md.getPrimaryKeys(null, null, "Products");
      assertTrue(keys.next());
      assertEquals("ID", keys.getString("COLUMN_NAME"));
      assertTrue(!keys.next());
    }
  }

  @Test
  void metadataFromALocalFile() throws Exception {
    RequestContext ctx = context(standIn.url);
    ctx.getOptions().set("_metadatafile", "stubs/odata/metadata.xml");
    ODataService service = new ODataService(ctx);
    service.loadMetadata(true);
    Metadata metadata = (Metadata) service.getMetadata();
    assertTrue(metadata.schemas.get(0).entityTypes.containsKey("Demo.Product"));
  }

  @Test
  void aPostSendsItsPostData() throws Exception {
    RequestContext post = context(standIn.url);
    post.getOptions().set("header:name", "Content-Type");
    post.getOptions().set("header:value", "application/json");
    post.getOptions().set("postdata", "{\"ID\": 30, \"Name\": \"Lemon\", \"Price\": 1}");
    new ODataService(post).execute(standIn.url + "Products", "direct", "POST");
    RequestContext read = context(standIn.url);
    new ODataService(read).execute(standIn.url + "Products?$filter=ID%20eq%2030", "direct", "GET");
    assertEquals("Lemon", read.getRows().get(0).get("Name"));
  }

  @Test
  void serviceDocumentUnsortedGivesItsSets() throws Exception {
    RequestContext ctx = context(standIn.url);
    ServiceDocumentHandler handler = new ServiceDocumentHandler(ctx);
    handler.setFormat("application/json");
    handler.setSortEntries(false);
    handler.baseUrl = standIn.url;
    String doc = "{\"value\": [{\"name\": \"Products\", \"kind\": \"EntitySet\", \"url\": \"Products\"}]}";
    handler.write(doc.toCharArray(), 0, doc.length());
    handler.complete();
    assertEquals(standIn.url + "Products", ctx.getRows().get(0).get("href"));
  }

}
