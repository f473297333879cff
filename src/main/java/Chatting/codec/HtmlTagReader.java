package Chatting.codec;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public final class HtmlTagReader {
	// Tag name to text pairs collected by the last parse; filled by the {@link TagCollector}.
	private HashMap tags = new HashMap();

	/**
	 * Constructs a {@link HtmlTagReader}.
	 */
	public HtmlTagReader() {
		// HTMLEditorKit.getParser is protected, so the inner ParserKit subclass is the only way to
		// reach the parser from here.
		parser = new ParserKit().getParser();
		// The collector writes into this same map object, so tags must only ever be cleared, never
		// replaced, or parse results would go to a map nobody reads.
		collector = new TagCollector(tags);
	}

	/**
	 * 
	 * Parses the given input from the {@link Reader}.
	 * 
	 * @param in the {@link Reader} to parse.
	 * @return A key value pair {@link HashMap} as the parsing result.
	 * @throws IOException if the {@link Reader} fails.
	 */
	public final HashMap parse (final Reader in) throws IOException {
		// Cleared rather than reallocated because the collector holds a reference to this map.
		tags.clear();
		// The third argument tells the Swing parser to ignore charset declarations inside the
		// document.
		parser.parse(in, collector, true);
		// This is the reader's own map, not a copy; the next parse call empties and refills it.
		return (tags);
	}

    /**
     * The HTML tag parser used by the instance.
     */
    private HTMLEditorKit.Parser parser;

    /**
     * Receives the parser callbacks and fills the tag map.
     */

    private TagCollector collector;
    
	/**
	 * Parser callback that pairs simple tags with the text between them.
	 */
	private final class TagCollector extends HTMLEditorKit.ParserCallback {
		
		private HashMap tags = null;
		
		// protocol specified, see the details in the comments of handleSimpleTag.
		private String firstTag = null;
		private String secondTag = null;
		private String text = null;		

		/**
		 * Constructs a {@link TagCollector} that writes into the given {@link HashMap}.
		 * @param tags a key = value pair {@link HashMap}.
		 */
		TagCollector (final HashMap tags) {
			this.tags = tags;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleEndTag(javax.swing.text.html.HTML.Tag, int)
		 */
		@Override
		public final void handleEndTag(final HTML.Tag tag, final int position) {
			// Start and end tags of known elements are ignored; only simple-tag callbacks drive
			// the pairing below.
			return;
		}
		/*
		 * (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleStartTag(javax.swing.text.html.HTML.Tag, javax.swing.text.MutableAttributeSet, int)
		 */
		@Override
		public final void handleStartTag(final HTML.Tag tag, final MutableAttributeSet attributes, final int position) {
			return;
		}
		/*
		 * (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleSimpleTag(javax.swing.text.html.HTML.Tag, javax.swing.text.MutableAttributeSet, int)
		 */
		@Override
		public final void handleSimpleTag(final HTML.Tag tag, final MutableAttributeSet attributes, final int position) {
			// Simple tag here means a tag contains the following pattern: <TAG> TEXT </TAG>
			// eg: <TITLE>Welcome to the HTML parsing land</TITLE>
			// protocol:
			// 1. first found is pushed into the field firstTag; [firstTag = null]
			// 2. second found is pushed into a temporary field secondTag;
			// 3. if firstTag equals secondTag, the field text is associated with the key tag firstTag;
			// 4. Otherwise, if firstTag doesn't equal secondTag, firstTag is overwritten to secondTag; Go back to step 2.			
			if (firstTag == null) {
				// Opening half of a pair: remember the name and wait for a matching one.
				firstTag = tag.toString();
				return;
			} else {
				// firstTag not null, which means non-firstly got;
				secondTag = tag.toString();
				// Two consecutive simple tags with the same name close a pair, for example X, text
				// "hi", X gives X -> "hi". A repeated name overwrites the earlier entry.
				if (firstTag != null && firstTag.equals(secondTag)) {
					if (text == null) {
						// A pair with no text between stores an empty string, never null.
						tags.put(firstTag, "");
					} else {
						tags.put(firstTag, text);
					}
					// reset for the next pair.
					firstTag = null;
					text = null;
					return;
				} else {
					// firstTag does not equal secondTag, just shift;
					firstTag = secondTag;
					return;
				}
			}
		}
		/*
		 * (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleText(char[], int)
		 */
		@Override
		public final void handleText(final char[] data, final int position) {
			// text is only kept while a tag is open.
			if (firstTag == null) {
				return;
			}
			// Each call replaces the previous text, so only the last chunk before the closing tag
			// is stored.
			text = String.valueOf(data);
		}
	}
	
	/**
	 * Editor kit used only to reach its HTML parser.
	 */
	private final class ParserKit extends HTMLEditorKit	{
		/**
		 * Exposes the parser of the kit.
		 */
		@Override
		public final HTMLEditorKit.Parser	getParser() {
			// Widens the protected parent method to public.
			return super.getParser();
		}
	}
	
	/**
	 * Call this method to get tags for processing.
	 * @return {@link HashMap} containing tags and values of them.
	 */
	private HashMap getTags () {
		return (tags);
	}
}
