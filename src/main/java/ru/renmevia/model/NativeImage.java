/*
 * Bundles the state needed to place one image into HtmlSpanner output: the SpannableStringBuilder
 * being written, the htmlcleaner tag node, the span stack and the span's start and end offsets.
 */
package ru.renmevia.model;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;

import org.htmlcleaner.TagNode;

public class NativeImage {

    /**
     * Fields are package-private, so code in this package can read or replace them without the
     * accessors.
     */
    SpannableStringBuilder builder;
    TagNode node;
    SpanStack stack;
    /**
     * Offsets into builder; neither the constructor nor the setters check that they are in range
     * or ordered.
     */
    int spanStart;
    int spanEnd;

    public NativeImage(SpannableStringBuilder builder, TagNode node, SpanStack stack, int spanStart, int spanEnd) {
        this.builder = builder;
        this.node = node;
        this.stack = stack;
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
    }

    public SpannableStringBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(SpannableStringBuilder builder) {
        this.builder = builder;
    }

    public TagNode getNode() {
        return node;
    }

    public void setNode(TagNode node) {
        this.node = node;
    }

    public SpanStack getStack() {
        return stack;
    }

    public void setStack(SpanStack stack) {
        this.stack = stack;
    }

    public int getSpanStart() {
        return spanStart;
    }

    public void setSpanStart(int spanStart) {
        this.spanStart = spanStart;
    }

    public int getSpanEnd() {
        return spanEnd;
    }

    public void setSpanEnd(int spanEnd) {
        this.spanEnd = spanEnd;
    }
}
