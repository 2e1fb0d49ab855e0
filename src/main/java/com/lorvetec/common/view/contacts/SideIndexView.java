/*
 * Draws a vertical column of index labels and turns touches on it into callbacks naming the label
 * under the finger. layoutLetters spaces the labels to fit the view's height and centers the
 * column, onDraw paints them with the selected one in its own paint, and dispatchTouchEvent maps a
 * touch's y to a label index through indexAt. setNavigators must be called before the view is
 * first sized or drawn, and a listener set before the first touch, because letters and listener
 * are read without null checks.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class SideIndexView
    extends View {

    public interface OnTouchingLetterChangedListener {

        void onTouchDown(String s);
        void onTouchUp(String s);
        void onTouchMove(String s);
    }

    private OnTouchingLetterChangedListener listener;

    private List<String> letters;
    private float cellSize;
    private float maxCellSize;
    private float cellStep;
    /**
     * Starts at 0, so the first label is drawn with selectedPaint until a touch ends or moves
     * elsewhere.
     */
    private int selectedIndex;

    private float topOffset;// 绘制区域顶端与View顶端的距离
    private float bottomBound;

    private Paint normalPaint;
    private Paint selectedPaint;
    private int letterWidth;
    private int letterHeight;

    public SideIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A letter is as tall as the paint's text, and the gap between letters is at most one letter.
        this.letterHeight = (int) normalPaint.getTextSize();
        this.maxCellSize = this.letterHeight;
    }

    private void layoutLetters() {
        int height = this.getHeight();
        if (height <= 0)
            return;
        // The height left after n labels is shared among n + 1 gaps in int arithmetic, then capped
        // at one label height. Example: a height of 500 and 20 labels of height 12 give (500 -
        // 240) / 21 = 12, so cellStep is 24, topOffset is (500 - 480) / 2 = 10 and bottomBound is
        // 490.
        float cellSize = (height - this.letters.size() * this.letterHeight) / (this.letters.size() + 1);
        this.cellSize = cellSize > this.maxCellSize ? this.maxCellSize : cellSize;
        this.cellStep = this.letterHeight + this.cellSize;
        this.topOffset = (height - this.cellStep * this.letters.size()) / 2;// 保持绘制框整体的垂直居中
        this.bottomBound = height - topOffset;
        this.invalidate();
    }

    private OnTouchingLetterChangedListener getDummyListener() {
        return new OnTouchingLetterChangedListener() {

            @Override
            public void onTouchDown(String s) {
            }

            @Override
            public void onTouchUp(String s) {
            }

            @Override
            public void onTouchMove(String s) {
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int motionY = indexAt(event.getY());
        // Touches above topOffset or at or below bottomBound are consumed but produce no callback.
        if (motionY == -1)// 触点不在字母区域内
            return true;
        switch (event.getAction()) {
            // Down reports the label but leaves the highlight alone; up and cancel move the
            // highlight and then report. Move reports only when the index changes, so dragging
            // within one label fires no repeats.
            case MotionEvent.ACTION_DOWN:
                this.listener.onTouchDown(this.letters.get(motionY));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (selectedIndex != motionY) {
                    this.selectedIndex = motionY;
                    this.invalidate();
                }
                this.listener.onTouchUp(this.letters.get(motionY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.selectedIndex != motionY) {
                    this.listener.onTouchMove(this.letters.get(motionY));
                    this.selectedIndex = motionY;
                    this.invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float CenterX = (this.getWidth() - this.letterWidth) / 2;
        // The half-gap offset plus letterHeight puts each label's baseline at the bottom of its
        // label box inside the cell. With the example from layoutLetters, label 0 gets a baseline
        // of (int)(10 + 6) + 12 = 28.
        int diff = (int)(this.topOffset + this.cellSize / 2);
        for (int i = 0; i < letters.size(); i++) {
            float centerY = this.cellStep * i + diff;
            if (i == this.selectedIndex) {
                canvas.drawText(this.letters.get(i), CenterX, centerY + this.letterHeight, selectedPaint);
            }
            else {
                canvas.drawText(this.letters.get(i), CenterX, centerY + this.letterHeight, this.normalPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Spacing depends on the height, so it is recomputed whenever the view is resized.
        this.layoutLetters();
    }

    public void setNavigators(List<String> navigators) {
        this.letters = navigators;
        this.layoutLetters();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    private int indexAt(float y) {
        // Example with topOffset 10 and cellStep 24: y = 100 gives floor(90 / 24) = 3, and y = 5
        // gives -1.
        return y >= this.topOffset && y < bottomBound ? ((int)Math.floor((y - this.topOffset) / this.cellStep)) : -1;
    }
}
