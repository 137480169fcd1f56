package com.melnevo.ide.client.adt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.ide.client.ResourceMapperException;

import org.junit.jupiter.api.Test;

/** The rules that map an ABAP object's ADT URI to its path on the Melnevo server. */
class AdtUriMappingTest {

	@Test
	void mapsEachKindOfAbapObjectToItsServerPath() throws ResourceMapperException {
		assertEquals("CLAS/ZCL_RH_ABC.abap", AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/zcl_rh_abc", null));
		assertEquals("CLAS/ZCL_RH_ABC.abap",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/zcl_rh_abc/source/main", null));
		assertEquals("PROG/ZDEMO.abap",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/programs/programs/zdemo/source/main", null));
		assertEquals("PROG/ZDEMO_TOP.abap",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/programs/includes/zdemo_top/source/main", null));
		assertEquals("DDLS/ZI_DEMO.abap_cds",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/ddic/ddl/sources/zi_demo/source/main", null));
		// Class includes: the class name filled up with '=' to 30 characters, then the include's suffix.
		assertEquals("CLAS/ZCL_RH_ABC/ZCL_RH_ABC====================CCAU.abap",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/zcl_rh_abc/includes/testclasses", null));
		// Function group includes come before the group's main program, whose pattern matches them too.
		assertEquals("FUGR/ZENGIN/LZENGINUXX.abap", AdtUriMapping
				.getMelnevoName("/sap/bc/adt/functions/groups/zengin/includes/lzenginuxx/source/main", null));
		assertEquals("FUGR/ZENGIN/SAPLZENGIN.abap",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/functions/groups/zengin/source/main", null));
	}

	@Test
	void namespacesBecomeExclamationMarksAndUnknownUrisFail() throws ResourceMapperException {
		assertEquals("FUGR/!ASDF!ZENGIN/!ASDF!SAPLZENGIN.abap",
				AdtUriMapping.getMelnevoName("/sap/bc/adt/functions/groups/%2fasdf%2fzengin/source/main", null));
		assertEquals("CLAS/!ASDF!ZCL_X.abap", AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/%2fasdf%2fzcl_x", null));
		assertThrows(ResourceMapperException.class,
				() -> AdtUriMapping.getMelnevoName("/sap/bc/adt/packages/zdemo", null));
	}

	@Test
	void functionModuleIsFoundThroughTheIncludeCommentInTheGroupsUxxInclude() {
		String uxx = "*   THIS FILE IS GENERATED\n  INCLUDE LZENGINU01.     \"ZF_GET_UUID\n"
				+ "  INCLUDE /ASDF/LZENGINU02.     \"ZF_PARSE\n";
		AdtFugrModuleUriMapper mapper = new AdtFugrModuleUriMapper();
		assertEquals("LZENGINU01", mapper.getMelnevoIncludeName(uxx, "ZF_GET_UUID"));
		assertEquals("!ASDF!LZENGINU02", mapper.getMelnevoIncludeName(uxx, "ZF_PARSE"));
		assertEquals("", mapper.getMelnevoIncludeName(uxx, "ZF_MISSING"));
	}
}
