/*
 * Checks each DravaVia conversion entry point against one two-page FO sample: file to file, string
 * or stream to string, bytes, Base64 and a caller's stream, plus error propagation. Each test
 * builds its own DravaVia and either passes the MIME type and input in one call or sets input and
 * output type first and then calls a no-argument convert method. PDF output is judged by its
 * header, page count or xref offset, text output by both pages' strings.
 */
package dravaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class DravaViaTest {

	// two pages: "Hello from DravaVia", then "Second page"
	private static final File SAMPLE = new File("src/test/resources/sample.fo");

	/**
	 * Opens a new stream per call because a stream is consumed by one conversion.
	 */
	private static InputStream sample() throws Exception {
		return Files.newInputStream(SAMPLE.toPath());
	}

	private static void assertText(String text) {
		// The whole text is the failure message, so a failed check shows what was rendered.
		assertTrue(text, text.contains("Hello from DravaVia") && text.contains("Second page"));
	}

	@Test
	public void fileToFileWritesPdfWithTheInputsPages() throws Exception {
		File pdf = File.createTempFile("dravaVia", ".pdf");
		new DravaVia().convertFO(SAMPLE, pdf);
		// ISO-8859-1 maps each byte to one char, so binary PDF bytes survive as a string.
		String written = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		assertTrue(written.startsWith("%PDF"));
		// The page tree's count of 2 shows both input pages were rendered.
		assertTrue(written.contains("/Count 2"));
	}

	@Test
	public void stringAndStreamToText() throws Exception {
		String fo = new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8");
		assertText(new DravaVia().convertFO2OutputString("text/plain", fo));
		assertText(new DravaVia().convertFO2OutputString("text/plain", sample()));

		// PDF by default: startxref names the xref table's byte offset, which holds only if no byte was lost
		DravaVia app = new DravaVia();
		app.setInputString(fo);
		String pdf = app.convertFO2OutputString();
		// If the captured offset is 1234, "xref" must start at char 1234 of the returned string.
		assertTrue(pdf.startsWith("xref", Integer.parseInt(pdf.replaceAll("(?s).*startxref\\s+(\\d+).*", "$1"))));
	}

	@Test
	public void streamToBytes() throws Exception {
		byte[] pdf = new DravaVia().convertFO2OutputByte("application/pdf", sample());
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void base64DecodesToWhatWasRendered() throws Exception {
		DravaVia app = new DravaVia();
		app.setInputStream(sample());
		app.setOutputTypeText();
		assertText(new String(Base64.getDecoder().decode(app.convertFO2OutputBase64())));
	}

	@Test
	public void streamToCallersStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DravaVia(sample(), out).convertFO();
		assertTrue(out.toString("ISO-8859-1").startsWith("%PDF"));

		out = new ByteArrayOutputStream();
		DravaVia app = new DravaVia(sample(), out);
		app.setOutputTypeText();
		app.convertFO2OutputStream();
		assertText(out.toString());
	}

	@Test
	public void errorsReachTheCaller() {
		// Covers in turn malformed XML, an unknown MIME type and a missing input file; each must
		// throw rather than yield empty output.
		assertThrows(Exception.class, () -> new DravaVia().convertFO2OutputString("text/plain", "<fo:root"));
		assertThrows(Exception.class, () -> new DravaVia().convertFO2OutputByte("application/x-unknown", sample()));
		assertThrows(Exception.class, () -> new DravaVia().convertFO(new File("missing.fo"),
				File.createTempFile("dravaVia", ".pdf")));
	}
}
