/*
 * Converts files with HTMLtoPDFPlugin, with a fresh session for each run. Each test checks the
 * output for the PDF signature, reads the plug-in's status and error messages and, in one case,
 * compares the text PDFBox extracts. Messages accumulate on the one plug-in instance across the
 * runs of a test.
 */
package com.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oidev.bridgegate.workflow.WFSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the real wkhtmltopdf, which must be on the PATH (.ci/run installs it). */
class HTMLtoPDFPluginTest {

	@TempDir
	Path dir;

	HTMLtoPDFPlugin plugin = new HTMLtoPDFPlugin();

	HashMap run(String... nameValues) {
		HashMap<String, String> args = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put(nameValues[i], nameValues[i + 1]);
		}
		plugin.setWfSession(new WFSession());
		return plugin.execute(args);
	}

	void assertPdf(Path pdf) throws Exception {
		assertTrue(Files.exists(pdf), plugin.getStatusMessages() + " " + plugin.getErrorMessages());
		// Reads the whole file but decodes only its first four bytes, the PDF signature.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4, "US-ASCII"));
	}

	@Test
	void htmlPageBecomesPdf() throws Exception {
		Path html = Files.writeString(dir.resolve("page.html"), "<html><body><h1>Report</h1><p>Total: 42</p></body></html>");
		Path pdf = dir.resolve("page.pdf");
		// An empty ENCODING is accepted and the returned map is expected to be empty; the status
		// shows the source was recognised as HTML.
		assertTrue(run("SOURCE_HTML", html.toString(), "DESTINATION_PDF_FILE", pdf.toString(), "ENCODING", "").isEmpty());
		assertPdf(pdf);
		assertTrue(plugin.getStatusMessages().contains("SOURCE_HTML has valid HTML header."));
		assertTrue(plugin.getErrorMessages().isEmpty(), plugin.getErrorMessages().toString());
	}

	@Test
	void plainTextIsWrappedAndBecomesPdf() throws Exception {
		Path text = Files.writeString(dir.resolve("notes.txt"), "line one\nline two\n");
		Path pdf = dir.resolve("notes.pdf");
		// A .txt source is reported as text and wrapped in HTML before conversion.
		run("SOURCE_HTML", text.toString(), "DESTINATION_PDF_FILE", pdf.toString(), "ENCODING", "DEFAULT_ENCODING");
		assertPdf(pdf);
		assertTrue(plugin.getStatusMessages().contains("SOURCE_HTML is Text. Converting to HTML"));
		assertTrue(plugin.getErrorMessages().isEmpty(), plugin.getErrorMessages().toString());

		// Writes è as one ISO-8859-1 byte, so only decoding with the given ENCODING gives back the
		// word PDFBox extracts.
		Files.write(text, "cr\u00e8me".getBytes(StandardCharsets.ISO_8859_1));
		run("SOURCE_HTML", text.toString(), "DESTINATION_PDF_FILE", pdf.toString(), "ENCODING", "ISO-8859-1");
		try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
			assertEquals("cr\u00e8me", new PDFTextStripper().getText(doc).trim());
		}
	}

	@Test
	void missingArgumentsOrSourceAreReported() {
		String pdf = dir.resolve("x.pdf").toString();
		// Each missing required argument adds one error and yields an empty map; a missing source
		// adds a third error naming the path, and no PDF is made.
		assertTrue(run("DESTINATION_PDF_FILE", pdf).isEmpty());
		assertTrue(run("SOURCE_HTML", dir.resolve("page.html").toString()).isEmpty());
		run("SOURCE_HTML", dir.resolve("none.html").toString(), "DESTINATION_PDF_FILE", pdf);
		assertEquals(List.of("SOURCE_HTML is a required param.", "DESTINATION_PDF_FILE is a required param.",
				"Error creating PDF. File or URL not found: " + dir.resolve("none.html")), plugin.getErrorMessages());
		assertFalse(Files.exists(dir.resolve("x.pdf")));
	}

	@Test
	void unknownEncodingIsReportedAndTheDefaultUsed() throws Exception {
		Path html = Files.writeString(dir.resolve("page.html"), "<html><body>caf\u00e9</body></html>");
		Path pdf = dir.resolve("page.pdf");
		run("SOURCE_HTML", html.toString(), "DESTINATION_PDF_FILE", pdf.toString(), "ENCODING", "NO-SUCH-ENCODING");
		// The unknown name is recorded as an error, yet a PDF is still produced using the default
		// encoding.
		assertEquals(List.of("HTMLtoPDFPlugin:INVALID_ENCODING NO-SUCH-ENCODING"), plugin.getErrorMessages());
		assertPdf(pdf);
	}
}
