/*
 * Checks how Configuration turns command-line arguments into upload requests, board filters and id
 * values, and that a settings file it writes parses back to the same settings. Each test builds a
 * fresh Configuration through parse, so no state carries over between cases.
 */
package sytemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Configuration parse(String... args) throws Exception {
		Configuration config = new Configuration();
		config.parseCommandLine(args);
		return config;
	}

	@Test
	public void parsesFileTargetsAndBoardFilters() throws Exception {
		assertEquals(0x00500000L, parse("-file", "a.bin:0x00500000").getRequests().get(0).getTargetAddress());
		// The symbolic target cfg resolves to 0x00040000, and a file given with no target gets
		// 0x00400000.
		assertEquals(0x00040000L, parse("-file", "a.bin:cfg").getRequests().get(0).getTargetAddress());
		Configuration config = parse("-file", "a.bin", "-snr", "ABC", "-nid", "012", "-vid", "017");
		assertEquals("a.bin", config.getRequests().get(0).getFileName());
		assertEquals(0x00400000L, config.getRequests().get(0).getTargetAddress());
		assertEquals("ABC", config.getSerialNumber());
		// The node id 012 reads as decimal 12, while the vendor id 017 reads as octal and gives
		// 15.
		assertEquals(12L, config.getNodeId());
		assertEquals(15, config.getVendorId());
		// A * for serial or node id counts as no filter at all.
		assertFalse(parse("-snr", "*", "-nid", "*").hasSerialNumber());
		assertFalse(parse("-nid", "*").hasNodeId());
	}

	@Test
	public void refusesIdsAbove0xffff() throws Exception {
		assertEquals(0xffff, parse("-pid", "0xffff").getProductId());
		// Ids are 16-bit: 0xffff passes, while 0x10000 and 65536 throw, as does a target that
		// needs more than 32 bits.
		assertThrows(NumberFormatException.class, () -> parse("-vid", "0x10000"));
		assertThrows(NumberFormatException.class, () -> parse("-pid", "65536"));
		assertThrows(NumberFormatException.class, () -> parse("-file", "a.bin:0x100000000"));
	}

	@Test
	public void writtenSettingsReadBack() throws Exception {
		File written = tmp.newFile(), rewritten = tmp.newFile();
		parse("-file", "b.bin:cfg", "-execram", "-snr", "ABC", "-nocompress", "-pid", "0x1234")
				.writeFile(written.getPath());

		// A bare argument is read as a settings file, here the one just written.
		Configuration config = parse(written.getPath());
		assertTrue(config.hasRamExecutionRequest());
		assertEquals("b.bin", config.getRamExecutionRequest().getFileName());
		assertEquals(0x00040000L, config.getRamExecutionRequest().getTargetAddress());
		config.writeFile(rewritten.getPath());

		List<String> before = Files.readAllLines(written.toPath()), after = Files.readAllLines(rewritten.toPath());
		// Only the set of lines is compared, because the order writeFile emits them in is not
		// asserted.
		Collections.sort(before);
		Collections.sort(after);
		assertEquals(before, after);
	}
}
