/*
 * A named block in the template tree. It holds the ordered child chunks and an output buffer.
 * prepareWithProperties renders each child into that buffer, and renderWithVariables later moves
 * the buffer into the parent's buffer. A block that was never prepared adds nothing.
 */
package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//<!-- BEGIN: display_item -->
//<!--            END: display_item -->
public class TemplateBlockChunk extends TemplateChunk
{
	public TemplateBlockChunk() {}
	public TemplateBlockChunk(String name) {
		super(name);
	}
	
	public void addContent(TemplateChunk content) {
		contents.add(content);
	}
	
	public List<TemplateChunk> getContents() {
		return contents;
	}
	
	public String getOutput() {
		return output.toString();
	}
	
	@Override
	public void renderWithVariables(Map<String, String> variables, StringBuilder outbuffer) {
		if (output != null) {
			outbuffer.append(output);
		}
		output.setLength(0);
	}
	/**
	 * Appends rather than replaces, so each call adds another rendering of this block's contents.
	 */
	public void prepareWithProperties(Map<String, String> properties) {
		for (TemplateChunk chunk : contents) {
			chunk.renderWithVariables(properties, output);
		}
	}

	private StringBuilder output = new StringBuilder();
	private List<TemplateChunk> contents = new ArrayList<TemplateChunk>();
}
