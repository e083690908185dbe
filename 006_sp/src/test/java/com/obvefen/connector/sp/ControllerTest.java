package com.obvefen.connector.sp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import stub.sharepoint.SharePointServer;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class ControllerTest {

    static SharePointServer sharePoint;

    @LocalServerPort
    int port;

    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void startSharePoint() throws Exception {
        sharePoint = new SharePointServer(0, Path.of("../stubs/sharepoint/site.txt"));
    }

    @AfterAll
    static void stopSharePoint() {
        sharePoint.stop();
    }

    @Test
    void readsLibrariesFoldersListsContentTypesAndFields() throws Exception {
        JSONAssert.assertEquals("[{name:'Documents',url:'/sites/demo/Shared Documents'}]",
                get("Bearer t", "/libraries").getBody(), true);
        JSONAssert.assertEquals("[{name:'Invoices',url:'/sites/demo/Shared Documents/Invoices'},"
                + "{name:'2026',url:'/sites/demo/Shared Documents/Invoices/2026'}]",
                get("Bearer t", "/folders", "library", "Documents").getBody(), true);
        JSONAssert.assertEquals("[{name:'Orders',type:'SP.Data.OrdersListItem'}]", get("Bearer t", "/lists").getBody(), true);
        JSONAssert.assertEquals("[{name:'Order',id:'0x0100A1'}]",
                get("Bearer t", "/contenttypes", "list", "Orders").getBody(), true);
        JSONAssert.assertEquals("[{name:'Title',property:'Title',type:'Text'},{name:'Amount',property:'Amount',type:'Number'}]",
                get("Bearer t", "/fields", "list", "Orders", "contentTypeId", "0x0100A1").getBody(), true);
    }

    @Test
    void libraryRouteUploadsThePickedFilesWithTheFieldsAsMetadata() {
        ResponseEntity<String> response = submit("[{'SiteURL':'SITE','ContentType':'0x0101','Library':{'url':"
                + "'/sites/demo/Shared Documents','Folder':'/sites/demo/Shared Documents/Invoices'},'Data':true,"
                + "'GenForms':true,'GenFormNames':['invoice'],'Files':true,'UploadControls':['scans'],"
                + "'fields':[{'Name':'Title','Value':'Order 7'},{'Name':'Customer','Value':'Ann'}]}]",
                file("data.xml", "text/xml; target-namespace=\"urn:orders\""), file("snap.png", "image/png; obvefen-snapshot=true"),
                file("invoice.pdf", "application/pdf; obvefen-gen-form-id=invoice"),
                file("receipt.pdf", "application/pdf; obvefen-gen-form-id=receipt"),
                file("scan.jpg", "image/jpeg; controlName=scans"), file("other.pdf", "application/pdf; controlName=extra"));

        assertEquals(200, response.getStatusCodeValue());
        Map<String, JSONObject> files = new HashMap<>();
        JSONArray items = items("Documents");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("FSObjType") == 0) {
                files.put(items.getJSONObject(i).getString("FileRef"), items.getJSONObject(i));
            }
        }
        String folder = "/sites/demo/Shared Documents/Invoices/";
        for (String name : new String[] { "data.xml", "invoice.pdf", "scan.jpg" }) {
            assertEquals("Order 7 Ann 0x0101", metadata(files.get(folder + name)), name);
        }
        assertEquals(3, files.keySet().stream().filter(f -> f.startsWith(folder)).count());
        assertEquals("content of scan.jpg", sharePoint("GET",
                "web/GetFileByServerRelativeUrl('/sites/demo/Shared%20Documents/Invoices/scan.jpg')/$value").getBody());
    }

    @Test
    void listRouteCreatesAnItemAndAttachesThePickedFiles() {
        ResponseEntity<String> response = submit("[{'SiteURL':'SITE','ContentType':'0x0100A1','List':{'name':'Orders',"
                + "'type':'SP.Data.OrdersListItem'},'Snapshot':true,'GenForms':true,'Files':true,"
                + "'fields':[{'Name':'Title','Value':'Order 8'},{'Name':'Amount','Value':'12.5'}]}]",
                file("data.xml", "text/xml; target-namespace=\"urn:orders\""), file("snap.png", "image/png; obvefen-snapshot=true"),
                file("invoice.pdf", "application/pdf; obvefen-gen-form-id=invoice"),
                file("scan.jpg", "image/jpeg; controlName=scans"));

        assertEquals(200, response.getStatusCodeValue());
        JSONObject item = items("Orders").getJSONObject(0);
        assertEquals("Order 8 12.5 0x0100A1", item.getString("Title") + " " + item.getString("Amount") + " "
                + item.getString("ContentTypeId"));
        JSONAssert.assertEquals("[{FileName:'snap.png'},{FileName:'invoice.pdf'},{FileName:'scan.jpg'}]",
                item.getJSONObject("AttachmentFiles").getJSONArray("results").toString(), true);
        assertEquals("content of invoice.pdf", sharePoint("GET",
                "web/GetFileByServerRelativeUrl('/sites/demo/Lists/Orders/Attachments/1/invoice.pdf')/$value").getBody());
    }

    @Test
    void answersSharePointErrorsAndMetadataValidationErrors() {
        ResponseEntity<String> response = get("", "/lists");
        assertEquals(401, response.getStatusCodeValue());
        assertTrue(response.getBody().contains("Access denied"), response.getBody());

        response = get("Bearer t", "/contenttypes", "list", "Missing");
        assertEquals(404, response.getStatusCodeValue());
        assertTrue(response.getBody().contains("List 'Missing' does not exist"), response.getBody());

        response = submit("[{'SiteURL':'SITE','ContentType':'0x0100A1','List':{'name':'Missing','type':'SP.Data.MissingListItem'},"
                + "'fields':[]}]");
        assertEquals(404, response.getStatusCodeValue());
        assertTrue(response.getBody().contains("List 'Missing' does not exist"), response.getBody());

        response = submit("[{'SiteURL':'SITE','ContentType':'0x0101','Library':{'url':'/sites/demo/Shared Documents'},"
                + "'Files':true,'fields':[{'Name':'Colour','Value':'red'}]}]", file("form.pdf", "application/pdf; controlName=a"));
        assertEquals(500, response.getStatusCodeValue());
    }

    private String site() {
        return "http://localhost:" + sharePoint.port() + "/sites/demo";
    }

    private ResponseEntity<String> get(String token, String path, String... params) {
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl("http://localhost:" + port + path)
                .queryParam("token", token).queryParam("siteUrl", site());
        for (int i = 0; i < params.length; i += 2) {
            uri.queryParam(params[i], params[i + 1]);
        }
        return rest.getForEntity(uri.encode().build().toUri(), String.class);
    }

    private ResponseEntity<String> submit(String routes, HttpEntity<?>... files) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("token", "Bearer t");
        form.add("routes", routes.replace('\'', '"').replace("SITE", site()));
        for (int i = 0; i < files.length; i++) {
            form.add("file" + i, files[i]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity("/submission", new HttpEntity<>(form, headers), String.class);
    }

    private static HttpEntity<ByteArrayResource> file(String name, String contentType) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        return new HttpEntity<>(new ByteArrayResource(("content of " + name).getBytes()) {
            @Override
            public String getFilename() {
                return name;
            }
        }, headers);
    }

    private ResponseEntity<String> sharePoint(String method, String call) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer t");
        return rest.exchange(URI.create(site() + "/_api/" + call.replace("$", "%24")), HttpMethod.valueOf(method),
                new HttpEntity<>(headers), String.class);
    }

    private JSONArray items(String list) {
        return new JSONObject(sharePoint("GET", "web/lists/GetByTitle('" + list + "')/items").getBody())
                .getJSONObject("d").getJSONArray("results");
    }

    private static String metadata(JSONObject item) {
        return item.getString("Title") + " " + item.getString("Customer") + " " + item.getString("ContentTypeId");
    }
}
