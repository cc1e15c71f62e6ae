/*
 * Checks that Template fills {KEY} placeholders from assign() and renders a named block once for
 * each parse() of its dotted path. out() returns the finished text. Placeholders with no value
 * stay as written, and blocks that are never parsed add nothing.
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemplateTest {
	/**
	 * {MISSING} is never assigned in any test, so it shows up literally in the expected output.
	 */
	private static final String PAGE = "<!-- BEGIN: main --><h1>{NAME}</h1>"
			+ "<!-- BEGIN: title --><p>{TITLE}</p><!-- END: title -->"
			+ "<ul><!-- BEGIN: row --><li>{ITEM} {MISSING}</li><!-- END: row --></ul>"
			+ "<!-- END: main -->";

	@Test
	public void fillsRepeatedBlocksAndLeavesUnparsedBlocksOut() {
		Template tpl = new Template(PAGE);
		tpl.assign("NAME", "Ada");
		tpl.assign("ITEM", "one");
		// Each parse of main.row adds one copy of the row, filled with ITEM's value at that
		// moment, so "one" and "two" both appear. The title block is never parsed, so it is
		// absent.
		tpl.parse("main.row");
		tpl.assign("ITEM", "two");
		tpl.parse("main.row");
		tpl.parse("main");

		assertEquals("<h1>Ada</h1><ul><li>one {MISSING}</li><li>two {MISSING}</li></ul>", tpl.out());
	}

	@Test
	public void textBeforeTheFirstBlockIsKept() {
		// Text before the first BEGIN marker is still filled and kept. Row is never parsed here,
		// so the list stays empty.
		Template tpl = new Template("<p>{NAME}</p>" + PAGE);
		tpl.assign("NAME", "Ada");
		tpl.parse("main");

		assertEquals("<p>Ada</p><h1>Ada</h1><ul></ul>", tpl.out());
	}

	@Test
	public void nullValueUnassignsAndUnknownBlockRendersNothing() {
		Template tpl = new Template(PAGE);
		tpl.assign("TITLE", "Chair");
		tpl.parse("main.title");
		tpl.assign("NAME", "Ada");
		// A null value removes NAME, so {NAME} stays as written. A path naming no block renders
		// nothing and does not fail.
		tpl.assign("NAME", null);
		tpl.parse("main.nosuchblock");
		tpl.parse("main");

		assertEquals("<h1>{NAME}</h1><p>Chair</p><ul></ul>", tpl.out());
	}
}
