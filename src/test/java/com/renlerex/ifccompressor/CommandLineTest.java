/*
 * Runs the program end to end in a new JVM built from the current java.home and class path,
 * working inside a temporary folder. Each run feeds the given text to standard input and captures
 * everything the program prints. The tests check that output, then read the written files back
 * through ParserTest.parse or open the zip entries. model writes the shared test model with its
 * schema name replaced, so one model is run under IFC2X3 and IFC4 rules. run asserts exit status 0
 * in every case, so the error cases must end with status 0 as well.
 */
package com.renlerex.ifccompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.ifccompressor.compressor.DataEntity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as users do, in a process of its own, since it ends with System.exit. */
public class CommandLineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The child starts from the same class path as the tests, so it runs the classes under test.
	 * The arguments come after the class name.
	 */
	String run(String input, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), IfcCompressor.class.getName()));
		command.addAll(List.of(args));
		File out = folder.newFile();
		// Standard error is merged into the output file, so messages on either stream are found.
		// Because the output goes to a file, the child never waits on a full pipe while waitFor
		// waits on it. The temporary root is the working directory, so relative paths such as
		// a.ifc resolve there.
		Process process = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectErrorStream(true).redirectOutput(out).start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input ends it, so a prompt that finds no answer meets end of input
		// instead of blocking.
		process.getOutputStream().close();
		assertEquals(0, process.waitFor());
		return Files.readString(out.toPath());
	}

	File model(String name, String schema) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Every occurrence of IFC2X3 in the resource is replaced, so the IFC4 copy differs from
		// the other only in its schema text.
		Files.writeString(file.toPath(), new String(getClass().getResourceAsStream("/model.ifc").readAllBytes(),
				StandardCharsets.UTF_8).replace("IFC2X3", schema));
		return file;
	}

	static long count(List<DataEntity> entities, String name) {
		return entities.stream().filter(e -> e.getName().equals(name)).count();
	}

	@Test
	public void optimizesOneFileKeepingPlacementsApartOnlyInIfc2x3() throws Exception {
		model("a.ifc", "IFC2X3");
		model("b.ifc", "IFC4");
		String output = run("", "-in=a.ifc", "-out=a_small.ifc");
		assertTrue(output, output.contains("Saving: 12%"));
		run("", "-in=b.ifc", "-out=b_small.ifc");
		File a = new File(folder.getRoot(), "a_small.ifc");
		String text = Files.readString(a.toPath());
		assertTrue(text.contains("'Modeller (Renlerex IFC Optimizer)'") && text.contains("#1=IFCOWNERHISTORY("));
		// Run again into the now existing .ifc target, its name still asks for plain STEP text.
		run("", "-in=a.ifc", "-out=a_small.ifc", "-force");
		assertTrue(Files.readString(a.toPath()).startsWith("ISO-10303-21;"));

		// Read back, the optimized files hold no more duplicates but the placements of IFC2X3.
		List<DataEntity> entities2x3 = ParserTest.parse(new FileInputStream(a)).getDataEntities();
		List<DataEntity> entities4 = ParserTest
				.parse(new FileInputStream(new File(folder.getRoot(), "b_small.ifc"))).getDataEntities();
		// Under IFC2X3 the two equal local placements stay apart, while IFC4 merges them. That
		// gives 27 entities against 26, with 2 placements against 1.
		assertEquals(27, entities2x3.size());
		assertEquals(2, count(entities2x3, "IFCLOCALPLACEMENT"));
		assertEquals(26, entities4.size());
		assertEquals(1, count(entities4, "IFCLOCALPLACEMENT"));
		// Replacing every #n with # compares the wall's structure without its line numbers, which
		// the sorting changes.
		assertEquals(ParserTest.find(entities2x3, "=IFCWALL(").toString().replaceAll("#\\d+", "#"), ParserTest
				.find(ParserTest.parse(getClass().getResourceAsStream("/model.ifc")).getDataEntities(), "=IFCWALL(")
				.toString().replaceAll("#\\d+", "#"));
	}

	@Test
	public void optimizesAFolderIntoZipsAndAsksBeforeOverwriting() throws Exception {
		File dir = folder.newFolder("in");
		Files.move(model("a.ifc", "IFC2X3").toPath(), new File(dir, "a.ifc").toPath());
		Files.move(model("b.ifc", "IFC4").toPath(), new File(dir, "b.ifc").toPath());
		run("", "-in=in", "-out=out", "-ifczip", "-suffix=_s");
		File zipped = new File(folder.getRoot(), "out/a_s.ifczip");
		try (ZipFile zip = new ZipFile(zipped)) {
			// With -ifczip and -suffix=_s, a.ifc becomes out/a_s.ifczip, holding a single entry
			// named a_s.ifc.
			assertEquals("a_s.ifc", zip.entries().nextElement().getName());
			assertEquals(27, ParserTest.parse(zip.getInputStream(zip.getEntry("a_s.ifc"))).getDataEntities().size());
		}
		assertTrue(new File(folder.getRoot(), "out/b_s.ifczip").exists());

		// N keeps the existing output, A rewrites all; -force asks nothing.
		zipped.setLastModified(0);
		String output = run("N\n", "-in=in/a.ifc", "-out=out/a_s.ifczip");
		// Splitting on the prompt and subtracting one counts how often it was printed. Here it is
		// printed once for the one existing target.
		assertEquals(1, output.split("Overwrite it\\?").length - 1);
		assertEquals(0, zipped.lastModified());
		// A answers for every remaining file, so only one prompt appears even though both targets
		// exist, and b.ifc is still processed.
		output = run("A\n", "-in=in", "-out=out", "-ifczip", "-suffix=_s");
		assertEquals(1, output.split("Overwrite it\\?").length - 1);
		assertTrue(zipped.lastModified() > 0 && output.contains("b.ifc :"));
		zipped.setLastModified(0);
		output = run("", "-in=in", "-out=out", "-ifczip", "-suffix=_s", "-force");
		assertTrue(!output.contains("Overwrite it?") && zipped.lastModified() > 0);
	}

	@Test
	public void printsHelpLicenseAndErrors() throws Exception {
		model("a.ifc", "IFC2X3");
		model("b.ifc", "IFC4");
		assertTrue(run("", "-help").contains("Parameter List:"));
		assertTrue(run("", "-license").contains("without warranty"));
		String output = run("", "-bogus");
		assertTrue(output.contains("Error : Unsupported argument -bogus") && output.contains("Usage :"));
		assertTrue(run("", "-in=missing.ifc").contains("Cannot read the source file : "));
		assertTrue(run("", "-force").contains("No source files given or found."));
		assertTrue(run("", "-in=a.ifc", "-out=a.ifc", "-force").contains("The optimized file cannot replace its source file."));
		assertTrue(run("", "-in=a.ifc;b.ifc", "-out=a.ifc").contains("the destination must be a folder"));
		File broken = new File(folder.getRoot(), "broken.ifc");
		Files.writeString(broken.toPath(), ParserTest.HEAD + "#1=A(#2);\nENDSEC;\nEND-ISO-10303-21;");
		assertTrue(run("", "-in=broken.ifc", "-out=x.ifc").contains("Optimization failed : Line 8: #2 is referenced"));
	}
}
