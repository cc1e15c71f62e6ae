package com.BelraVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a block tree from text marked with <!-- BEGIN: name -->, <!-- END --> comments and fills
 * {name} placeholders from assigned properties.
 */
public class Template {
	private TemplateBlockChunk main;
	private Map<String, String> properties;

	public Template (String templateContents) {
		initTree(templateContents);
	}

	/**
	 * Assigning null removes the variable, so its {placeholder} is left as is when rendered rather
	 * than becoming "null".
	 */
	public void assign(String varName, String varData) {
		if (varData != null) {
			properties.put(varName, varData);
		}
		// Remove null values from properties
		else if (properties.containsKey(varName)) {
			properties.remove(varName);
		}
	}

	public void parse(String blockName) {
		String[] pathParts = blockName.split(".");
		TemplateBlockChunk current = main;
		for (String s : pathParts) {
		}
		// Render the block with the current properties
		current.prepareWithProperties(properties);
	}

	public String out() {
		// Run a final parse to make sure everything gets rendered out
		main.prepareWithProperties(properties);
		// output is basically the return value at this point
		return main.getOutput();
	}

	/**
	 * Each piece after a "<!--" is split on "-->": the part before it is the command and the rest
	 * is raw text that belongs to whichever block is open after that command runs.
	 */
	private void initTree(String templateContents) {
		properties = new HashMap<String, String>();

		// main is the root chunk of the tree
		main = new TemplateBlockChunk("");

		// Pull all the blocks and chunks out of the string
		String[] chunks = templateContents.split("<!--");
		// Text before the first "<!--" is not a comment, so it is kept as raw text in the root
		if (chunks.length > 0)
			main.addSubchunk(new TemplateRawChunk(chunks[0]));

		// We use this as a stack to keep track of where in the
		// tree we are building
		List<TemplateBlockChunk> blockStack = new ArrayList<TemplateBlockChunk>();
		// Initialize the stack with the root block
		blockStack.add(main);

		// Cut out individual blocks and nested ones
		for (int c = 1; c < chunks.length; c++) {
			String s = chunks[c];
			// Check whether we have a comment or not
			String[] parts = s.split("-->");
			// A piece that is empty or only "-->" splits into no parts and is skipped.
			if (parts.length == 0)
				continue;
			// Get any block information if necessary
			String[] commandParts = parts[0].split(":");
			String command = commandParts[0].trim();
			int lastChunkIndex = blockStack.size()-1;
			// BEGIN must carry ":name", or commandParts[1] throws ArrayIndexOutOfBoundsException.
			if ("BEGIN".equals(command)) {
				// Create the new block chunk
				TemplateBlockChunk newChunk = new TemplateBlockChunk(commandParts[1].trim());
				// Add it to the back of the tree
				(blockStack.get(lastChunkIndex)).addSubchunk(newChunk);
				// Now we will descend into the newChunk (paired with the END statement)
				// and the code inside will be accessible
				blockStack.add(newChunk);
			}
			else if ("END".equals(command)) {
				// Pops the innermost open block; each END must match an earlier BEGIN, or the root
				// itself gets popped.
				blockStack.remove(lastChunkIndex);
			}
			// Everything that isn't a BEGIN or an END is just a chunk
			StringBuilder rawContent = new StringBuilder();
			// Iterate through the rest of the parts - this handles the case
			// where a closing comment tag appears inside a chunk of text
			for (int i = 1; i < parts.length; i++) {
				// Rejoins text that held further "-->" markers, e.g. parts ["x"," a"," b"] gives "
				// a--> b".
				if (rawContent.length() > 0)
					rawContent.append("-->");
				rawContent.append(parts[i]);
			}
			// Insert the chunk data into the block currently on top of the stack
			blockStack.get(blockStack.size()-1).addSubchunk(new TemplateRawChunk(rawContent.toString()));
		}
	}
}
