// Stand-in for net.nightwhistler.htmlspanner.TagNodeHandler of the HtmlSpanner library, which is not available
// from a package registry.
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

/**
 * Renders one kind of tag into the builder.
 */
public abstract class TagNodeHandler {

    /**
     * Called after the node's children are rendered: start is the builder's length before them, end after them.
     */
    public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
            SpanStack stack);
}
