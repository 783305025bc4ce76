/*
 * Collects the settings for an upload run: vendor and product IDs, an optional serial number and
 * node ID, a list of file upload requests, and flags for reboot, invalidation, forced upload,
 * compression and client or server role. parseCommandLine reads the positional config files first
 * and applies options afterwards, so options override scalar values from files while upload
 * requests from both accumulate. The text format is handled by reflection. writeClass turns each
 * printX method into an "X = value" line, and readClass maps each such line back to setX(String),
 * or to readX(BufferedReader) for nested brace blocks such as Requests. Numeric values take "0x"
 * for hex and a leading "0" for octal.
 */
package sytemex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * One mutable instance is filled by parseCommandLine or readFile and then queried through its
 * getters and has* methods.
 */
public class Configuration {
	public static final int DEFAULT_VENDOR_ID = 0x42b;
	public static final int DEFAULT_PRODUCT_ID = 0x1337;

	/**
	 * One file to upload, with its target address and RAM flag. It is saved as a nested block
	 * through the same print/set reflection as the outer class, so its method names define the
	 * keys FileName, TargetAddress and ExecuteRam.
	 */
	public static class UploadRequest {
		public static final long DEFAULT_TARGET_ADDRESS = 0x00400000;
		public static final long DEFAULT_CFG_ADDRESS = 0x00040000;
		/**
		 * Also the largest address setTargetAddress accepts, so any value that fits in 32 unsigned
		 * bits passes its range check.
		 */
		public static final long RAM_TARGET_ADDRESS = 0xffffffffL;

		private String fileName;
		private long targetAddress = DEFAULT_TARGET_ADDRESS;
		private boolean executeRam = false;

		/**
		 * "cfg" in any case selects DEFAULT_CFG_ADDRESS; anything else is decimal, 0x-hex or
		 * 0-octal, e.g. "0x100" gives 256 and "010" gives 8. A value above 0xffffffff throws
		 * NumberFormatException and the previous address stays.
		 */
		public void setTargetAddress(String target) {
			long addr;

			if (target.equalsIgnoreCase("cfg")) {
				addr = DEFAULT_CFG_ADDRESS;
			} else {
				addr = Long.parseLong(cutRadix(target), getRadix(target));

				if (addr > RAM_TARGET_ADDRESS) {
					throw new NumberFormatException();
				}
			}

			this.targetAddress = addr;
		}

		public long getTargetAddress() {
			return targetAddress;
		}

		/**
		 * Takes (int, PrintStream) because writeClass invokes every printX with those arguments.
		 * The eight-digit hex form, e.g. 0x00400000, reads back through setTargetAddress as hex.
		 */
		void printTargetAddress(int level, PrintStream writer) {
			writer.printf("0x%08x", targetAddress);
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		void printFileName(int level, PrintStream writer) {
			writer.print(fileName);
		}

		public boolean getExecuteRam() {
			return executeRam;
		}

		/**
		 * True when the image runs from RAM or goes to DEFAULT_TARGET_ADDRESS; a request aimed at
		 * the cfg address or any other address is not executable.
		 */
		public boolean isExecutable() {
			return executeRam || targetAddress == DEFAULT_TARGET_ADDRESS;
		}

		/**
		 * Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" give false;
		 * readClass also calls this by reflection.
		 */
		public void setExecuteRam(String execMem) {
			executeRam = Boolean.parseBoolean(execMem);
		}

		void printExecuteRam(int level, PrintStream writer) {
			writer.print(new Boolean(executeRam).toString());
		}
	};

	private int vendorId = DEFAULT_VENDOR_ID;
	private int productId = DEFAULT_PRODUCT_ID;
	/**
	 * False means any serial number matches; setSerialNumber clears it on "*", and the field is
	 * saved back as "*".
	 */
	private boolean serialNumberValid = false;
	private String serialNumber;
	/**
	 * Same "*" meaning any, as for the serial number flag.
	 */
	private boolean nodeIdValid = false;
	private long nodeId;
	private boolean reboot = true;
	/**
	 * Kept in insertion order, so requests read from config files come before those added by -file
	 * options.
	 */
	private LinkedList<UploadRequest> requests;
	private boolean invalidate = false;
	private boolean listen = false;
	/**
	 * An empty string means no client connection (see hasConnect); connectDisplay records that the
	 * value came from DISPLAY, so the saved form is "*".
	 */
	private String connect = "";
	private boolean connectDisplay = false;
	private boolean forceUpload = false;
	/**
	 * Set by checkRamExecution after all requests are collected; null when no request runs from
	 * RAM.
	 */
	private UploadRequest executeInMemory = null;
	private boolean compress = true;
	private boolean listImotes = false;

	public Configuration() {
		requests = new LinkedList<UploadRequest>();
	}

	/**
	 * Parses decimal, 0x-hex or 0-octal text and rejects values above 0xffff, so "0x10000" throws
	 * and keeps the previous ID. The hex output of printVendorId reloads to the same value.
	 */
	public void setVendorId(String vid) {
		int id = Integer.parseInt(cutRadix(vid), getRadix(vid));

		if (id > 0xffff) {
			throw new NumberFormatException("VendorID > 0xffff");
		}

		vendorId = id;
	}

	public int getVendorId() {
		return vendorId;
	}

	void printVendorId(int level, PrintStream writer) {
		writer.printf("0x%04x", vendorId);
	}

	/**
	 * Same parsing and 0xffff limit as setVendorId.
	 */
	public void setProductId(String pid) {
		int id = Integer.parseInt(cutRadix(pid), getRadix(pid));

		if (id > 0xffff) {
			throw new NumberFormatException("ProductID > 0xffff");
		}

		productId = id;
	}

	public int getProductId() {
		return productId;
	}

	void printProductId(int level, PrintStream writer) {
		writer.printf("0x%04x", productId);
	}

	/**
	 * "*" only clears the flag and keeps the previous string, so getSerialNumber can still return
	 * an old value; hasSerialNumber tells whether it applies.
	 */
	public void setSerialNumber(String sn) {
		if (sn.equals("*")) {
			serialNumberValid = false;
		} else {
			serialNumberValid = true;
			serialNumber = sn;
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	void printSerialNumber(int level, PrintStream writer) {
		if (serialNumberValid) {
			writer.print(serialNumber);
		} else {
			writer.print("*");
		}
	}

	public boolean hasSerialNumber() {
		return serialNumberValid;
	}

	/**
	 * Unlike the IDs, the node ID is parsed as plain decimal, so "0x10" throws
	 * NumberFormatException.
	 */
	public void setNodeId(String nid) {
		if (nid.equals("*")) {
			nodeIdValid = false;
		} else {
			nodeIdValid = true;
			nodeId = Long.parseLong(nid);
		}
	}

	public long getNodeId() {
		return nodeId;
	}

	void printNodeId(int level, PrintStream writer) {
		if (nodeIdValid) {
			writer.print(nodeId);
		} else {
			writer.print("*");
		}
	}

	public boolean hasNodeId() {
		return nodeIdValid;
	}

	public boolean getReboot() {
		return reboot;
	}

	public void setReboot(String reboot) {
		this.reboot = Boolean.parseBoolean(reboot);
	}

	void printReboot(int level, PrintStream writer) {
		writer.print(new Boolean(reboot).toString());
	}

	public void addUploadRequest(UploadRequest req) {
		requests.add(req);
	}

	public List<UploadRequest> getRequests() {
		return requests;
	}

	/**
	 * Writes a multi-line brace block instead of a single value, so the saved key line reads
	 * "Requests = {".
	 */
	void printRequests(int level, PrintStream writer) throws Exception {
		writeClassList(requests, level, writer);
	}

	/**
	 * readClass reaches this because there is no setRequests(String). The "Requests = {" line
	 * hands over the reader, and this consumes lines up to the block's closing "}", appending to
	 * any requests already present.
	 */
	void readRequests(BufferedReader reader) throws Exception {
		requests.addAll(readClassList(UploadRequest.class, reader));
	}

	public boolean getInvalidate() {
		return invalidate;
	}

	public void setInvalidate(String invalidate) {
		this.invalidate = Boolean.parseBoolean(invalidate);
	}

	void printInvalidate(int level, PrintStream writer) {
		writer.print(new Boolean(invalidate).toString());
	}

	public boolean getForceUpload() {
		return forceUpload;
	}

	public void setForceUpload(String force) {
		forceUpload = Boolean.parseBoolean(force);
	}

	void printForceUpload(int level, PrintStream writer) {
		writer.print(new Boolean(forceUpload).toString());
	}

	public boolean getCompress() {
		return compress;
	}

	public void setCompress(String compress) {
		this.compress = Boolean.parseBoolean(compress);
	}

	void printCompress(int level, PrintStream writer) {
		writer.print(new Boolean(compress).toString());
	}

	public boolean getListen() {
		return listen;
	}

	public boolean getListImotes() {
		return listImotes;
	}

	/**
	 * A value other than "*" is stored as given, and an empty string turns the client role off.
	 */
	public void setConnect(String connect) {
		if (connect.equals("*")) {
			connectDisplay = true;
			// Keeps the host part of DISPLAY: "host:0.0" becomes "host", and ":0" or an unset
			// DISPLAY becomes "", which hasConnect treats as no connection. The "*" form is what
			// gets saved, so a reloaded file reads DISPLAY again.
			connect = System.getenv().getOrDefault("DISPLAY", "").replaceAll(":.*", "");
		} else {
			connectDisplay = false;
		}

		this.connect = connect;
	}

	public String getConnect() {
		return connect;
	}

	/**
	 * Writes "*" rather than the resolved host whenever the value came from DISPLAY.
	 */
	void printConnect(int level, PrintStream writer) {
		if (connectDisplay)
			writer.print("*");
		else
			writer.print(connect);
	}

	public boolean hasConnect() {
		return !connect.equals("");
	}

	/**
	 * Emits "{", then each element as a "{ ... }" block one tab in, with its fields two tabs in,
	 * and finally a closing "}" at the caller's level. No newline follows that brace because
	 * writeClass adds one after each value.
	 */
	private static <tp> void writeClassList(Collection<tp> list, int level,
			PrintStream writer) throws Exception {
		writer.println("{");

		for (tp elem : list) {
			String tabs = buildTabs(level + 1);

			writer.println(tabs + "{");
			writeClass(elem, level + 2, writer);
			writer.println(tabs + "}");
		}

		writer.print(buildTabs(level) + "}");
	}

	/**
	 * Reads element blocks until a line that is only "}" after leading whitespace. Each "{" line
	 * starts a new instance that readClass fills up to that element's own "}". Any other line, or
	 * end of input before the closing brace, throws Error.
	 */
	private static <tp> LinkedList<tp> readClassList(Class<tp> elemClass,
			BufferedReader reader) throws Exception {
		LinkedList<tp> list = new LinkedList<tp>();

		String line;
		while ((line = reader.readLine()) != null) {
			line = line.replaceFirst("^\\s+", "");

			if (line.matches("}\\s*$")) {
				return list;
			}

			if (!line.matches("\\{\\s*$")) {
				throw new Error();
			}

			// newInstance needs an accessible no-argument constructor, which the public static
			// nested UploadRequest has implicitly.
			tp request = elemClass.newInstance();
			readClass(request, reader);
			list.add(request);
		}

		throw new Error();
	}

	/**
	 * Every declared method whose name starts with "print" is treated as a field writer and called
	 * with (level, writer), so any new method so named must take exactly those parameters. The
	 * rest of the name becomes the key, e.g. "VendorId = 0x1234". getDeclaredMethods has no fixed
	 * order, so field order in the output is not fixed either.
	 */
	private static <tp> void writeClass(tp instance, int level,
			PrintStream writer) throws Exception {
		for (Method m : instance.getClass().getDeclaredMethods()) {
			String name = m.getName();
			if (name.startsWith("print")) {
				String key = name.substring(5);

				writer.print(buildTabs(level) + key + " = ");
				m.invoke(instance, level, writer);
				writer.print("\n");
			}
		}
	}

	/**
	 * Handles "Key = value" lines until a lone "}" or end of input and skips lines without "=".
	 * The key is trimmed at its end and the value at its start, then setKey(String) is tried, else
	 * readKey(BufferedReader). An unknown key throws NoSuchMethodException, and a setter's own
	 * exception arrives wrapped in InvocationTargetException.
	 */
	private static <tp> void readClass(tp instance, BufferedReader reader)
			throws Exception {
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.replaceFirst("^\\s+", "");

			if (line.matches("}\\s*$")) {
				return;
			}

			int pos = line.indexOf("=");
			if (pos == -1) {
				continue;
			}

			String key = line.substring(0, pos).replaceAll("\\s+$", "");
			String value = line.substring(pos + 1).replaceFirst("^\\s+", "");

			try {
				Method m = instance.getClass().getDeclaredMethod("set" + key,
						String.class);
				m.invoke(instance, value);
			} catch (java.lang.NoSuchMethodException e) {
				Method m = instance.getClass().getDeclaredMethod("read" + key,
						BufferedReader.class);
				m.invoke(instance, reader);
			}
		}
	}

	/**
	 * A human-readable summary on stdout, separate from the file format. The serial gets a 0x
	 * prefix, and listen takes precedence over connect when the role is chosen.
	 */
	public void dump() {
		System.out
				.println("VendorId: " + String.format("0x%04x", vendorId));
		System.out.println("ProductId: " + String.format("0x%04x", productId));
		System.out.println("Serial Number: "
				+ (serialNumberValid ? String.format("0x%s", serialNumber)
						: "<any>"));
		System.out.println("Uploads Requests:");

		for (UploadRequest request : requests) {
			System.out.println("\tFile: "
					+ request.getFileName()
					+ " Target: "
					+ String.format("0x%08x", request.getTargetAddress())
					+ " Execute in RAM: " + (request.getExecuteRam() ? "yes" : "no"));
		}

		System.out.println("Invalidate default image Location: "
				+ new Boolean(invalidate).toString());

		System.out.println("Force Uploads: "
				+ new Boolean(forceUpload).toString());

		System.out.println("Compress Uploads: "
				+ new Boolean(compress).toString());

		System.out.println("Role: "
				+ (listen ? "Server" : (hasConnect()) ? "Client, connecting to "
						+ connect
						: "Standalone"));
	}

	/**
	 * Returns t tab characters, with 0 giving an empty string.
	 */
	private static String buildTabs(int t) {
		StringBuilder ret = new StringBuilder(t);
		for (int i = 0; i < t; ++i) {
			ret.append('\t');
		}

		return ret.toString();
	}

	/**
	 * Strips the prefix that getRadix detected, so "0x1f" becomes "1f" and "017" becomes "17",
	 * ready for parseInt or parseLong with that radix.
	 */
	private static String cutRadix(String str) {
		int radix = getRadix(str);

		if (radix == 16) {
			return str.substring(2);
		} else if (radix == 8) {
			return str.substring(1);
		} else {
			return str;
		}
	}

	/**
	 * Only a lowercase "0x" selects hex, so "0X10" takes the octal branch and then fails to parse.
	 * A lone "0" is decimal because the octal case needs at least two characters.
	 */
	private static int getRadix(String str) {
		if (str.length() >= 2 && str.substring(0, 2).equals("0x")) {
			return 16;
		} else if (str.length() > 1 && str.substring(0, 1).equals("0")) {
			return 8;
		} else {
			return 10;
		}
	}

	/**
	 * OptionBuilder keeps its settings in static state until create, so each
	 * withArgName/hasArg/withDescription group must end in its own create call. After parsing,
	 * -help exits and -listen returns early. Config files are read next, then options override
	 * them, and the RAM check and -write/-dryrun come last so they see the merged result.
	 */
	public void parseCommandLine(String[] args) throws Exception {
		// vendor id
		OptionBuilder.withArgName("vendor-id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Vendor ID of the Sytemex. Defaults to "
				+ String.format("0x%04x", DEFAULT_VENDOR_ID));
		Option vidOption = OptionBuilder.create("vid");

		// product id
		OptionBuilder.withArgName("product-id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Product ID of the Sytemex. Defaults to "
				+ String.format("0x%04x", DEFAULT_PRODUCT_ID));
		Option pidOption = OptionBuilder.create("pid");

		// serial number
		OptionBuilder.withArgName("serialnumber");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Serial Number of the Sytemex. Type '*' for any.");
		Option snrOption = OptionBuilder.create("snr");

		// node ID
		OptionBuilder.withArgName("nodeid");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Node ID of the Sytemex. Type '*' for any.");
		Option nidOption = OptionBuilder.create("nid");

		// file option
		OptionBuilder.withArgName("file:target");
		// hasOptionalArgs(2) replaces the earlier hasArgs(1), so -file takes one or two values,
		// split on ':'.
		OptionBuilder.hasArgs(1);
		OptionBuilder.hasOptionalArgs(2);
		OptionBuilder
				.withDescription("Adds a file to upload with its optional target address");
		OptionBuilder.withValueSeparator(':');
		Option fileOption = OptionBuilder.create("file");

		// execram option
		OptionBuilder.withArgName("execram");
		OptionBuilder
				.withDescription("Loads the image into the ram and executes it there");
		Option execRamOption = OptionBuilder.create("execram");

		// configuration options
		OptionBuilder.withArgName("write");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("writes a new config file");
		Option writeOption = OptionBuilder.create("write");

		// dryrun option
		OptionBuilder.withArgName("dryrun");
		OptionBuilder.withDescription("Reads and Writes Config File(s) and exits then");
		Option dryrunOption = OptionBuilder.create("dryrun");

		// reboot Option
		OptionBuilder.withArgName("noreboot");
		OptionBuilder.withDescription("Does not reboot the device afterwards");
		Option rebootOption = OptionBuilder.create("noreboot");

		// invalidate Option
		OptionBuilder.withArgName("invalidate");
		OptionBuilder.withDescription("Invalidate default image Location");
		Option invalidateOption = OptionBuilder.create("invalidate");
		
		// forceUpload Option
		OptionBuilder.withArgName("forceUpload");
		OptionBuilder.withDescription("Upload image even if it does not pass the" +
				"validity check");
		Option forceUploadOption = OptionBuilder.create("forceUpload");

		// no compress Option
		OptionBuilder.withArgName("nocompress");
		OptionBuilder.withDescription("Do not compress uploads");
		Option noCompressOption = OptionBuilder.create("nocompress");

		// listen option
		OptionBuilder.withArgName("listen");
		OptionBuilder.withDescription("Run in Listening mode");
		Option listenOption = OptionBuilder.create("listen");

		// listImotes option
		OptionBuilder.withArgName("listImotes");
		OptionBuilder.withDescription("List connected Imotes");
		Option listImotesOption = OptionBuilder.create("listImotes");

		// connect option
		OptionBuilder.withArgName("connect");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Connect to a daemon specified by its network address");
		Option connectOption = OptionBuilder.create("connect");

		// connectDisplay option
		OptionBuilder.withArgName("connectdisplay");
		OptionBuilder.withDescription("Connect to a daemon specified by the DISPLAY environment variable");
		Option connectDisplayOption = OptionBuilder.create("connectdisplay");

		// help option
		Option helpOption = new Option("help", "print this help message");

		// options
		Options options = new Options();

		options.addOption(helpOption);
		options.addOption(vidOption);
		options.addOption(pidOption);
		options.addOption(snrOption);
		options.addOption(nidOption);
		options.addOption(fileOption);
		options.addOption(execRamOption);
		options.addOption(writeOption);
		options.addOption(dryrunOption);
		options.addOption(rebootOption);
		options.addOption(invalidateOption);
		options.addOption(forceUploadOption);
		options.addOption(noCompressOption);
		options.addOption(listenOption);
		options.addOption(listImotesOption);
		options.addOption(connectOption);
		options.addOption(connectDisplayOption);

		// parser
		CommandLineParser parser = new GnuParser();
		try {
			// parse the command line arguments
			CommandLine cmd;
			cmd = parser.parse(options, args);

			if (cmd.hasOption("help")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("codeloader", options, true);
				System.exit(0);
			}

			// Listen mode skips config files and every other option, so only the listen flag
			// changes.
			if (cmd.hasOption("listen")) {
				listen = true;
				return;
			}

			// Positional arguments are config files read in order, with "-" meaning stdin; later
			// files overwrite earlier scalar values while their request lists accumulate.
			String[] configFiles = cmd.getArgs();
			for (String configFile : configFiles) {
				if (configFile.equals("-")) {
					this.readStdin();
				} else {
					this.readFile(configFile);
				}
			}

			if (cmd.hasOption("vid")) {
				this.setVendorId(cmd.getOptionValue("vid"));
			}

			if (cmd.hasOption("pid")) {
				this.setProductId(cmd.getOptionValue("pid"));
			}

			if (cmd.hasOption("snr")) {
				this.setSerialNumber(cmd.getOptionValue("snr"));
			}

			if (cmd.hasOption("nid")) {
				this.setNodeId(cmd.getOptionValue("nid"));
			}

			// Each -file occurrence appears in getOptions as its own Option with its own values,
			// so looping here keeps each file name paired with its address.
			for (Option given : cmd.getOptions()) {
				if (!given.getOpt().equals("file")) {
					continue;
				}
				// Each -file adds a request. The ':' value separator splits "app.bin:0x100" into
				// two values. Only a second value sets the address; otherwise the default stays.
				// -execram applies to every such request.
				String[] val = given.getValues();
				UploadRequest request = new UploadRequest();
				request.setFileName(val[0]);

				if (val.length == 2) {
					request.setTargetAddress(val[1]);
				}

				if (cmd.hasOption("execram")) {
					request.setExecuteRam("true");
				}

				this.addUploadRequest(request);
			}

			// These flags only switch a setting one way, so a value loaded from a config file
			// stays unless the flag is given.
			if (cmd.hasOption("noreboot")) {
				this.reboot = false;
			}

			if (cmd.hasOption("invalidate")) {
				this.invalidate = true;
			}
			
			if (cmd.hasOption("forceUpload")) {
				this.forceUpload = true;
			}
			
			if (cmd.hasOption("nocompress")) {
				this.compress = false;
			}

			if (cmd.hasOption("listImotes")) {
				this.listImotes = true;
			}

			if (cmd.hasOption("connect")) {
				this.setConnect(cmd.getOptionValue("connect"));
			}

			// Applied after -connect, so when both are given the DISPLAY host wins.
			if (cmd.hasOption("connectdisplay")) {
				this.setConnect("*");
			}

			// Runs only after requests from both files and options are in place, and records the
			// single RAM request for getRamExecutionRequest.
			if (!checkRamExecution()) {
				System.err
						.println("Cannot use more than one image for RAM execution");
				System.exit(1);
			}

			// Saving after every override means -write stores the merged configuration, and "-"
			// prints it to stdout; -dryrun then exits before anything else runs.
			if (cmd.hasOption("write")) {
				String val = cmd.getOptionValue("write");

				if (val.equals("-")) {
					this.writeStdout();
				} else {
					this.writeFile(val);
				}
			}

			if (cmd.hasOption("dryrun")) {
				System.exit(0);
			}
		} catch (ParseException p) {
			// Only option syntax errors are handled here; a NumberFormatException from a bad ID or
			// address, and errors while reading config files, propagate to the caller.
			System.err.println("Parsing options failed: " + p.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("codeloader", options, true);
			System.exit(1);
		}
	}

	/**
	 * Keeps the first request flagged for RAM execution and returns false as soon as a second
	 * flagged request appears.
	 */
	private boolean checkRamExecution() {
		for (UploadRequest req : requests) {
			if (req.getExecuteRam()) {
				if (executeInMemory != null) {
					return false;
				}

				executeInMemory = req;
			}
		}

		return true;
	}

	public boolean hasRamExecutionRequest() {
		return executeInMemory != null;
	}

	public UploadRequest getRamExecutionRequest() {
		return executeInMemory;
	}

	/**
	 * Merges into the current values rather than replacing them, and closes the stream even when
	 * parsing throws.
	 */
	public void readFile(String fileName) throws Exception {
		FileInputStream reader = new FileInputStream(fileName);
		try {
			readClass(this, new BufferedReader(new InputStreamReader(reader)));
		} finally {
			reader.close();
		}
	}

	/**
	 * System.in is left open; reading ends at end of input or at a top-level "}".
	 */
	public void readStdin() throws Exception {
		readClass(this, new BufferedReader(new InputStreamReader(System.in)));
	}

	/**
	 * Writes at level 0. Only fields with a printX method are saved, so the listen and listImotes
	 * flags are not stored.
	 */
	public void writeFile(String fileName) throws Exception {
		PrintStream outFile = new PrintStream(fileName);
		try {
			writeClass(this, 0, outFile);
		} finally {
			outFile.close();
		}
	}

	public void writeStdout() throws Exception {
		writeClass(this, 0, System.out);
	}
}
