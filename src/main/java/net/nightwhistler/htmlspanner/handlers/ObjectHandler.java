/*
 * Renders an object tag as a tappable placeholder in the spanned output. handleTagNode takes the
 * URL from src, or from data when src is absent, and serializes all attributes into an <object>
 * string. That string both keys the static tasks map and is what a tap passes to
 * SurfPreviewActivity.startWeb. drawGrayRect appends one character, always sets the click span
 * and, only when width and height are both present, sets an ImageSpan. The ImageSpan holds a
 * screen-fitted gray box labelled with the host, built by createMarkerIcon. The constructor needs
 * an Activity for the display metrics, and a tap needs a SurfPreviewActivity.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

import ru.renmevia.ui.SurfPreviewActivity;
import ru.renmevia.ui.support.getHostName;

public class ObjectHandler extends TagNodeHandler {
	/**
	 * One map for all ObjectHandler instances; handleTagNode skips drawing for any object string
	 * already present as a key.
	 */
	private static Map<String, Integer> tasks = new HashMap<String, Integer>();
	private Context context;
    String src;
    TagNode nodes;
    private SpannableStringBuilder mBuilder;
    Drawable dumpdrawable;
    String[] stylenode;
    String height, width;
    String styleText;
    DisplayMetrics dm = new DisplayMetrics();
    float density;
    boolean needLoadBitmap = false;
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
    .cacheOnDisc(true).cacheInMemory(true)
    .build();
    
    public ObjectHandler(Context context) {
        
    	this.context = context;
    	((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	density = dm.density;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, 
            int start, int end, SpanStack stack) {
    	this.nodes = node;
        // Falls back to data when there is no src; if both are missing, getAttributeByName yields
        // null and the replace call fails.
        this.src = node.getAttributeByName(node.hasAttribute("src") ? "src" : "data").replace("&amp;", "&");
        this.height = node.getAttributeByName("height");
        this.width = node.getAttributeByName("width");
        
        Log.i("imgclass", "imgclass "+node.getAttributeByName("class"));
        if (node.getAttributeByName("style") != null ) {
            stylenode = node.getAttributeByName("style").replace("px", "").split(";");
                    }
        
        StringBuilder attrString = new StringBuilder();
	    for ( Map.Entry<String, String> entry: node.getAttributes().entrySet() ) {
	    	attrString.append(String.format("%s=\"%s\" ", entry.getKey(), entry.getValue().replace("%", "%25")));
	    }
	    // Percent signs in values are written as %25, so a width of 50% appears as width="50%25"
	    // inside the object string.
	    String object =  String.format("<object %s></object>", attrString.toString());
        
        this.mBuilder = builder;
        
        if (node.hasAttribute("needLoadVIDEO")) {
        	needLoadBitmap = node.getAttributeByName("needLoadVIDEO").equals("true");
        }
        else needLoadBitmap = false;
        if (!tasks.containsKey(object)) drawGrayRect (start, end ,width, height, object);
    }

    private void drawGrayRect (int start, int end, String width, String height, String object){
    	// skip if a placeholder was already drawn for this range
    	for (ImageSpan span : mBuilder.getSpans(start, end + 1, ImageSpan.class)){  
    		// Only LayerDrawable images count as an earlier placeholder, which is what
    		// createMarkerIcon builds, so a second pass over the same range adds nothing.
    		if (span.getDrawable() instanceof LayerDrawable) return;
    	}
    	
    	Log.i("VIDEO", "drawGrayRect");
        
        mBuilder.append(Character.toString('\uFFFC'));

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
            	((SurfPreviewActivity)context).startWeb(object, null);
            }
        };
     
        // The click span is added even when no size is known, so the tag stays tappable without
        // any image.
        mBuilder.setSpan(clickableSpan, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        if ((width != null) && (height != null)) {
        	
        // Example: width "40%" with a 1000-pixel screen gives 400; height "200" at density 1.5
        // gives 300. Only digits and dots survive the strip, so "12.5em" parses as 12.5.
        float dpWidth = width.endsWith("%") ? Float.parseFloat(width.replace("%", ""))*SurfPreviewActivity.getWidthScreen()/100 : Float.parseFloat(width.replaceAll("[^0-9.]", ""))*density;
        float dpHeight = height.endsWith("%") ? Float.parseFloat(height.replace("%", ""))*SurfPreviewActivity.getHeightScreen()/100 : Float.parseFloat(height.replaceAll("[^0-9.]", ""))*density;
        
        ShapeDrawable grayRect = new ShapeDrawable(new RectShape());
 
        grayRect.getPaint().setColor(0x85AAAAAA);
        grayRect.setBounds(0, 0, (int)dpWidth, (int)dpHeight);

		// scale down to the screen width, keeping the aspect ratio
		if (dpWidth > SurfPreviewActivity.getWidthScreen()) {
			// The height shrinks by the same ratio as the width: 2000 by 500 on a 1000-pixel
			// screen becomes 1000 by 250.
			dpHeight = (dpHeight/dpWidth) * SurfPreviewActivity.getWidthScreen();
			dpWidth = SurfPreviewActivity.getWidthScreen();
		}
		
		Drawable placeholder = createMarkerIcon(grayRect, getHostName.getHost(src), (int)dpWidth, (int)dpHeight);
			placeholder.setBounds(0, 0, (int)dpWidth, (int)dpHeight);
	       
        mBuilder.setSpan(new ImageSpan(placeholder), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
       ((SurfPreviewActivity)context).refreshTextView();
       
        }
    }
    
    private Drawable createMarkerIcon(Drawable backgroundImage, String text, int width, int height) {

		// Sized to the scaled dimensions, with at least 1 pixel per side, because createBitmap
		// throws for zero.
		Bitmap canvasBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas imageCanvas = new Canvas(canvasBitmap);

		Paint imagePaint = new Paint();
		imagePaint.setTextAlign(Paint.Align.CENTER);
		// Text size grows with density: 40 becomes 120 pixels at density 3.
		imagePaint.setTextSize(40*density);
		
		backgroundImage.draw(imageCanvas);
		imageCanvas.drawText(text, width / 2, height / 2, imagePaint);

		Drawable[] layers = new Drawable[2];
		// The gray background sits under the bitmap, which already contains a copy of the gray
		// fill with the text on top.
		layers[0] = backgroundImage;
		layers[1] = new BitmapDrawable(canvasBitmap);
		return new LayerDrawable(layers);
	}

   
}
