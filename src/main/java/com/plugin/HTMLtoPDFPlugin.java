/*
 * Converts a source file to PDF by running wkhtmltopdf as an external process. execute checks
 * SOURCE_HTML and DESTINATION_PDF_FILE, picks a charset from ENCODING or the session, and reads
 * the source. If the source lacks both an opening and a closing html tag, it is escaped into a PRE
 * block and written to a UTF-8 temporary HTML file. The executable comes from getPath on Windows
 * and from the search path elsewhere, and its output lines and exit code become status and error
 * messages. Failures are reported through messages, never thrown, and the returned map is empty in
 * every case.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugin that converts an HTML or plain-text file to PDF using wkhtmltopdf.
 */
public class HTMLtoPDFPlugin extends PluginBase {
/**
 * Relative location of the bundled executable, appended by getPath to the resolved root directory.
 */
private static final String UTILS_WKHTMLTOPDF_EXE = "utils/wkhtmltopdf.exe";

	private static final long serialVersionUID = 1L;

	public String getPluginDescription() {
		return LocalizedText.encodeKey("HTML_TO_PDF");
	}
	
	public HashMap execute(HashMap args) throws BridgeGateException {

		HashMap returnMap = new HashMap();

		getDefaultShell(args);
		String urlStr = (String) args.get("SOURCE_HTML");
		appendStatusMessage("HTMLtoPDFPlugin SOURCE_HTML: " + urlStr);
		// Blank or whitespace-only values stop the run before any file is touched, returning an
		// empty map with the error recorded.
		if (urlStr == null || urlStr.trim().length()==0) {			
			appendErrorMessage("SOURCE_HTML is a required param.");
			return new HashMap();
		}		
		String dest = (String) args.get("DESTINATION_PDF_FILE");
		appendStatusMessage("HTMLtoPDFPlugin DESTINATION_PDF_FILE: " + dest);
		if (dest == null || dest.trim().length()==0) {
			appendErrorMessage("DESTINATION_PDF_FILE is a required param.");
			return new HashMap();
		}		

		// Starts from the controller default so cs keeps a usable charset if the lookup below
		// throws.
		Charset cs = BridgeGateController.getCharsetFromEncoding(BridgeGateController.getDefaultEncoding());
		String encoding = (String) args.get("ENCODING");
		if (encoding == null || encoding.length()==0) {
			encoding = this.getWfSession().getEncoding();
		}else {
			// A supplied value is passed through getGUIKey, and the key DEFAULT_ENCODING is
			// replaced by the controller default encoding.
			encoding = LocalizedText.getGUIKey(encoding);			
			if ("DEFAULT_ENCODING".equals(encoding)) {
				encoding = BridgeGateController.getDefaultEncoding();
			}
		}
		try {
			cs = BridgeGateController.getCharsetFromEncoding(encoding);
			// An unrecognised encoding is reported and then replaced by the default charset, so
			// reading still proceeds.
			if (cs == null) {					
			 appendErrorMessage("HTMLtoPDFPlugin:"+LocalizedText.encodeKey("INVALID_ENCODING")+" "+encoding);
				cs = BridgeGateController.getCharsetFromEncoding(BridgeGateController.getDefaultEncoding());
			}										
		} catch(Exception e) {
			appendErrorMessage("Error creating PDF" + e.getMessage());
		}

		try {
			String fileToConvert = urlStr;
			// SOURCE_HTML is read as a local file path, and readString throws if the bytes cannot
			// be decoded with cs.
			String htmlString = Files.readString(Paths.get(fileToConvert), cs);
			// Only all-lowercase or all-uppercase tags match, so a file using "<Html>" and
			// "</Html>" is treated as text and wrapped.
			if (htmlString != null && (htmlString.indexOf("<html") > -1
					|| htmlString.indexOf("<HTML") > -1)
					&& (htmlString.indexOf("</html") > -1
							|| htmlString.indexOf("</HTML") > -1)) {
				appendStatusMessage("SOURCE_HTML has valid HTML header.");

			} else {
				// Not Html, See if text and make html
				appendStatusMessage("SOURCE_HTML is Text. Converting to HTML");
				StringBuilder sb = new StringBuilder();
				sb.append("<!DOCTYPE html>\r\n<html> <head><meta charset=\"UTF-8\"></head> <PRE style=\"font-size:14px;\">");
				// The ampersand is escaped first so the entities made by the later replacements
				// are not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
				sb.append(htmlString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				sb.append("</PRE> </html> ");
				fileToConvert = FileUtil.getTempFileName("HTML_TO_PDF", "html_to_pdf", ".html");
				// Written as UTF-8 to match the meta charset in the generated header, whatever
				// charset the source was read with.
				try (PrintStream out = new PrintStream(new FileOutputStream(fileToConvert), false, StandardCharsets.UTF_8)) {
					out.print(sb);
				}
			}
			
			String path = null;
			if (isWindows()) {
				path = getPath();
			} else {
				path = "wkhtmltopdf";
			}
			// Each argument is passed as a separate element with no shell parsing, so paths
			// containing spaces stay intact.
			ProcessBuilder pb = new ProcessBuilder(
					path,
					fileToConvert, dest);
			// Merges stderr into stdout so one loop drains all output, and the process cannot
			// block on a full, unread pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			try (BufferedReader inStreamReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {
				String line = inStreamReader.readLine();
				while (line != null) {
					// Lines beginning with "[" are dropped, lines starting with Error or "Exit
					// with code 1" become errors, and all others become status messages.
					if (!line.startsWith("[")) {
						if (line.startsWith("Error") || line.startsWith("Exit with code 1")) {
							// Error lines from wkhtmltopdf are reported as errors
							appendErrorMessage(line);
						} else {
							appendStatusMessage(line);
						}
					}
					line = inStreamReader.readLine();
				}
			}
			try (BufferedReader errStreamReader = new BufferedReader(
					new InputStreamReader(process.getErrorStream()))) {
				String line = errStreamReader.readLine();
				while (line != null) {
					appendErrorMessage(line);
					line = errStreamReader.readLine();
				}
			}
			// Waits only after the output is drained, and a non-zero exit is reported as an error
			// message.
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				appendErrorMessage("Error creating PDF. wkhtmltopdf exit code " + exitCode);
			}
		} catch (Exception e) {
			// Raised by readString when the source path does not exist.
			if (e instanceof NoSuchFileException) {
				appendErrorMessage("Error creating PDF. File or URL not found: " + e.getMessage());
			} else {
				appendErrorMessage("Error creating PDF " + e.getMessage());
			}
		}

		return returnMap;
	}

	/**
	 * Builds the absolute executable path from the canonical root directory, falling back to the
	 * working directory, then removes a trailing "/bin" or "/client" and appends the utils path.
	 * For example "C:/bg/bin" becomes "C:/bg/utils/wkhtmltopdf.exe". If both lookups fail it
	 * returns null, and pb.start in execute then throws, which is reported as an error.
	 */
	public String getPath() {
		String path = null;
		try {
			String rootDir = null;
			try {
				// Get the absolute path to the BridgeGate root directory
				rootDir = BridgeGateController.getInstance().getBridgeGateRootDir();
				path = new File(rootDir).getCanonicalPath();
				path = FileUtil.makePathConsistant(path);
			} catch (Exception ex) {
				appendErrorMessage("Error getting path to root directory:" + ex.getMessage());
			}
			if (path == null || path.isEmpty()) {
				try {
					path = new File(".").getCanonicalPath();
					path = FileUtil.makePathConsistant(path);
				} catch (Exception ex) {
					appendErrorMessage("Error getting path to root directory:" + ex.getMessage());
				}
			}
			Log.debug(HTMLtoPDFPlugin.class," rootDir=" + rootDir);
			Log.debug(HTMLtoPDFPlugin.class," path=" + path);
			if (path != null && !path.isEmpty()) {
				if (path.endsWith("/bin")) {
					// 4 and 7 are the lengths of "/bin" and "/client".
					path = path.substring(0, path.length() - 4);
				} else if (path.endsWith("/client")) {
					path = path.substring(0, path.length() - 7);
				}
				if (!path.endsWith("/"))
					path = path + "/";
				path = path + UTILS_WKHTMLTOPDF_EXE;
			}
			appendStatusMessage("Path to wkhtmltopdf: " + path);
			Log.debug(HTMLtoPDFPlugin.class," path =" + path);

		} catch (Exception ex) {
			appendErrorMessage("Error getting path to root directory:" + ex.getMessage());
		}
		return path;
	}

	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();

		return outboundMapNames;
	}

	/**
	 * Names of the arguments execute reads from its map.
	 */
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();

		inboundArgumentNames.add("SOURCE_HTML");
		inboundArgumentNames.add("ENCODING");
		inboundArgumentNames.add("DESTINATION_PDF_FILE");
		

		return inboundArgumentNames;
	}
	
	/**
	 * Runs execute with sample paths and the default encoding, then prints the collected error
	 * messages.
	 */
	public static void main(String[] args) {

		HTMLtoPDFPlugin h = new HTMLtoPDFPlugin();
		HashMap hm = new HashMap();
		WFSession wfSession = new WFSession();
		h.setWfSession(wfSession);
		hm.put("ENCODING", BridgeGateController.getDefaultEncoding());
		hm.put("SOURCE_HTML", "/bridgegate/accounts/regtest/plugin/testdata/test.htm");
		hm.put("DESTINATION_PDF_FILE", "/bridgegate/html_to_pdf_temp/test.pdf");
		h.execute(hm);
		System.out.println(h.getErrorMessages());
	}

	/**
	 * If OS is Windows
	 * 
	 * @return true/false
	 */
	private boolean isWindows() {
		// Defaults to true, so the Windows executable path is used when os.name cannot be read,
		// for example when it is null.
		boolean isWindows = true;
		try {
			isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
		} catch (Throwable th) {
			Log.debug(HTMLtoPDFPlugin.class, " isWindows() Exception getting system property ", th);
		}

		return isWindows;
	}

	/**
	 * Returns the value of property SHELL if available. If not available it
	 * returns wkhtmltopdf.exe on Windows and /bin/sh otherwise.
	 */
	private String getDefaultShell(Map<String, String> args) {
		// An explicit SHELL argument wins; without it the value depends only on the operating
		// system.
		String defaultShell = args.get("SHELL");
		if (defaultShell == null) {
			if (isWindows()) {
				defaultShell = "wkhtmltopdf.exe";
			} else {
				defaultShell = "/bin/sh";
			}
		}
		return defaultShell;
	}
}
