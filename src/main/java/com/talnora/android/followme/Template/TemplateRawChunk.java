package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders text containing {NAME} placeholders. Unknown names and unclosed braces are kept as
 * literal text.
 */
public class TemplateRawChunk extends TemplateChunk {
    private String[] chunks;
    private List<String[]> chunkParts;

    /**
     * For "a{X}b{Y", chunks are "a", "X}b" and "Y". "Y" has no close brace and is output as "{Y".
     */
    public TemplateRawChunk(String chunk) {
        // Split chunk into content before each open brace
        chunks = chunk.split("\\{");

        // Split each of these chunks on close braces
        chunkParts = new ArrayList<String[]>();
        for (String chunkString : chunks) {
            // The -1 limit keeps the trailing empty part, so "X}" still counts as a variable with
            // an empty tail.
            chunkParts.add(chunkString.split("\\}", -1));
        }
    }

    @Override
    public void renderWithVariables(Map<String, String> variables, StringBuilder content)
    {
        // First chunk doesn't have any variables
        content.append(chunks[0]);

        String name;
        for (int i = 1; i < chunks.length; i++) {
           String[] parts = chunkParts.get(i);

            if (parts.length == 1) {
                content.append("{").append(chunks[i]);
            } else {
                // Should only have one variable in the braces
                name = parts[0];
                if (variables.containsKey(name)) {
                    content.append(variables.get(name));
                } else {
                    content.append("{").append(name).append("}");
                }

                // Append the rest of the content
                for (int j = 1; j < parts.length; j++) {
                    // Close braces after the first are restored: "X}a}b" renders the value of X,
                    // then "a}b".
                    if (j > 1) {
                        content.append("}");
                    }
                    content.append(parts[j]);
                }
            }
        }
    }
}
