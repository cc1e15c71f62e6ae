/*
 * Parses template text into a tree of named blocks, using comment markers of the form <!-- BEGIN:
 * name --> and <!-- END: name -->. The text between markers is kept as raw chunks. assign keeps a
 * property map. Each parse(path) call renders one named block against the current properties into
 * that block's buffer. out() then renders the whole tree and returns the text. Calling parse
 * several times on the same block before out() is what repeats that block in the result.
 */
package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class Template {
	public Template(String templateString) {
		initTree(templateString);
	}
	public Template(InputStreamReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch;
		// Reads one char at a time until read returns -1; the reader is not closed here.
		while ( (ch = reader.read()) != -1 ) {
			sb.append((char) ch);
		}
		
		initTree(sb.toString());
	}
	private void initTree(String templateString) {
		properties = new HashMap<String, String>();
		tree = new TemplateBlockChunk();
		
		// The first piece is the text before any marker. Each later piece starts with a marker's
		// body.
		String[] chunks = templateString.split("<!--");
		Stack<TemplateBlockChunk> blockStack = new Stack<TemplateBlockChunk>();
		blockStack.push(tree);
		
		boolean first = true;
		for (String str : chunks) {
			if (first) {
				// Text before the first marker is plain content of the top-level block.
				first = false;
				blockStack.peek().getContents().add(new TemplateRawChunk(str));
				continue;
			}
			// Element 0 is the marker body and the rest is the text after the marker. A piece with
			// no "-->" keeps its whole text as the marker body.
			String[] nodeAndContent = str.split("-->");
			if (nodeAndContent.length == 0)
				continue;
			
			String node = nodeAndContent[0];
			// For example, " BEGIN: row " splits into " BEGIN" and " row ", which are trimmed to
			// the command BEGIN and the block name row.
			String[] split = node.split(":");
			String nodeCommand = split[0].trim();
			
			if ("BEGIN".equals(nodeCommand)) {
				// This means we're beginning a new block in the code
				TemplateBlockChunk subsection = new TemplateBlockChunk(split[1].trim());
				blockStack.peek().addContent(subsection);
				blockStack.push(subsection);
			} else if ("END".equals(nodeCommand)) {
				// Pops without comparing names. Commands other than BEGIN and END are dropped, but
				// their trailing text is still kept.
				blockStack.pop();
			}
			
			StringBuilder blockContent = new StringBuilder();
			// Puts back any further "-->" that the split removed, so the text after the marker
			// survives unchanged.
			for (int i = 1; i < nodeAndContent.length; i++) {
				if (i > 1) {
					blockContent.append("-->");
				}
				blockContent.append(nodeAndContent[i]);
			}
			TemplateRawChunk content = new TemplateRawChunk(blockContent.toString());
			// Added to whichever block is now on top, so text after an END goes to the parent
			// block.
			blockStack.peek().getContents().add(content);
		}
	}
	
	public void assign(String key) {
		assign(key, null);
	}
	/**
	 * A null value removes the key instead of storing it.
	 */
	public void assign(String key, String value) {
		if (value != null)
			properties.put(key, value);
		else {
			if (properties.containsKey(key)) {
				properties.remove(key);
			}
		}
	}
	
	/**
	 * A dotted path such as "list.row" is walked one name at a time, taking the first child block
	 * with that name. An unknown name returns silently and nothing is rendered.
	 */
	public void parse(String block) {
		String[] blockPath = block.split("\\.");
		
		TemplateBlockChunk current = tree;
		for (String name : blockPath) {
			TemplateBlockChunk child = null;
			for (TemplateChunk c : current.getContents()) {
				if (name.equals(c.getName()) && c instanceof TemplateBlockChunk) {
					child = (TemplateBlockChunk) c;
					break;
				}
			}
			if (child != null) {
				current = child;
			} else {
				return;
			}
		}
		current.prepareWithProperties(properties);
	}
	public String out() {
		// Renders the top level into the root's own buffer, where parsed child blocks empty their
		// accumulated text in place.
		tree.prepareWithProperties(properties);
		return tree.getOutput();
	}
	
	private Map<String,String> properties;
	private TemplateBlockChunk tree;
}
