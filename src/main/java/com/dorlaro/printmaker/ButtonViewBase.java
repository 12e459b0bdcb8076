/*
 * Lays out one to five equal-size buttons in a row along the bottom of a canvas, draws them from
 * two bitmaps, and maps touch points back to button IDs. The constructor scales the button bitmap
 * by screen width over canvas width, then fills ButtonPositionConfiguration with one Rect per
 * slot, centred on canvasSizeX/2. Subclasses implement DrawButtons, which onDraw calls, and call
 * DrawSingleButton per slot there; that call stores the slot's ID in ButtonIDConfiguration, which
 * WhichButtonPressed reads, so a slot reports -1 until it has been drawn.
 */
package com.dorlaro.printmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public abstract class ButtonViewBase extends View {

    int NumButtons = 0;
    int canvasSizeX = 0;
    int canvasSizeY = 0;
    int buttonBitmapWidth = 0;
    int buttonBitmapHeight = 0;
    int scaledBitmapWidth = 0;
    int scaledBitmapHeight = 0;

    /**
     * Screen pixels per canvas unit, applied to both bitmap axes so the button keeps its aspect
     * ratio.
     */
    float m_scaleWidth  = 0;
    float m_scaledTextSize = 0;
    int m_screenWidth = 0;
    int screenCenter = 0;

    /**
     * Gap between adjacent buttons; for even counts halfButtonSpacer sits on each side of the
     * centre line.
     */
    final int buttonSpacer = 2;
    final int halfButtonSpacer = 1;

    Bitmap BlueButton = null;
    Bitmap GreyButton = null;

    /**
     * One Rect per slot, indexed by position from left to right.
     */
    ArrayList<Rect> ButtonPositionConfiguration = new ArrayList<>();

    /**
     * Parallel to ButtonPositionConfiguration; each entry is the ID last drawn in that slot, or
     * -1.
     */
    ArrayList<Integer> ButtonIDConfiguration = new ArrayList<>(5);

    Paint paint;

    /**
     * Lays out no slots and leaves paint unset; the four-argument constructor does the setup.
     */
    public ButtonViewBase(Context context) {
        super(context);
    }

    public ButtonViewBase(Context context, int num, int x, int y) {
        super(context);
        // Preloading -1 gives set(position, ID) in DrawSingleButton an existing index and makes
        // undrawn slots report no button.
        for (int i = 0; i < num; i++) {
            ButtonIDConfiguration.add(-1);
        }
        paint = new Paint();
        NumButtons = num;
        canvasSizeX = x;
        canvasSizeY = y;

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        m_screenWidth = metrics.widthPixels;
        float densityMultiplier = metrics.density;

        // Example: a 1080-pixel screen and a 540-wide canvas give 2.0.
        m_scaleWidth = (float)m_screenWidth/canvasSizeX;

        BlueButton = BitmapFactory.decodeResource(context.getResources(),R.drawable.bluebutton);
        GreyButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.greybutton);

        buttonBitmapWidth = BlueButton.getWidth();
        buttonBitmapHeight = BlueButton.getHeight();

        screenCenter = canvasSizeX / 2;
        // With scale 2.0, a 100x40 bitmap becomes 200x80.
        scaledBitmapWidth = (int)(buttonBitmapWidth * m_scaleWidth);
        scaledBitmapHeight = (int)(buttonBitmapHeight * m_scaleWidth);

        // Converts 16 density-independent units to pixels.
        m_scaledTextSize = densityMultiplier * 16;

        // A count outside 1 to 5 adds no rects, so the view has no buttons.
        if (num == 1)
            SetupForOneButtonConfiguration(scaledBitmapWidth,scaledBitmapHeight);
        else if (num == 2)
            SetupForTwoButtonConfiguration(scaledBitmapWidth,scaledBitmapHeight);
        else if (num == 3)
            SetupForThreeButtonConfiguration(scaledBitmapWidth,scaledBitmapHeight);
        else if (num == 4)
            SetupForFourButtonConfiguration(scaledBitmapWidth,scaledBitmapHeight);
        else if (num == 5)
            SetupForFiveButtonConfiguration(scaledBitmapWidth,scaledBitmapHeight);
    }

    /**
     * Centres one button; with canvas width 540 and width 200, left is 270-100=170 and right 370.
     */
    void SetupForOneButtonConfiguration(int width, int height)
    {
        int buttonCenter = width / 2;

        int left, top, right, bottom;
        left = screenCenter - buttonCenter;
        // The bottom edge lands at canvasSizeY-1, one pixel above the canvas edge; every layout
        // uses this same top.
        top = canvasSizeY - height - 1;
        right = left + width;
        bottom = top + height;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));
    }

    void SetupForTwoButtonConfiguration(int width, int height)
    {
        int left, top, right, bottom;
        // Example with centre 270 and width 200: the left button spans 69 to 269 and the right
        // button 271 to 471, leaving a 2-pixel gap.
        left = screenCenter - halfButtonSpacer - width;
        top = canvasSizeY - height - 1;
        right = left + width;
        bottom = top + height;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter + halfButtonSpacer;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));
    }

    void SetupForThreeButtonConfiguration(int width, int height)
    {
        // The middle button is centred and each outer button sits buttonSpacer beyond it.
        int buttonHalfWidth = width / 2;

        int left, top, right, bottom;
        left = screenCenter - buttonHalfWidth - buttonSpacer - width;
        top = canvasSizeY - height - 1;
        right = left + width;
        bottom = top + height;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter - buttonHalfWidth;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter + buttonHalfWidth + buttonSpacer;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));
    }

    void SetupForFourButtonConfiguration(int width, int height)
    {
        int left, top, right, bottom;
        // The inner pair is placed as in the two-button layout, and each outer button sits
        // buttonSpacer further out.
        left = screenCenter - halfButtonSpacer - width - buttonSpacer - width;
        top = canvasSizeY - height - 1;
        right = left + width;
        bottom = top + height;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter - halfButtonSpacer - width;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter + halfButtonSpacer;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter + halfButtonSpacer + width + buttonSpacer;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));
    }

    void SetupForFiveButtonConfiguration(int width, int height)
    {
        int buttonHalfWidth = width / 2;

        int left, top, right, bottom;
        // The leftmost button is two widths and two spacers to the left of the centred middle
        // button.
        left = screenCenter - buttonHalfWidth - buttonSpacer - width - buttonSpacer - width;
        top = canvasSizeY - height - 1;
        right = left + width;
        bottom = top + height;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter - buttonHalfWidth - buttonSpacer - width;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter - buttonHalfWidth;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter + buttonHalfWidth + buttonSpacer;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));

        left = screenCenter + buttonHalfWidth + buttonSpacer + width + buttonSpacer;
        right = left + width;
        ButtonPositionConfiguration.add(new Rect(left, top, right, bottom));
    }

    Rect GetRectForButtonPosition(int position)
    {
        // ArrayList.get throws IndexOutOfBoundsException for a position at or past the slot count.
        return ButtonPositionConfiguration.get(position);
    }

    void DrawSingleButton(Canvas canvas, Paint paint, String text, int position, boolean disabled, int ID) {
        // Recording the ID here is what lets WhichButtonPressed report this button.
        ButtonIDConfiguration.set(position, ID);
        // The whole bitmap is scaled into the slot rect.
        Rect sourceRect = new Rect(0, 0, buttonBitmapWidth, buttonBitmapHeight);
        Rect buttonRect = GetRectForButtonPosition(position);

        if (disabled)
            paint.setColor(Color.DKGRAY);
        else
            paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        if (BlueButton != null && GreyButton != null)
        {
            if (disabled)
                canvas.drawBitmap(GreyButton, sourceRect, buttonRect, null);
            else
                canvas.drawBitmap(BlueButton, sourceRect, buttonRect, null);
        }

        if (disabled)
            paint.setColor(Color.GRAY);
        else
            paint.setColor(Color.BLACK);
        paint.setTextSize(m_scaledTextSize);

        float textWidth = paint.measureText(text);
        // Centres the text horizontally; the baseline sits half the text size below the slot's
        // middle, e.g. top 420, height 80, size 32 puts it at 476.
        canvas.drawText(text, buttonRect.left + (scaledBitmapWidth - textWidth) / 2, buttonRect.top + (scaledBitmapHeight + m_scaledTextSize) / 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DrawButtons(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        TouchEvent(event);
        // Returning true claims the gesture, so later events of the same touch keep coming here.
        return true;
    }

    /**
     * Checks slots from left to right after truncating the coordinates to int; Rect.contains
     * includes left and top but not right and bottom, so a point on a right or bottom edge misses.
     */
    int WhichButtonPressed(float x, float y) {
        for (int i = 0; i < ButtonPositionConfiguration.size(); i++) {
            Rect tempRect = GetRectForButtonPosition(i);
            if (tempRect.contains((int) x, (int) y)) {
                return ButtonIDConfiguration.get(i);
            }
        }
        return -1;
    }

    /**
     * Called on every onDraw; implementations are expected to call DrawSingleButton for each slot.
     */
    abstract void DrawButtons(Canvas canvas);

    /**
     * Receives every touch event this view gets.
     */
    abstract void TouchEvent(MotionEvent event);
}
