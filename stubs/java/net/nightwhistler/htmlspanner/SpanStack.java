// Stand-in for net.nightwhistler.htmlspanner.SpanStack of the HtmlSpanner library, which is not available
// from a package registry. Here it is only handed to the tag handlers; HtmlSpanner sets spans directly.
package net.nightwhistler.htmlspanner;

public class SpanStack {
}
