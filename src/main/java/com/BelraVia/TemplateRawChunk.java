package com.BelraVia;

import java.util.Map;

/**
 * Literal text whose {name} placeholders are replaced by variable values at render time.
 */
public class TemplateRawChunk implements TemplateChunk {
	private String chunk;
	
	public TemplateRawChunk(String chunk) {
		this.chunk = chunk;
	}

	@Override
	public String renderWithVariables(Map<String, String> variables, String initialContent) {
		// Replace variables now
		String[] chunks = chunk.split("\\{");
		StringBuilder output = new StringBuilder();
		// Add in the parent data
		output.append(initialContent);
		// Append start of chunk
		output.append(chunks[0]);
		// Go through, pulling out and replacing variables
		for (int i = 1; i < chunks.length; i++) {
			// Get the variable used
			String[] parts = chunks[i].split("\\}", 2);
			// With no "}" in the segment it is not a placeholder, so the "{" lost by the split is
			// put back with the text.
			if (parts.length == 1) {
				output.append("{");
				output.append(chunks[i]);
			}
			else {
				String name = parts[0];
				// Add the value of the variable or keep the placeholder if it doesn't exist
				if (variables.containsKey(name)) {
					output.append(variables.get(name));
				}
				else {
					// Unknown names keep their braces so the placeholder stays visible in the
					// output.
					output.append("{").append(name).append("}");
				}
				// Get any actual text remaining in that chunk
				StringBuilder constantString = new StringBuilder();
				// Rejoins any further "}" in the trailing text, e.g. "a}b}c" renders the variable
				// a, then "b}c".
				for (int j = 1; j < parts.length; j++) {
					if (constantString.length() > 0)
						constantString.append("}");
					constantString.append(parts[j]);
				}
				// Add in the constant text
				output.append(constantString.toString());
			}
		}

		return output.toString();
	}
}
