// Stand-in for net.nightwhistler.htmlspanner.HtmlSpanner of the HtmlSpanner library (in the form this app
// used: built with the activity, with lazy image loading), which is not available from a package registry.
// A working replacement on htmlcleaner 2.2: it turns HTML into a SpannableStringBuilder.
package net.nightwhistler.htmlspanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;

import net.nightwhistler.htmlspanner.handlers.NewVideoHandler;
import net.nightwhistler.htmlspanner.handlers.ObjectHandler;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SpecialEntity;
import org.htmlcleaner.TagNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.renmevia.model.NativeImage;
import ru.renmevia.ui.SurfPreviewActivity;
import ru.renmevia.ui.support.WebImageGetter;

/**
 * Turns HTML into a Spannable: block tags (p, div, h1-h6, li, center) and br break lines, b/strong/h1-h6 are
 * bold, i/em italic, a href a link; style and script are left out; iframe and object go to the app's
 * handlers. Images get a placeholder and are loaded when {@link #setVisibleArea(int, int)} reaches them.
 */
public class HtmlSpanner {

    private static final String TAG = "HtmlSpanner";

    private static final Set<String> BLOCK_TAGS = new HashSet<String>(Arrays.asList("p", "div", "h1", "h2", "h3",
            "h4", "h5", "h6", "li", "center"));

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]*);");

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private static final int DEFAULT_IMAGE_SIZE = 100;

    private static final int PLACEHOLDER_COLOR = 0x33AAAAAA;

    private final Context context;
    private final HtmlCleaner htmlCleaner;
    private final Map<String, TagNodeHandler> handlers = new HashMap<String, TagNodeHandler>();
    private boolean stripExtraWhiteSpace = false;

    private final List<NativeImage> images = new ArrayList<NativeImage>();
    private final Set<NativeImage> loadingImages = new HashSet<NativeImage>();

    /**
     * @param context the SurfPreviewActivity that shows the text (the handlers and the image loading call it back).
     */
    public HtmlSpanner(Context context) {
        this.context = context;
        htmlCleaner = new HtmlCleaner();
        htmlCleaner.getProperties().setOmitComments(true);

        // Headings get only a bold span in this stub, while HtmlSpanner's own header handling also
        // makes them larger. Tags such as tt, code, pre, blockquote, sub and sup get no handler
        // here, unlike in the library, so their text stays plain.
        TagNodeHandler boldHandler = new StyleHandler(Typeface.BOLD);
        for (String tag : new String[] {"b", "strong", "h1", "h2", "h3", "h4", "h5", "h6"}) {
            handlers.put(tag, boldHandler);
        }
        TagNodeHandler italicHandler = new StyleHandler(Typeface.ITALIC);
        handlers.put("i", italicHandler);
        handlers.put("em", italicHandler);
        handlers.put("a", new LinkHandler());
        handlers.put("img", new ImageHandler());
        handlers.put("iframe", new NewVideoHandler(context));
        handlers.put("object", new ObjectHandler(context));
    }

    public void setStripExtraWhiteSpace(boolean stripExtraWhiteSpace) {
        this.stripExtraWhiteSpace = stripExtraWhiteSpace;
    }

    /**
     * Returns the builder the handlers worked on: they may add spans to it later.
     */
    public Spannable fromHtml(String html) {
        images.clear();
        loadingImages.clear();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        handleNode(htmlCleaner.clean(html), builder, new SpanStack());
        return builder;
    }

    /**
     * Loads the images whose placeholders lie in [start, end) and have no bitmap now, then refreshes the
     * activity's text.
     */
    public void setVisibleArea(int start, int end) {
        for (NativeImage image : images) {
            if (image.getSpanStart() < end && image.getSpanEnd() > start && !loadingImages.contains(image)
                    && !hasBitmap(image)) {
                loadingImages.add(image);
                new ImageLoadingTask(image).execute(decodeEntities(image.getNode().getAttributeByName("src")));
            }
        }
    }

    private void handleNode(TagNode node, SpannableStringBuilder builder, SpanStack stack) {
        String name = node.getName();
        if ("style".equals(name) || "script".equals(name)) {
            return;
        }
        boolean block = BLOCK_TAGS.contains(name);
        if (block) {
            ensureNewLine(builder);
        }

        int start = builder.length();
        for (Object child : node.getChildren()) {
            if (child instanceof ContentNode) {
                appendText(((ContentNode) child).getContent().toString(), builder);
            } else if (child instanceof TagNode) {
                handleNode((TagNode) child, builder, stack);
            }
        }
        int end = builder.length();

        TagNodeHandler handler = handlers.get(name);
        if (handler != null) {
            handler.handleTagNode(node, builder, start, end, stack);
        }

        if ("br".equals(name)) {
            builder.append('\n');
        }
        if (block) {
            ensureNewLine(builder);
            if ("p".equals(name)) {
                builder.append('\n');
            }
        }
    }

    private void appendText(String text, SpannableStringBuilder builder) {
        text = decodeEntities(text);
        if (stripExtraWhiteSpace) {
            text = WHITESPACE.matcher(text).replaceAll(" ");
            int length = builder.length();
            if (text.startsWith(" ") && (length == 0 || Character.isWhitespace(builder.charAt(length - 1)))) {
                text = text.substring(1);
            }
        }
        builder.append(text);
    }

    private void ensureNewLine(SpannableStringBuilder builder) {
        int length = builder.length();
        if (length > 0 && builder.charAt(length - 1) != '\n') {
            builder.append('\n');
        }
    }

    /**
     * htmlcleaner keeps entities as they are written: turns them into characters.
     */
    private static String decodeEntities(String text) {
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = entityValue(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String entityValue(String name) {
        if (name.charAt(0) == '#') {
            int code = name.charAt(1) == 'x' || name.charAt(1) == 'X' ? Integer.parseInt(name.substring(2), 16)
                    : Integer.parseInt(name.substring(1));
            return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
        }
        if ("amp".equals(name)) {
            return "&";
        } else if ("lt".equals(name)) {
            return "<";
        } else if ("gt".equals(name)) {
            return ">";
        } else if ("quot".equals(name)) {
            return "\"";
        } else if ("apos".equals(name)) {
            return "'";
        }
        SpecialEntity entity = SpecialEntity.getEntity(name);
        return entity != null ? String.valueOf(entity.getCharacter()) : null;
    }

    private boolean hasBitmap(NativeImage image) {
        for (ImageSpan span : image.getBuilder().getSpans(image.getSpanStart(), image.getSpanEnd(), ImageSpan.class)) {
            if (span.getDrawable() instanceof BitmapDrawable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sizes the drawable as width x height dp, scaled down to the text's width.
     */
    private void setBounds(Drawable drawable, int width, int height) {
        float density = context.getResources().getDisplayMetrics().density;
        int boundsWidth = (int) (width * density);
        int boundsHeight = (int) (height * density);
        int maxWidth = SurfPreviewActivity.getWidthScreen();
        if (boundsWidth > maxWidth) {
            boundsHeight = boundsHeight * maxWidth / boundsWidth;
            boundsWidth = maxWidth;
        }
        drawable.setBounds(0, 0, boundsWidth, boundsHeight);
    }

    private static int parseSize(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return DEFAULT_IMAGE_SIZE;
        }
    }

    private static class StyleHandler extends TagNodeHandler {

        private final int style;

        StyleHandler(int style) {
            this.style = style;
        }

        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
            if (end > start) {
                builder.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static class LinkHandler extends TagNodeHandler {

        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
            String href = node.getAttributeByName("href");
            if (href != null && end > start) {
                builder.setSpan(new URLSpan(decodeEntities(href)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Puts a placeholder (not a BitmapDrawable: the activity drops bitmaps out of sight by that type) in place
     * of the image and records it for setVisibleArea.
     */
    private class ImageHandler extends TagNodeHandler {

        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
            if (node.getAttributeByName("src") == null) {
                return;
            }
            int spanStart = builder.length();
            builder.append('\uFFFC');
            int spanEnd = builder.length();

            Drawable placeholder = new ColorDrawable(PLACEHOLDER_COLOR);
            setBounds(placeholder, parseSize(node.getAttributeByName("width")),
                    parseSize(node.getAttributeByName("height")));
            builder.setSpan(new ImageSpan(placeholder), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            images.add(new NativeImage(builder, node, stack, spanStart, spanEnd));
        }
    }

    /**
     * Loads an image's bitmap off the main thread, then lays it over the placeholder.
     */
    private class ImageLoadingTask extends CustomAsyncTask<String, Void, Bitmap> {

        private final NativeImage image;

        ImageLoadingTask(NativeImage image) {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                return WebImageGetter.loadBitmap(urls[0]);
            } catch (IOException e) {
                Log.e(TAG, "Can't load image " + urls[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            loadingImages.remove(image);
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                setBounds(drawable, bitmap.getWidth(), bitmap.getHeight());
                image.getBuilder().setSpan(new ImageSpan(drawable), image.getSpanStart(), image.getSpanEnd(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((SurfPreviewActivity) context).refreshTextView();
            }
        }
    }
}
