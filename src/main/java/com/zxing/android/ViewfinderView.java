package com.zxing.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.b2b.dchyy.R;

/** 扫描框：预览中间的方框，R.drawable.qr_scan_line 在框里从上往下扫 */
public class ViewfinderView extends View {
    private final Drawable scanLine;
    private final Paint framePaint = new Paint();
    private int lineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scanLine = ContextCompat.getDrawable(context, R.drawable.qr_scan_line);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int side = Math.min(getWidth(), getHeight()) * 2 / 3;
        if (side <= 0) {
            return;
        }
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
        // Example: with a side of 600 the offset runs 6, 12, …, 594 and then 0, so the line's top
        // never leaves the frame.
        lineOffset = (lineOffset + 6) % side;
        scanLine.setBounds(left, top + lineOffset, left + side, top + lineOffset + scanLine.getIntrinsicHeight());
        scanLine.draw(canvas);
        postInvalidateDelayed(20);
    }
}
