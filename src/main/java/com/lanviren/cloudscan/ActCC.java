/*
 * Custom view that draws a scan progress value as centred text and, once marked finished, switches
 * to a finishing image with a total-cleared line under it. Callers push the value with setVal,
 * store the total with setTotalCC, and switch mode with setFinish. setVal and setFinish request a
 * redraw through postInvalidate, so they can be called off the UI thread. setTotalCC does not
 * redraw, so it should run before setFinish for the total to appear.
 */
package com.lanviren.cloudscan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ActCC extends View {
	
	/**
	 * Text shown while not finished; drawn as is, so an empty string draws nothing.
	 */
	private String num = "";
	private boolean finish = false;
	private String totalcc = "";
	
	private Bitmap bmp_percent;
	private Bitmap bmp_mb;
	private Bitmap bmp_gb;
	private Bitmap bmp_kb;
	private Bitmap bmp_act;
	
	private Resources res;
	
	private Bitmap[] mb;
	
	private Paint paint;
	
	/**
	 * Chains to the three-argument constructor with null attributes and defStyle 0, where all
	 * bitmaps are decoded.
	 */
	public ActCC(Context context) {
		this(context, null);
	}
	
	public ActCC(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        res = getResources();
        
        bmp_percent = BitmapFactory.decodeResource(res, Constants.percent);
        bmp_mb = BitmapFactory.decodeResource(res, Constants.percent);
        bmp_gb = BitmapFactory.decodeResource(res, Constants.percent);
        bmp_kb = BitmapFactory.decodeResource(res, Constants.percent);
        bmp_act = BitmapFactory.decodeResource(res, Constants.act_finish);
        
        mb = new Bitmap[3];
        
        paint = new Paint();
	}
	
    public ActCC(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// Half the width also serves as the vertical centre. For example, width 200 gives x0 100,
    	// an image rect from (40,40) to (140,140) and the total text baseline at y 180.
    	int x0 = getWidth()/2;
    	
    	paint.setColor(res.getColor(R.color.scan_now_item_text));
    	paint.setTextSize(20f);

    	if (finish) {
    		canvas.drawBitmap(bmp_act, null, new Rect(x0-60, x0-60, x0+40, x0+40), paint);
    		
    		// The totalcc string is substituted into the format resource, and it is empty unless
    		// setTotalCC was called.
    		String totalText = String.format(res.getString(R.string.act_total_clear), totalcc);
    		canvas.drawText(totalText, x0-80, x0+80, paint);
    	} else {
    		canvas.drawText(num, x0-20, x0, paint);
    	}

    }
        
    public void setVal(String val) {
    	num = val;
    	postInvalidate();
    }
        
    public void setFinish() {
    	finish = true;
    	postInvalidate();
    }
    
    public void setTotalCC(String tc) {
    	totalcc = tc;
    }
    

}
