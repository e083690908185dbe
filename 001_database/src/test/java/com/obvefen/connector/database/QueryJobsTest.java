/*
 * Sends retrieve, create, update and delete jobs to query person of queryset demo over HTTP and
 * reads the table back through sql. It also covers schema generation and its cache, the result
 * cache, queryKey checks and error answers. All tests share one application context and one
 * database, so each test keeps its rows apart with its own ids and city value (Create, Upd, Del,
 * Ovr, Rb). people reads back the rows of one city.
 */
package com.obvefen.connector.database;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The query jobs on queryset demo, table person (id, name, city) filled by the Flyway migration. */
public class QueryJobsTest extends ConnectorTestBase {

    /**
     * Namespace of the person query, expected both in retrieved documents and as the
     * targetNamespace of its schema.
     */
    static final String NS = "http://db-connector.example/database/person";

    @Autowired
    CacheManager caches;

    /**
     * Takes rows as id, name, city triples, so doc("10", "Kim", "Create") gives one row and doc()
     * an empty root element; a count not divisible by 3 throws ArrayIndexOutOfBoundsException.
     */
    static String doc(String... rows) {
        StringBuilder b = new StringBuilder("<p0:person xmlns:p0=\"" + NS + "\">");
        for (int i = 0; i < rows.length; i += 3) {
            b.append("<row><id>").append(rows[i]).append("</id><name>").append(rows[i + 1])
                    .append("</name><city>").append(rows[i + 2]).append("</city></row>");
        }
        return b.append("</p0:person>").toString();
    }

    static String people(String city) throws Exception {
        // Gives "id:name" pairs of that city ordered by id, or "" when there are none.
        return sql("demo", "SELECT id, name FROM person WHERE city = '" + city + "' ORDER BY id");
    }

    @Test
    public void retrieveAsXmlInTheQueryNamespaceOrTheRequestedOne() {
        ResponseEntity<String> r = get("/demo/person?city=Lon");
        assertThat(r.getHeaders().getContentType().toString()).startsWith("application/xml");
        // The city filter keeps only Ada; Blaise lives in another city.
        assertThat(r.getBody()).contains("xmlns:p0=\"" + NS + "\"", "<name>Ada</name>").doesNotContain("Blaise");
        // The header _obvefen.doc-uri.targetnamespace replaces the query's namespace on the root
        // element.
        assertThat(get("/demo/person?city=Lon", "_obvefen.doc-uri.targetnamespace", "urn:people").getBody())
                .contains("<p0:person xmlns:p0=\"urn:people\">", "<name>Ada</name>");
    }

    @Test
    public void retrieveAsJson() {
        // The _mediaType=json parameter selects JSON, which holds a count and the rows under
        // resultSet.
        JSONObject json = new JSONObject(get("/demo/person?city=Par&_mediaType=json").getBody());
        assertThat(json.getInt("totalResultsAvailable")).isEqualTo(1);
        assertThat(json.getJSONArray("resultSet").getJSONObject(0).getString("name")).isEqualTo("Blaise");
        // An Accept header of application/json selects JSON as well.
        ResponseEntity<String> r = get("/demo/person?city=Par", "Accept", "application/json");
        assertThat(r.getHeaders().getContentType().toString()).startsWith("application/json");
        assertThat(r.getBody()).contains("\"name\":\"Blaise\"");
    }

    @Test
    public void createRowsFromDocumentAndFromQueryString() throws Exception {
        ResponseEntity<String> r = call(POST, "/demo/person", doc("10", "Kim", "Create", "11", "Lou", "Create"),
                "Content-Type", "application/xml");
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(people("Create")).isEqualTo("10:Kim,11:Lou");
        // Without a body, the values of the new row come from the query string.
        assertThat(call(POST, "/demo/person?id=12&name=Max&city=Create", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(people("Create")).isEqualTo("10:Kim,11:Lou,12:Max");
        // a body of another media type that is no XML is read as JSON
        call(POST, "/demo/person", "[{\"id\":\"13\",\"name\":\"Ned\",\"city\":\"Create\"}]", "Content-Type", "text/plain");
        assertThat(people("Create")).isEqualTo("10:Kim,11:Lou,12:Max,13:Ned");
    }

    @Test
    public void updateAutoCreatesAndAutoDeletes() throws Exception {
        sql("demo", "INSERT INTO person VALUES (20, 'Ned', 'Upd'), (21, 'Oz', 'Upd')");
        ResponseEntity<String> r = call(PUT, "/demo/person", doc("20", "Ned2", "Upd", "22", "Pam", "Upd"),
                "Content-Type", "application/xml");
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Row 20 is updated, 22 created and 21, which the document leaves out, is gone.
        assertThat(people("Upd")).isEqualTo("20:Ned2,22:Pam");
        // a document without rows: the values come from the query string
        r = call(PUT, "/demo/person?id=22&name=Pia&city=Upd", doc(), "Content-Type", "application/xml");
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        // With values from the query string only row 22 is kept, so row 20 is removed as well.
        assertThat(people("Upd")).isEqualTo("22:Pia");
    }

    @Test
    public void deleteByKey() throws Exception {
        sql("demo", "INSERT INTO person VALUES (30, 'Quin', 'Del'), (31, 'Rae', 'Del')");
        assertThat(call(DELETE, "/demo/person?id=30", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(people("Del")).isEqualTo("31:Rae");
    }

    @Test
    public void methodOverride() throws Exception {
        get("/demo/person?_method=POST&id=40&name=Sam&city=Ovr");
        // On a GET, the _method parameter picks the operation that runs.
        assertThat(people("Ovr")).isEqualTo("40:Sam");
        get("/demo/person?_method=PUT&id=40&name=Tia&city=Ovr");
        assertThat(people("Ovr")).isEqualTo("40:Tia");
        get("/demo/person?_method=DELETE&id=40");
        assertThat(people("Ovr")).isEmpty();
    }

    @Test
    public void schemas() {
        ResponseEntity<String> set = get("/demo/schema");
        // The schema of the whole queryset is named after the queryset and holds the elements of
        // all its queries.
        assertThat(set.getHeaders().getContentType().getParameter("filename")).isEqualTo("demo.xsd");
        assertThat(set.getBody()).contains("xsd:schema", "name=\"person\"", "name=\"cities\"");
        ResponseEntity<String> query = get("/demo/person/schema");
        assertThat(query.getHeaders().getContentType().toString()).startsWith("application/xml");
        assertThat(query.getHeaders().getContentType().getParameter("filename")).isEqualTo("demo-person.xsd");
        assertThat(query.getBody()).contains("targetNamespace=\"" + NS + "\"").doesNotContain("name=\"cities\"");
        // Column n of query big is typed xsd:long in the schema.
        assertThat(get("/demo/big/schema").getBody()).contains("name=\"n\" type=\"xsd:long\"");
        // The cache key is the list of queryset and query names; answering the planted value
        // proves the schema is served from xmlSchemaCache.
        caches.getCache("xmlSchemaCache").put(Arrays.asList("demo", "person"), "stale");
        assertThat(get("/demo/person/schema").getBody()).isEqualTo("stale");
        // _refresh=true rebuilds the schema and replaces the cached entry.
        assertThat(get("/demo/person/schema?_refresh=true").getBody()).isEqualTo(query.getBody());
    }

    @Test
    public void cachedRetrieveUntilRefresh() throws Exception {
        get("/demo/cities");
        // The new row is inserted after the cities result was cached by the previous call.
        sql("demo", "INSERT INTO person VALUES (60, 'Uma', 'Zurich')");
        assertThat(get("/demo/cities").getBody()).doesNotContain("Zurich");
        // cacheRefresh drops the cached result, so the next retrieve reads the new row.
        assertThat(get("/demo/cities/cacheRefresh").getBody()).isEqualTo("Cache refresh done: demo/cities");
        assertThat(get("/demo/cities").getBody()).contains("<city>Zurich</city>");
    }

    @Test
    public void queryKeyGuardsTheQuery() {
        // A missing or wrong queryKey gets the same refusal text.
        assertThat(get("/demo/secure").getBody()).isEqualTo("Access denied to query: demo/secure");
        assertThat(get("/demo/secure?queryKey=wrong").getBody()).isEqualTo("Access denied to query: demo/secure");
        assertThat(get("/demo/secure?queryKey=s3cret").getBody()).contains("<total>");
    }

    @Test
    public void errorPathsAnswerTheirStatusAndMessage() throws Exception {
        // An unknown queryset answers 500, while an unknown or disabled query answers 404.
        assertError(get("/nope/person"), 500, "QuerySet not found: nope");
        assertError(get("/demo/nope"), 404, "Query demo/nope not found");
        assertError(get("/demo/off"), 404, "Query demo/off is disabled");
        assertError(call(POST, "/demo/cities", "<x/>", "Content-Type", "application/xml"), 404,
                "Create operation not defined for query demo/cities");
        assertError(call(DELETE, "/demo/cities", null), 500, "Delete operation not found for query demo/cities");
        // the second row repeats a key: the first one is rolled back with it
        ResponseEntity<String> r = call(POST, "/demo/person", doc("50", "Vic", "Rb", "1", "Wes", "Rb"),
                "Content-Type", "application/xml");
        assertThat(r.getStatusCodeValue()).isEqualTo(500);
        assertThat(r.getBody()).contains("unique constraint");
        // Neither row of the failed batch is kept.
        assertThat(people("Rb")).isEmpty();
    }

    /**
     * The body must equal the message exactly, with no extra text.
     */
    static void assertError(ResponseEntity<String> r, int status, String message) {
        assertThat(r.getStatusCodeValue()).isEqualTo(status);
        assertThat(r.getBody()).isEqualTo(message);
    }
}
