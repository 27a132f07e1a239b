/*
 * Parses STEP text with the same factory the program uses, then checks the headers, the schema,
 * the number of entities left after merging, the filling of forward references, and the line
 * numbers in parse errors. parse gives each input a fresh factory. find matches on an entity's
 * printed text, which also shows the entities it refers to.
 */
package com.renlerex.ifccompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renlerex.ifc.compiler.StepPFCompiler;
import com.renlerex.ifccompressor.compressor.DataEntity;
import com.renlerex.ifccompressor.compressor.StepCompressorFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ParserTest {

	static final String HEAD = "ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('d'),'2;1');\n"
			+ "FILE_NAME('a.ifc','t',('x'),('y'),'p',$,'');\nFILE_SCHEMA(('IFC4'));\nENDSEC;\nDATA;\n";

	static StepCompressorFactory parse(InputStream in) throws Exception {
		StepCompressorFactory factory = new StepCompressorFactory();
		// init runs before the parser feeds the factory, the order used by every caller here.
		factory.init();
		StepPFCompiler.parseStepFile(in, factory, false);
		return factory;
	}

	static DataEntity find(List<DataEntity> entities, String text) {
		for (DataEntity entity : entities)
			if (entity.toString().contains(text))
				return entity;
		throw new AssertionError(text + " not found");
	}

	@Test
	public void parsesTheModelThroughTheFactory() throws Exception {
		StepCompressorFactory factory = parse(getClass().getResourceAsStream("/model.ifc"));
		HashMap<Object, Object> headers = factory.getHeaders();
		assertEquals("[FILE_DESCRIPTION, FILE_NAME, FILE_SCHEMA]", headers.keySet().toString());
		assertEquals("'Modeller (Renlerex IFC Optimizer)'", ((List<?>) headers.get("FILE_NAME")).get(5));
		assertEquals("IFC2X3", factory.getSchema());

		// 31 instances; points #11 and #10, directions #14 and #12, axis placements #16 and #15,
		// the property values #26 and #25 merge; the placements stay apart in IFC2X3.
		List<DataEntity> entities = factory.getDataEntities();
		// The 4 merged pairs take the model's 31 instances down to 27.
		assertEquals(27, entities.size());
		assertEquals(2, entities.stream().filter(e -> e.getName().equals("IFCLOCALPLACEMENT")).count());

		// The forward reference #30 is filled in once #30 is read.
		assertTrue(find(entities, "=IFCWALL(").toString().contains(",#30=IFCPRODUCTDEFINITIONSHAPE($,$,(#32="));
		assertTrue(find(entities, "IFCSIUNIT(*,.LENGTHUNIT.,.MILLI.,.METRE.)") != null);
		assertTrue(find(entities, "IFCBOOLEAN(.T.)") != null);
		assertTrue(find(entities, "'It''s ours'") != null);
	}

	@Test
	public void fillsForwardReferencesAtTopLevelAndInLists() throws Exception {
		// #1 uses #3 and #2 before they are defined, both at its top level and inside a nested
		// list.
		StepCompressorFactory factory = parse(text(HEAD + "#1=A(#3,(1,#2));\n#2=B(2.5);\n#3=C('x');\n"
				+ "#4=C('x');\n#5=D(#4);\n#6=D(#3);\nENDSEC;\nEND-ISO-10303-21;"));
		List<DataEntity> entities = factory.getDataEntities();
		assertTrue(find(entities, "=A(").toString().startsWith("#1=A(#3=C('x');\n,(1,#2=B(2.5);\n));"));
		// #4 merges into #3, so #5 and #6 become equal and merge too.
		assertEquals(4, entities.size());
	}

	@Test
	public void reportsTheLineOfMalformedFiles() throws Exception {
		String[][] cases = { { "#1=A(#9);\n", "#9 is referenced but not defined", "8" },
				{ "#1=A(1);\n#1=A(2);\n", "#1 is defined twice", "9" },
				{ "#1=A(1,);\n", "unexpected )", "8" }, { "#1=A('open);\n", "unterminated string", "10" },
				{ "#1=A(1.2.3);\n", "bad number 1.2.3", "8" }, { "#1 A(1);\n", "expected =", "8" } };
		for (String[] c : cases) {
			try {
				parse(text(HEAD + c[0] + "ENDSEC;\nEND-ISO-10303-21;"));
				// Reaching this line means no ParseException was thrown, so the case fails with
				// its expected message.
				fail(c[1]);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Line " + c[2] + ": " + c[1]));
			}
		}
	}

	static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}
}
