/*
 * Converts XSL-FO documents into PDF, or another output type that FOP accepts, by running an
 * identity XSLT transform whose SAX events feed a FOP renderer. Callers first set an input (file,
 * stream or string) and an output stream, then call one of the convertFO variants. Instance fields
 * hold the current source, output stream and output type between these calls, so the setters must
 * run before conversion. The string, byte and Base64 variants swap in an in-memory buffer and read
 * the rendered bytes back afterwards.
 */
package dravaVia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.xerces.impl.dv.util.Base64;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DravaVia {

	// final output type, as a MIME type understood by FOP
	private String outputType = "application/pdf";
	// FopFactory with the default configuration
	private FopFactory fopFactory = FopFactory.newInstance();

	// output stream
	private OutputStream out = null;
	private Fop fop;

	// Setup XSLT
	private TransformerFactory factory = TransformerFactory.newInstance();
	private Transformer transformer;
	// Setup input for XSLT transformation
	private Source source;

	// Resulting SAX events (the FO) must be piped through to FOP
	private Result result;

	private FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

	/**
	 * Leaves source and out unset, so an input and an output must be set before any convertFO
	 * call.
	 */
	public DravaVia() throws Exception {
		// identity transformer
		transformer = factory.newTransformer();
	}

	/**
	 * The caller's stream is wrapped in a buffer, so its bytes arrive in full only when convertFO
	 * closes the wrapper.
	 */
	public DravaVia(InputStream inputStream, OutputStream out)
			throws Exception {
		// setup standard
		transformer = factory.newTransformer();
		// setup
		setInputStream(inputStream);
		setOutputStream(out);
	}

	public void convertFO(File fo, File pdf) throws Exception {
		try {
			// The output is opened before the input is read, so the finally block has a stream to
			// close even when parsing or rendering fails.
			setOutput(pdf);
			setInput(fo);
			convertFO();
		} finally {
			out.close();
		}
	}

	/**
	 * A new Fop is built on each call because it is bound to the current out stream. The
	 * transformer copies the parsed FO events into FOP's handler, which renders them.
	 */
	public void convertFO() throws Exception {
		try {
			// Construct fop with desired output format
			fop = fopFactory.newFop(outputType, foUserAgent, out);

			result = new SAXResult(fop.getDefaultHandler());

			transformer.transform(source, result);

		} finally {
			// Clean-up
			out.close();
		}
	}

	public OutputStream convertFO2OutputStream() throws Exception {

		try {
			convertFO();
			// The stream returned here has already been closed by convertFO.
			return out;
		} finally {
			// Clean-up
			out.close();
		}
	}

	public String convertFO2OutputString() throws Exception {
		// This replaces any stream set earlier. A ByteArrayOutputStream stays readable after
		// close, so its contents can still be read once convertFO closes it.
		out = new ByteArrayOutputStream();
		convertFO();
		// PDF is binary: keep each byte as one char; FOP writes text as UTF-8
		return ((ByteArrayOutputStream) out).toString(outputType.equals("application/pdf") ? "ISO-8859-1" : "UTF-8");
	}

	public String convertFO2OutputString(String type) throws Exception {
		setOutputType(type);
		return convertFO2OutputString();
	}

	public String convertFO2OutputString(String type, String input)
			throws Exception {
		setInputString(input);
		setOutputType(type);
		return convertFO2OutputString();

	}

	public String convertFO2OutputString(String type, InputStream input)
			throws Exception {
		setInputStream(input);
		setOutputType(type);
		return convertFO2OutputString();

	}

	public byte[] convertFO2OutputByte() throws Exception {
		out = new ByteArrayOutputStream();
		convertFO();
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	public byte[] convertFO2OutputByte(String type, InputStream input)
			throws Exception {
		setInputStream(input);
		setOutputType(type);
		return convertFO2OutputByte();
	}

	public String convertFO2OutputBase64() throws Exception {
		// The Base64 text is longer than the raw output: each 3 bytes become 4 characters.
		return Base64.encode(convertFO2OutputByte());
	}

	public void setOutputTypePDF() {
		outputType = "application/pdf";
	}

	public void setOutputTypeText() {
		outputType = "text/plain";
	}

	public void setOutputType(String type) {
		this.outputType = type;
	}

	public void setOutput(File pdf) throws Exception {
		// Closing the buffered wrapper also closes this file stream.
		out = new FileOutputStream(pdf);
		out = new BufferedOutputStream(out);
	}

	public void setOutputStream(OutputStream os) throws Exception {
		// When conversion finishes, closing the wrapper closes the caller's own stream as well.
		out = new BufferedOutputStream(os);
	}

	public void setInput(File file) throws Exception {
		// The file is given as a URI system id, so the parser opens and reads it itself.
		source = toSource(new InputSource(file.toURI().toASCIIString()));
	}

	public void setInputStream(InputStream inputStream) throws Exception {
		source = toSource(new InputSource(inputStream));
	}

	public void setInputString(String input) throws Exception {
		// The string is encoded as UTF-8 bytes before parsing.
		InputStream inputStream = IOUtils.toInputStream(input, "UTF-8");
		source = toSource(new InputSource(inputStream));
	}

	private Source toSource(InputSource inputSource) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// FOP matches FO elements by namespace, so the parser must report namespaces.
		spf.setNamespaceAware(true);
		// With external entities and external DTD loading turned off, the parser reads only the
		// given input and fetches nothing else.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		return new SAXSource(reader, inputSource);
	}

	public static void main(String[] args) {
		try {
			System.out.println("FOP convert FO 2 PDF\n");

			// With fewer than two arguments, the program prints usage and exits with status -1.
			if (args.length < 2)
				System.out.println("expect at least two parameter file in fo and file out pdf");

			if (args.length < 2) {
				System.exit(-1);
			}

			System.out.println("Preparing...");
			File fofile = new File(args[0]);
			File pdffile = new File(args[1]);
			System.out.println("Input: XSL-FO (" + fofile + ")");
			System.out.println("Output: PDF (" + pdffile + ")");
			System.out.println();

			System.out.println("Transforming...");
			DravaVia app = new DravaVia();
			app.convertFO(fofile, pdffile);

			System.out.println("Success!");
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Any failure is reported with its stack trace and exits with status -1.
			System.exit(-1);
		}
	}
}
