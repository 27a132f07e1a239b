/*
 * Checks the static helpers of CompressorUtils, the ordering and renumbering done by
 * StepCompressor, FileTypeFilter, message formatting, and window start-up. roundDoubles is static
 * state shared by every parse, so one test that turns it on could change the others. The @After
 * method turns it off after each test.
 */
package com.renlerex.ifccompressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.ifccompressor.compressor.DataEntity;
import com.renlerex.ifccompressor.compressor.ifc.DefaultIfcProcessor;
import com.renlerex.ifccompressor.compressor.StepCompressor;
import com.renlerex.ifccompressor.compressor.StepCompressorFactory;
import com.renlerex.ifccompressor.res.Res;
import com.renlerex.ifccompressor.utils.CompressorUtils;
import com.renlerex.ifccompressor.utils.FileTypeFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class RulesTest {

	@After
	public void noRounding() {
		CompressorUtils.roundDoubles = false;
	}

	static String print(Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// print writes into an in-memory buffer, which is returned as text.
		PrintStream ps = new PrintStream(out, true);
		CompressorUtils.print(ps, value);
		return out.toString();
	}

	@Test
	public void convertTellsCompletenessAndTurnsCompleteListsIntoArrays() {
		List<Object> complete = new ArrayList<Object>(Arrays.asList(1, new ArrayList<Object>(Arrays.asList(2, 3))));
		assertTrue(CompressorUtils.convert(complete));
		// The complete inner list has been replaced in place by its array.
		assertArrayEquals(new Object[] { 2, 3 }, (Object[]) complete.get(1));

		List<Object> inner = new ArrayList<Object>(Arrays.asList(2, null));
		List<Object> open = new ArrayList<Object>(Arrays.asList(1, inner));
		assertFalse(CompressorUtils.convert(open));
		// The null makes the inner list incomplete, so the same List object remains and can still
		// be filled.
		assertTrue(open.get(1) == inner);
		DataEntity incomplete = new DataEntity("A", new Object[] { null }, false);
		// A DataEntity built with a null attribute and false reports itself incomplete, and that
		// makes the list incomplete.
		assertFalse(CompressorUtils.convert(new ArrayList<Object>(Arrays.asList(incomplete))));
	}

	@Test
	public void equalsIsDeepAndComparesClassesFirst() {
		assertTrue(CompressorUtils.equals(new Object[] { 1, new Object[] { "a" } }, new Object[] { 1, new Object[] { "a" } }));
		assertEquals(CompressorUtils.hash(new Object[] { 1, new Object[] { "a" } }),
				CompressorUtils.hash(new Object[] { 1, new Object[] { "a" } }));
		assertFalse(CompressorUtils.equals(new Object[] { 1, 2 }, new Object[] { 1 }));
		// A List and an array of the same items have different classes, so they are unequal. For
		// the same reason Integer 1 and Double 1.0 are unequal.
		assertFalse(CompressorUtils.equals(Arrays.asList(1), new Object[] { 1 }));
		StepCompressorFactory factory = new StepCompressorFactory();
		factory.init();
		// A primitive made by the factory is not equal to its raw text, since the classes differ.
		assertFalse(CompressorUtils.equals(factory.createPrimitive("IFCLABEL", "'a'"), "'a'"));
		assertFalse(CompressorUtils.equals(1, 1.0));
	}

	@Test
	public void printsStepValues() {
		// Trailing zeros are cut down to the point, and the exponent is kept after that, so
		// -2.0E-5 prints as -2.E-5 and 1.0E7 as 1.E7. The null prints as $.
		assertEquals("(0.,1.5,-2.E-5,1.E7,$,'a',(3))",
				print(Arrays.asList(0.0, 1.5, -2.0E-5, 1.0E7, null, "'a'", new Object[] { 3 })));
	}

	@Test
	public void roundingKeepsEightSignificantDigits() {
		// A delta of 0 demands exact equality. Without rounding, all the digits survive.
		assertEquals(1234.56789012345, CompressorUtils.parseDouble("1234.56789012345"), 0);
		CompressorUtils.roundDoubles = true;
		// Eight significant digits turn 1234.56789012345 into 1234.5679. 0.10000000001 rounds to
		// 0.1, so it matches.
		assertEquals(1234.5679, CompressorUtils.parseDouble("1234.56789012345"), 0);
		assertEquals(CompressorUtils.parseDouble("0.10000000001"), CompressorUtils.parseDouble("0.1"));
	}

	@Test
	public void sortsMostReferencedFirstAndRenumbersFromOne() throws Exception {
		// point is referenced three times (twice by line, once by other), line once and other
		// never. Most referenced first therefore gives point, line, other as #1, #2, #3. The
		// starting numbers run the other way, so the result shows the renumbering.
		DataEntity point = new DataEntity("P", new Object[] { 1 }, true);
		DataEntity line = new DataEntity("L", new Object[] { point, point }, true);
		DataEntity other = new DataEntity("O", new Object[] { line, point }, true);
		point.setLineNumber(3);
		line.setLineNumber(2);
		other.setLineNumber(1);
		DataEntity[] result = new StepCompressor().compress(new DefaultIfcProcessor(),
				new ArrayList<DataEntity>(Arrays.asList(other, line, point)), new IfcCompressor(new String[0]));
		StringBuilder text = new StringBuilder();
		for (DataEntity entity : result)
			text.append(entity);
		assertEquals("#1=P(1);\n#2=L(#1,#1);\n#3=O(#2,#1);\n", text.toString());
	}

	@Test
	public void filterMatchesFoldersAndExtensionsIgnoringCase() throws Exception {
		FileTypeFilter filter = new FileTypeFilter(new String[] { "ifc", "zip" }, "IFC");
		assertTrue(filter.accept(new File("A.IFC")) && filter.accept(new File("b.zip")));
		// c.ifczip has the extension ifczip, which is not listed. The name ifc has no dot, so its
		// extension is null.
		assertFalse(filter.accept(new File("c.ifczip")) || filter.accept(new File("ifc")));
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
		// Only the text after the last dot counts, and its case is kept.
		assertEquals("IFC", filter.getExtension(new File("x.y.IFC")));
	}

	@Test
	public void messagesTakeTheirArguments() {
		assertEquals("Unsupported argument -x", Res.getString("IfcCompressor.UnsupportedArgument", "-x"));
		assertEquals("Saving: 12%", Res.getString("ResultDialog.OPTIMIZATION_RATIO", "12%"));
	}

	@Test
	public void windowStartsWithTitleAndIcons() throws Exception {
		IfcCompressor[] frame = new IfcCompressor[1];
		// The frame is built and checked on the event thread, waiting until it exists. The test
		// expects 8 window icons.
		SwingUtilities.invokeAndWait(() -> frame[0] = new IfcCompressor());
		assertEquals("IFC Optimizer", frame[0].getTitle());
		assertEquals(8, frame[0].getIconImages().size());
		assertTrue(IfcCompressor.class.getResource("/com/renlerex/ifccompressor/res/images/background.png") != null);
		frame[0].dispose();
	}
}
