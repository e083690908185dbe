package com.obvefen.connector.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stub.google.GoogleStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SpreadsheetJobsTest {
    private static final String AGE = "age > 30";
    private static GoogleStub google;

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    private String token;

    /** Spreadsheet "Team List" has the same rows in worksheets Adds (id 1), People (2), Saves (3) and Updates (4). */
    @DynamicPropertySource
    static void google(DynamicPropertyRegistry registry) throws Exception {
        File data = Files.createTempDirectory("google").toFile();
        Path team = Files.createDirectories(data.toPath().resolve("spreadsheets/Team List"));
        for (String worksheet : new String[] {"Adds", "People", "Saves", "Updates"}) {
            Files.writeString(team.resolve(worksheet + ".csv"), "Name,Age,E-mail\nAnn,31,ann@x.org\nBob,25,bob@x.org\nCy,40,\n");
        }
        Files.writeString(Files.createDirectories(data.toPath().resolve("spreadsheets/Budget")).resolve("2024.csv"), "Item,Cost\nPens,3\n");
        google = new GoogleStub(0, data);
        String url = "http://localhost:" + google.getPort() + "/";
        registry.add("client.secrets", () -> "{\"web\":{\"client_id\":\"connector\",\"client_secret\":\"secret\",\"auth_uri\":\"" + url
                + "o/oauth2/auth\",\"token_uri\":\"" + url + "token\"}}");
        registry.add("connector.google.spreadsheets.url", () -> url);
    }

    @AfterAll
    static void stop() {
        google.stop();
    }

    /** Calls the connector with an access token got through /consent, answering status and body. */
    private String call(int status, HttpMethod method, String path, Object body, Object... variables) throws Exception {
        if (token == null) {
            HttpResponse<String> tokens = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/consent")).build(), HttpResponse.BodyHandlers.ofString());
            token = new JSONObject(tokens.body()).getString("access_token");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set("access_token", token);
        var response = rest.exchange("/spreadsheets" + path, method, new HttpEntity<>(body, headers), String.class, variables);
        assertEquals(status, response.getStatusCodeValue(), response.getBody());
        return response.getBody();
    }

    private String get(String path, Object... variables) throws Exception {
        return call(200, HttpMethod.GET, path, null, variables);
    }

    /** column values of the rows of a JSON query answer, one "name:age:e-mail" string a row */
    private static List<String> rows(String json) {
        List<String> rows = new ArrayList<>();
        for (Object row : new JSONObject(json).getJSONArray("results")) {
            JSONObject r = (JSONObject) row;
            rows.add(r.getString("name") + ":" + r.getString("age") + ":" + r.optString("e-mail"));
        }
        return rows;
    }

    private static MultiValueMap<String, Object> xml(String contentType, String content) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", contentType);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new HttpEntity<>(new ByteArrayResource(content.getBytes()) {
            @Override
            public String getFilename() {
                return "rows.xml";
            }
        }, headers));
        return form;
    }

    @Test
    void listsSpreadsheetsAndWorksheets() throws Exception {
        JSONAssert.assertEquals("[{name:Budget,key:Budget},{name:'Team List',key:Team_List}]", get("/names"), true);
        JSONAssert.assertEquals("[{name:Budget,key:Budget,worksheets:[{name:'2024',id:'1'}]},{name:'Team List',key:Team_List,worksheets:"
                + "[{name:Adds,id:'1'},{name:People,id:'2'},{name:Saves,id:'3'},{name:Updates,id:'4'}]}]",
                call(200, HttpMethod.POST, "/list", null), true);
        JSONAssert.assertEquals("[{name:Adds,key:'1'},{name:People,key:'2'},{name:Saves,key:'3'},{name:Updates,key:'4'}]",
                get("/key/Team_List/w/names"), true);
    }

    @Test
    void queriesRowsByNameKeyOrWorksheetId() throws Exception {
        String all = get("/query?ssname={s}&wsname=People", "Team List");
        assertEquals(List.of("Ann:31:ann@x.org", "Bob:25:bob@x.org", "Cy:40:"), rows(all));
        assertTrue(all.contains("\"g_ss_id\":\"http://localhost:" + google.getPort() + "/feeds/list/Team_List/2/private/full/1\""), all);
        assertEquals(all, get("/query/key/Team_List/wid/2"));

        String older = get("/query?ssname={s}&wsname=People&query={q}", "Team List", AGE);
        assertEquals(List.of("Ann:31:ann@x.org", "Cy:40:"), rows(older));
        assertEquals(older, get("/query/key/Team_List?wsname=People&query={q}", AGE));
        assertEquals(older, get("/query/key/Team_List/wid/2?query={q}", AGE));
        assertEquals(older, get("/query/s/{s}/w/People?query={q}", "Team List", AGE));
        assertEquals(older, get("/query/u/me/p/secret/s/{s}/w/People?query={q}", "Team List", AGE));
    }

    @Test
    void givesRowsAsXml() throws Exception {
        assertEquals("<p0:People xmlns:p0=\"http://www.forms.example/google/spreadsheets/Team_List/People\"><row><name>Ann</name><age>31</age>"
                + "<e-mail>ann@x.org</e-mail></row><row><name>Bob</name><age>25</age><e-mail>bob@x.org</e-mail></row><row><name>Cy</name>"
                + "<age>40</age></row></p0:People>", get("/xml/key/Team_List?wsname=People").replaceFirst("<\\?xml[^>]*>", ""));
    }

    @Test
    void givesTheSchemaOfAWorksheet() throws Exception {
        String schema = call(200, HttpMethod.POST, "/schema/key/Team_List?wsname=People", null).replaceAll("\\s+", " ");
        assertTrue(schema.contains("targetNamespace=\"http://www.forms.example/google/spreadsheets/Team_List/People\""), schema);
        assertTrue(schema.contains("<xsd:element name=\"People\"> <xsd:complexType> <xsd:sequence> <xsd:element maxOccurs=\"unbounded\" "
                + "name=\"row\"> <xsd:complexType> <xsd:sequence> <xsd:element name=\"name\" type=\"xsd:string\"/> <xsd:element name=\"age\" "
                + "type=\"xsd:string\"/> <xsd:element name=\"e-mail\" type=\"xsd:string\"/> </xsd:sequence>"), schema);
    }

    @Test
    void addsARowFromXml() throws Exception {
        call(200, HttpMethod.POST, "/key/Team_List?wsname=Adds", xml("text/xml", "<person><name>Dee</name><age>22</age></person>"));
        assertEquals(List.of("Ann:31:ann@x.org", "Bob:25:bob@x.org", "Cy:40:", "Dee:22:"), rows(get("/query/key/Team_List?wsname=Adds")));
    }

    @Test
    void updatesTheRowsAQueryFinds() throws Exception {
        assertEquals("{\"count\":2}", call(200, HttpMethod.PUT, "/update/key/Team_List?wsname=Updates&query={q}&updates={u}", null, AGE,
                "e-mail=old@x.org,age=50"));
        assertEquals("{\"count\":1}", call(200, HttpMethod.PUT, "/update?ssname={s}&wsname=Updates&query={q}&updates=age=26", null,
                "Team List", "name = Bob"));
        assertEquals(List.of("Ann:50:old@x.org", "Bob:26:bob@x.org", "Cy:50:old@x.org"), rows(get("/query/key/Team_List?wsname=Updates")));
    }

    @Test
    void savesRowsFromXmlOnAKeyColumn() throws Exception {
        call(200, HttpMethod.POST, "/xml/key/Team_List?wsname=Saves&entrykey=name",
                xml("text/xml", "<Saves><row><name>Bob</name><age>26</age></row><row><name>Eve</name><age>50</age></row></Saves>"));
        assertEquals(List.of("Ann:31:ann@x.org", "Bob:26:bob@x.org", "Cy:40:", "Eve:50:"), rows(get("/query/key/Team_List?wsname=Saves")));
    }

    @Test
    void unknownSheetsAndMissingXmlAreBadRequests() throws Exception {
        call(400, HttpMethod.GET, "/query?ssname=Nothing&wsname=People", null);
        call(400, HttpMethod.GET, "/query/key/Team_List?wsname=Nothing", null);
        call(400, HttpMethod.PUT, "/update/key/Nothing?wsname=People&updates=age=1", null);
        call(400, HttpMethod.POST, "/key/Nothing?wsname=Adds", xml("text/xml", "<person><name>Fay</name></person>"));
        call(400, HttpMethod.POST, "/key/Team_List?wsname=Adds", xml("application/octet-stream", "<person><name>Fay</name></person>"));
        call(400, HttpMethod.POST, "/xml/key/Team_List?wsname=Saves&entrykey=name", xml("application/pdf", "%PDF"));
        assertEquals(3, rows(get("/query/key/Team_List?wsname=People")).size());
    }
}
