/*
 * A TextView that paints a grey border after its normal drawing. The border is either a stroked
 * rectangle inset by an eighth on each side, or any mix of single edge lines. Five boolean styled
 * attributes, read once in the constructor, choose which.
 */
package com.lanviren.cloudscan.virusscan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanviren.cloudscan.R;

public class BorderTextView extends TextView {
    boolean borders = false;
    boolean borderLeft = false;
    boolean borderTop = false;
    boolean borderRight = false;
    boolean borderBottom = false;
    String borderColor = "#8d8d8d";

    public BorderTextView(Context context) {
        this(context, null);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by position in R.styleable.BorderTextView, with indices 0 to 4
        // feeding the five flags in order. Each flag is false when its attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        borders = typedArray.getBoolean(0, false);
        borderLeft = typedArray.getBoolean(1, false);
        borderTop = typedArray.getBoolean(2, false);
        borderRight = typedArray.getBoolean(3, false);
        borderBottom = typedArray.getBoolean(4, false);
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw puts the border on top of the text and background.
        super.draw(canvas);
        Paint paint = new Paint();
        int color = paint.getColor();
        paint.setColor(Color.parseColor(borderColor));
        if (borders) {
            int h = this.getHeight();
            int w = this.getWidth();
            paint.setStyle(Paint.Style.STROKE);
            // The inset comes from integer division: a 160×80 view gets a rectangle from (20,10)
            // to (140,70).
            canvas.drawRect(w / 8, h / 8, w * 7 / 8, h * 7 / 8, paint);
        } else {
            if (borderLeft) {
                // Edge lines use width-1 and height-1 so the right and bottom strokes land on the
                // last pixel column and row inside the view.
                canvas.drawLine(0, 0, 0, this.getHeight() - 1, paint);
            }
            if (borderTop) {
                canvas.drawLine(0, 0, this.getWidth() - 1, 0, paint);
            }
            if (borderRight) {
                canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1, this.getHeight() - 1, paint);
            }
            if (borderBottom) {
                canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paint);
            }
        }
        paint.setColor(color);
    }
}
