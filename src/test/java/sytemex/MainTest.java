/*
 * Runs the program end to end, either inside this JVM with its output captured or, where it calls
 * System.exit, in a child JVM. Each test names the attached boards through the stub.usb.devices
 * property. It then reads back the files written into the temporary flash folder, whose names give
 * the board's position in that list and the target address.
 */
package sytemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the jobs as the program does, on the stand-in boards of stubs/, and checks what lands in
 * their flash folder.
 */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private File flash;
	private File app;
	private byte[] image = ImageTest.newImage(30000);

	/**
	 * Routes stdout and stderr into one buffer for the action and restores the originals in
	 * finally, so a failing action does not leave the streams redirected.
	 */
	private static String output(ThrowingRunnable action) throws Throwable {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(System.out);
		try {
			action.run();
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return out.toString();
	}

	private static String run(String... args) throws Throwable {
		return output(() -> Main.main(args));
	}

	/**
	 * Runs the program in a JVM of its own, for the paths that end it with System.exit.
	 */
	private static String start(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "sytemex.Main"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read drain the child before waitFor, and the output
		// doubles as the failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, exitCode, process.waitFor());
		return out;
	}

	private static void boards(String devices) {
		System.setProperty("stub.usb.devices", devices);
	}

	private byte[] flashed(String name) throws Exception {
		return Files.readAllBytes(new File(flash, name).toPath());
	}

	@Before
	public void setUp() throws Exception {
		// The flash folder is not created here, so flash.exists() being false proves nothing was
		// written.
		flash = new File(tmp.getRoot(), "flash");
		System.setProperty("stub.usb.flash", flash.getPath());
		app = tmp.newFile("app.bin");
		Files.write(app.toPath(), image);
	}

	@Test
	public void printsUsageAndEndsOnBadCommandLines() throws Exception {
		assertTrue(start(0, "-help").contains("usage: codeloader"));
		String out = start(1, "-bogus");
		assertTrue(out, out.contains("Unrecognized option: -bogus") && out.contains("usage: codeloader"));

		// The settings printed for -write - are saved without the first output line, then combined
		// with a second -execram image, which must end with exit code 1.
		out = start(0, "-file", "b.bin:cfg", "-execram", "-write", "-", "-dryrun");
		assertTrue(out, out.contains("ExecuteRam = true"));
		File settings = tmp.newFile("ram.cfg");
		Files.write(settings.toPath(), out.substring(out.indexOf('\n') + 1).getBytes());
		out = start(1, settings.getPath(), "-file", "c.bin", "-execram");
		assertTrue(out, out.contains("Cannot use more than one image for RAM execution"));
	}

	@Test
	public void listsAttachedBoards() throws Throwable {
		// A bcdDevice of 0210 shows as bootloader 2.10 and 0104 as 1.4, and a board without a
		// serial prints an empty SerNo.
		boards("042b/1337/0210/ABC:12,042b/1337/0104");
		String out = run("-listImotes");
		assertTrue(out, out.contains("SerNo: ABC Node ID: 12 Bootloader: 2.10"));
		assertTrue(out, out.contains("SerNo:  Bootloader: 1.4"));
	}

	@Test
	public void uploadsToFlashCompressedFromBootloader20Only() throws Throwable {
		boards("042b/1337/0210/ABC:12");
		// Bootloader 2.10 gets the upload compressed (the 100% ratio line) and 1.04 gets it plain
		// (0%), yet the flash holds the exact image either way.
		String out = run("-file", app.getPath());
		assertArrayEquals(image, flashed("1-00400000.bin"));
		assertTrue(out, out.contains("100% block compression ratio"));

		boards("042b/1337/0104");
		out = run("-file", app.getPath() + ":0x00500000");
		assertArrayEquals(image, flashed("1-00500000.bin"));
		assertTrue(out, out.contains("\t0% block compression ratio"));

		run("-file", app.getPath() + ":0x00600000", "-file", app.getPath() + ":0x00700000");
		assertArrayEquals(image, flashed("1-00600000.bin"));
		assertArrayEquals(image, flashed("1-00700000.bin"));
	}

	@Test
	public void choosesBoardBySerialAndNodeId() throws Throwable {
		boards("042b/1337/0210/ABC:12,042b/1337/0210/ABC:7");
		// Both boards share serial ABC, so only node id 7 picks the second board, and the first
		// board gets no file.
		run("-file", app.getPath(), "-snr", "ABC", "-nid", "7");
		assertArrayEquals(image, flashed("2-00400000.bin"));
		assertFalse(new File(flash, "1-00400000.bin").exists());
	}

	@Test
	public void invalidatesDefaultImageByBootloaderVersion() throws Throwable {
		boards("042b/1337/0210,042b/1337/0101/OLD");
		// With no filter the first board is invalidated and left with an empty file at 0x00400000,
		// while bootloader 1.01 receives 64 zero bytes.
		run("-invalidate");
		assertEquals(0, flashed("1-00400000.bin").length);
		run("-invalidate", "-snr", "OLD");
		assertArrayEquals(new byte[64], flashed("2-00400000.bin"));
	}

	@Test
	public void runsImageFromRamFromBootloader15On() throws Throwable {
		boards("042b/1337/0104");
		String out = run("-file", app.getPath(), "-execram");
		// Bootloader 1.04 is refused for RAM execution before anything is written, while 1.05
		// takes the image at address 0xffffffff.
		assertTrue(out, out.contains("bootloader is too old"));
		assertFalse(flash.exists());

		boards("042b/1337/0105");
		out = run("-file", app.getPath(), "-execram");
		assertArrayEquals(image, flashed("1-ffffffff.bin"));
		assertTrue(out, out.contains("Executing Image from Memory"));
	}

	@Test
	public void refusesNonBootableImageUnlessForced() throws Throwable {
		boards("042b/1337/0210");
		File junk = tmp.newFile("junk.bin");
		// Five thousand zero bytes are not bootable, so the upload goes through only with
		// -forceUpload.
		Files.write(junk.toPath(), new byte[5000]);
		String out = run("-file", junk.getPath());
		assertTrue(out, out.contains("Won't upload that file"));
		assertFalse(flash.exists());

		run("-file", junk.getPath(), "-forceUpload");
		assertArrayEquals(new byte[5000], flashed("1-00400000.bin"));
	}

	@Test
	public void skipsMissingFilesAndTargetsOutsideFlash() throws Throwable {
		boards("042b/1337/0210");
		// 0x3ffff fails the address check, 0x1fffff0 is out of bounds for a 30000-byte image, and
		// a missing file is skipped.
		assertTrue(run("-file", app.getPath() + ":0x3ffff").contains("does not match the address constraints"));
		assertTrue(run("-file", app.getPath() + ":0x1fffff0").contains("out of bounds"));
		assertTrue(run("-file", new File(tmp.getRoot(), "none.bin").getPath()).contains("does not exist"));
		assertFalse(flash.exists());
	}

	@Test
	public void servesBoardsToClientsOverRmi() throws Throwable {
		// The exported service advertises localhost, and the first connect fails because nothing
		// listens yet.
		System.setProperty("java.rmi.server.hostname", "localhost");
		boards("042b/1337/0210/ABC:12,042b/1337/0104/DEF");
		assertTrue(run("-connect", "localhost", "-listImotes").contains("Could not connect"));

		assertTrue(run("-listen").contains("Created Registry and Service"));
		// -listen returns while the service keeps answering in this JVM, and collecting before the
		// connect means the client succeeds only if the served objects stay reachable.
		System.gc();
		String out = run("-connect", "localhost", "-listImotes");
		assertTrue(out, out.contains("SerNo: ABC Node ID: 12 Bootloader: 2.10"));
		assertTrue(out, out.contains("SerNo: DEF Bootloader: 1.4"));

		// DEF is the second listed board, so the remote upload lands in 2-00400000.bin.
		run("-connect", "localhost", "-file", app.getPath(), "-snr", "DEF");
		assertArrayEquals(image, flashed("2-00400000.bin"));
	}

	@Test
	public void dumpsSettings() throws Throwable {
		Configuration config = new Configuration();
		config.parseCommandLine(new String[] { "-file", "b.bin:cfg", "-execram", "-connect", "host" });
		// dump prints the target as eight hex digits and names a -connect run as a client.
		String out = output(config::dump);
		assertTrue(out, out.contains("File: b.bin Target: 0x00040000 Execute in RAM: yes"));
		assertTrue(out, out.contains("Role: Client, connecting to host"));
	}
}
