package com.talnora.android.followme.Template;

import java.util.Map;

/**
 * A node of the template tree: a named block or a piece of raw text.
 */
public abstract class TemplateChunk {
	public TemplateChunk() {}
	public TemplateChunk(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void renderWithVariables(Map<String, String> variables, StringBuilder content);

	private String name;
}
