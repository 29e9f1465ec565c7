package com.beldario.appid1900.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download button of a map row: its action ("download", "cancel", ...) with the download
 * progress drawn as a fill behind the label.
 */
public class DownloadButton extends View {

    private String type = "";
    private int progress = 0;
    private boolean downloaded = false;
    private boolean update = false;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DownloadButton(Context context) {
        this(context, null);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.parseColor("#1A6856"));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 is scaled by scaledDensity, so the label follows the user's font size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * progress is in percent; downloaded marks a file on the device, update a newer one on the
     * server.
     */
    public void setType(String type, int progress, boolean downloaded, boolean update) {
        this.type = type;
        this.progress = progress;
        this.downloaded = downloaded;
        this.update = update;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!downloaded) {
            // The fill width is width * progress / 100 in float. A 300 px button at 40 gets 120
            // px. Progress is not clamped, so values above 100 are cut off at the edge.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), fillPaint);
        }
        String label = update ? type + " *" : type;
        // Adds the percent only while downloading, e.g. "download 40%". An update shows as
        // "download *".
        if (!downloaded && progress > 0) {
            label += " " + progress + "%";
        }
        // Ascent is negative and descent positive, so this baseline puts the text's middle at half
        // the height.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label, getWidth() / 2f, y, textPaint);
    }
}
