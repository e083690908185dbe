/*
 * Tests the /submission endpoint of the file connector through MockMvc, with a temporary root
 * folder registered as connector.file.root.dir before the context starts. A submission carries
 * files and md.* fields. The connector writes each file as <id>_<n>.<ext> into the folder named by
 * submission.dir, together with an XML descriptor <id>.xml that lists the file paths and the field
 * values with XML escaping. Further tests cover skipped signature parts, a folder outside the
 * root, basic authentication on other paths, options tried in separate application contexts and a
 * start with a missing root.
 */
package com.obvefen.connector.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class FileConnectorTest {
    /**
     * Created during class initialization so the DynamicPropertySource can read it; all tests
     * share it, each using its own subfolder.
     */
    static final Path ROOT = temp();

    @Autowired
    MockMvc mvc;

    /**
     * Checked exceptions cannot leave a static field initializer, so the failure is wrapped.
     */
    static Path temp() {
        try {
            return Files.createTempDirectory("file-connector");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void root(DynamicPropertyRegistry registry) {
        // The supplier is read when the context is built, after ROOT already exists.
        registry.add("connector.file.root.dir", ROOT::toString);
    }

    static MockMultipartHttpServletRequestBuilder submission(String dir) {
        // The Windows path in a's file name is dropped on saving, since only form.txt or its .txt
        // extension shows up later.
        MockMultipartHttpServletRequestBuilder request = multipart("/submission")
                .file(new MockMultipartFile("a", "C:\\docs\\form.txt", "text/plain", "hello".getBytes()))
                .file(new MockMultipartFile("b", "scan.pdf", "application/pdf", "pdf".getBytes()));
        // The md. prefix is stripped, so both values end up in one field named name; the first
        // value checks XML escaping.
        request.param("md.name", "Jo <&>", "Ann").param("md.city", "Paris");
        // submission.dir is added only when given; param returns the base builder type, hence the
        // cast.
        return dir == null ? request : (MockMultipartHttpServletRequestBuilder) request.param("submission.dir", dir);
    }

    static Stream<String> names(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // The Files.list stream must be closed, so the names are collected first and a fresh
            // stream is returned.
            return files.map(p -> p.getFileName().toString()).collect(Collectors.toList()).stream();
        }
    }

    @Test
    void savesFilesAndDescriptor() throws Exception {
        Path dir = ROOT.resolve("one");
        mvc.perform(submission("one")).andExpect(status().isOk());
        // The descriptor is the only .xml file, and its base name is the submission id.
        String descriptor = names(dir).filter(n -> n.endsWith(".xml")).findFirst().orElseThrow();
        String id = descriptor.replace(".xml", "");
        // Files are numbered in part order: a becomes _1.txt and b becomes _2.pdf.
        assertThat(names(dir)).containsExactlyInAnyOrder(descriptor, id + "_1.txt", id + "_2.pdf");
        String xml = Files.readString(dir.resolve(descriptor));
        // The descriptor lists the full paths of the saved files, and <, & and > appear as
        // entities.
        assertThat(xml).contains(dir.resolve(id + "_1.txt").toString(), dir.resolve(id + "_2.pdf").toString(),
                "<field name=\"name\">", "<value>Jo &lt;&amp;&gt;</value>", "<value>Ann</value>", "<value>Paris</value>");
    }

    @Test
    void skipsSignatureParts() throws Exception {
        // The obvefen-signature and obvefen-signature-image parameters in a part's content type
        // mark it to be skipped.
        mvc.perform(submission("signed")
                .file(new MockMultipartFile("s", "sig.png", "image/png; obvefen-signature=true", "s".getBytes()))
                .file(new MockMultipartFile("i", "img.png", "image/png; obvefen-signature-image=true", "i".getBytes())))
                .andExpect(status().isOk());
        assertThat(names(ROOT.resolve("signed")).filter(n -> n.endsWith(".png"))).isEmpty();
        // Three entries: the descriptor and the two regular files.
        assertThat(names(ROOT.resolve("signed"))).hasSize(3);
    }

    @Test
    void savesTheDescriptorOfASubmissionWithoutFiles() throws Exception {
        // A submission without files still writes a descriptor, which is then the only file in its
        // folder.
        mvc.perform(multipart("/submission").param("md.name", "Ann").param("submission.dir", "nofiles")).andExpect(status().isOk());
        assertThat(Files.readString(ROOT.resolve("nofiles").resolve(names(ROOT.resolve("nofiles")).findFirst().orElseThrow())))
                .contains("<value>Ann</value>");
    }

    @Test
    void refusesDirectoryOutsideRoot() {
        // The exception reaches MockMvc wrapped, so its root cause is checked; ../escaped would
        // resolve beside the root.
        assertThatThrownBy(() -> mvc.perform(submission("../escaped")))
                .hasRootCauseInstanceOf(IllegalArgumentException.class);
        assertThat(ROOT.resolveSibling("escaped")).doesNotExist();
    }

    @Test
    void otherPathsNeedBasicAuthentication() throws Exception {
        // Any path other than /submission without credentials is answered 401.
        mvc.perform(get("/anything")).andExpect(status().isUnauthorized());
    }

    @Test
    void optionsKeepNamesAndSeparateFolders() throws Exception {
        // A separate root, with its meta subfolder created up front, keeps these options away from
        // the shared context's files.
        File root = temp().toFile();
        new File(root, "meta").mkdir();
        // A second application on a random port with its own options; try-with-resources closes it
        // after the call.
        try (var context = new SpringApplicationBuilder(Application.class).properties("server.port=0",
                "connector.file.root.dir=" + root, "connector.file.name.keep=true",
                "connector.file.dir.submission=true", "connector.file.metadata.subdir=meta").run()) {
            FileController controller = context.getBean(FileController.class);
            MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
            request.addFile(new MockMultipartFile("a", "C:\\docs\\form.txt", "text/plain", "hello".getBytes()));
            // Calls the controller directly, without HTTP or submission.dir.
            controller.saveSubmission(request, null);
        }
        String id = names(root.toPath().resolve("meta")).findFirst().orElseThrow().replace(".xml", "");
        // With dir.submission the files go into a folder named after the id, and the descriptor
        // goes into meta.
        assertThat(names(root.toPath())).containsExactlyInAnyOrder("meta", id);
        // With name.keep the file keeps its own name, without the Windows path.
        assertThat(root.toPath().resolve(id).resolve("form.txt")).hasContent("hello");
    }

    @Test
    void missingRootStopsTheStart() {
        // A missing root fails the start, with the missing path in the root cause's message.
        assertThatThrownBy(() -> new SpringApplicationBuilder(Application.class)
                .properties("server.port=0", "connector.file.root.dir=" + ROOT.resolve("missing")).run())
                .hasRootCauseMessage("Root directory not found: " + ROOT.resolve("missing"));
    }
}
