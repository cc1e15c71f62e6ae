package com.BelraVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named node whose children render in order, each taking the text so far and returning the text
 * extended.
 */
public class TemplateBlockChunk implements TemplateChunk {
	private List<TemplateChunk> contents;
	private String output;
	private String name;
	
	public TemplateBlockChunk(String name) {
		contents = new ArrayList<TemplateChunk>();
		output = "";
		this.name = name;
	}

	public void addSubchunk(TemplateChunk subchunk) {
		contents.add(subchunk);
	}

	public void prepareWithProperties(Map<String, String> properties) {
		// Run each item in the block through the renderer, using output as input
		for (TemplateChunk chunk : contents) {
			// Output is threaded through every child, so later chunks append after earlier ones.
			output = chunk.renderWithVariables(properties, output);
		}
	}

	@Override
	public String renderWithVariables(Map<String, String> variables, String initialContent) {
		// Get some return data
		String rendered = initialContent + output;
		// Reset internal output
		output = "";
		return rendered;
	}

	public String getOutput() {
		return output;
	}
}
