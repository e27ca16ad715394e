/*
 * Shows a video element as a fixed-size gray card labelled with its host, tapping which opens the
 * tag's attributes as an <iframe> string through SurfPreviewActivity.startWeb. handleTagNode
 * appends a character right away, builds the iframe string and click span, and starts a
 * PlaceholderTask with the video URL. The task draws the card with drawTextToBitmap, then sets the
 * ImageSpan and click span over start to end + 1 and asks the activity to refresh. Because the
 * spans arrive later, the builder passed in must still be the one shown when the task finishes.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import net.nightwhistler.htmlspanner.CustomAsyncTask;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

import ru.renmevia.ui.SurfPreviewActivity;
import ru.renmevia.ui.support.getHostName;

public class VideoHandler extends TagNodeHandler {
	
    String src;
    String width;
    String height;
    String styleText;
    ClickableSpan clickSpan;
    /**
     * Overwritten by every finished task, so it holds only the most recent card.
     */
    Drawable placeholder;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    

    private Context context;
    
    public VideoHandler(Context context) {
        
    	this.context = context;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, 
            int start, int end, SpanStack stack) {
    	builder.append(Character.toString('\uFFFC'));
        // With no src on the video tag, the URL comes from a direct source child, since false
        // turns off recursive search in htmlcleaner; if neither exists, the chain fails with a
        // null reference.
        this.src = (node.hasAttribute("src") ? node : node.findElementByName("source", false)).getAttributeByName("src").replace("&amp;", "&");
       
        this.height = node.getAttributeByName("height");
        this.width = node.getAttributeByName("width");
        Log.d("NODE TAGS", node.getAttributes().toString());
        StringBuilder attrString = new StringBuilder();
	    for ( Map.Entry<String, String> entry: node.getAttributes().entrySet() ) {
	    	attrString.append(String.format("%s=\"%s\" ", entry.getKey(), entry.getValue().replace("%", "%25")));
	    }

	    // Each value's % becomes %25, so width="100%" is written width="100%25" here.
	    final String iframe =  String.format("<iframe %s></iframe>", attrString.toString());
	    clickSpan = new ClickableSpan() {

              @Override
              public void onClick(View textView) {
                  Log.d("Span", iframe);
              	((SurfPreviewActivity)context).startWeb(iframe, null);
              }
          };
        // The task keeps its own click span, because the clickSpan field is replaced by the next
        // tag before this task may finish.
        PlaceholderTask task = new PlaceholderTask(builder, start, end, stack, clickSpan);
		task.execute(src);
            
	   // The task has already received the original URL through execute, so reusing src for the
	   // iframe string here leaves the label unaffected.
	   src =  iframe;
    }
    
	protected Bitmap loadBitmap (String url) 
	{
	    Bitmap bitmap = null;
	    try 
	    {
	        // Any IOException is swallowed, and the method then returns null.
	        bitmap = BitmapFactory.decodeStream (new URL (url).openStream ());
	    } catch (IOException e) {}
	    return bitmap;
	}
	
	 public Bitmap drawTextToBitmap( String text) {
		   Bitmap.Config conf = Bitmap.Config.ARGB_4444;
		   // Always 320 by 240 pixels, whatever width and height the tag declares, filled with
		   // opaque gray 170,170,170.
		   Bitmap bitmap = Bitmap.createBitmap(320, 240, conf);
		   bitmap.eraseColor(Color.argb(255, 170, 170, 170));

		   Bitmap.Config bitmapConfig =
		       bitmap.getConfig();
		   // set default bitmap config if none
		   if(bitmapConfig == null) {
		    bitmapConfig = Bitmap.Config.ARGB_4444;
		   }
		   // work on a mutable copy
		   bitmap = bitmap.copy(bitmapConfig, true);

		   Canvas canvas = new Canvas(bitmap);
		   // new antialised Paint
		   Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		   // text color - #3D3D3D
		   paint.setColor(Color.rgb(61, 61, 61));
		   // text size in pixels
		   paint.setTextSize(42);
		   // text shadow
		   paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

		   // draw text to the Canvas center
		   Rect bounds = new Rect();
		   paint.getTextBounds(text, 0, text.length(), bounds);
		   // The text is centered by its measured bounds: a 200 by 30 label gives x = (320-200)/2
		   // = 60 and baseline y = (240+30)/2 = 135.
		   int x = (bitmap.getWidth() - bounds.width())/2;
		   int y = (bitmap.getHeight() + bounds.height())/2;

		   canvas.drawText(text, x, y, paint);

		   return bitmap;
		   
		   }
	    
	 
	private class PlaceholderTask extends
              CustomAsyncTask<String, Void, Bitmap> {
	  int start, end;
      SpanStack stack;
      SpannableStringBuilder builder;
      ClickableSpan clickSpan;

	    public PlaceholderTask(SpannableStringBuilder builder, int start, int end, SpanStack stack, ClickableSpan clickSpan) {
	      this.clickSpan = clickSpan;
	      this.start = start;
	      this.end = end;
	      this.stack = stack;
	      this.builder = builder;
	  }

      @Override
      protected void onPreExecute() {
          super.onPreExecute();
      }

      @Override
      protected Bitmap doInBackground(String... url) {
    	  // url[0] is the src passed to execute, and only its host text is drawn.
    	  return drawTextToBitmap(getHostName.getHost(url[0]));
      }

      @Override
      protected void onPostExecute(Bitmap result) {
          super.onPostExecute(result);
    	  placeholder = new BitmapDrawable(result);
  		placeholder.setBounds(0, 0, result.getWidth(), result.getHeight());
  		// Both spans cover start to end + 1, so they include the character appended in
  		// handleTagNode when end was the builder's length.
  		builder.setSpan(new ImageSpan(placeholder), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  		builder.setSpan(clickSpan, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
          ((SurfPreviewActivity)context).refreshTextView();
      }
  }
	

   
}
