/*
 * View that strokes a hatch pattern across its whole area in one colour. value picks horizontal
 * (0), vertical (1), rising (2), falling (3), grid (4) or crossed (5) lines; any other value draws
 * nothing. The line gap and stroke width are in density-scaled pixels, 4dp and 1dp by default.
 * onSizeChanged records the size the pattern methods read, so before the first layout width and
 * height are 0 and nothing is drawn. Each setter invalidates the view so it redraws.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class InvertStyleView extends View {
    private Paint paint;

    private int width;
    private int height;
    private float density;

    private int color = Color.BLACK;

    private int value = 0;
    /**
     * Gap between parallel lines in pixels; setSpacing takes it in dp.
     */
    private float spacing;

    public InvertStyleView(Context context) {
        this(context, null, 0);
    }

    public InvertStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvertStyleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        density = context.getResources().getDisplayMetrics().density;

        this.paint = new Paint(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * density);
        spacing = 4.0f * density;
    }

    private void drawDiagonalLines(Canvas canvas) {
        // Diagonal step is spacing/0.8, e.g. 80 px width with 4 px spacing gives 20 lines. A width
        // below one step gives 0, so nothing is drawn.
        int numberX = (int) (((double) width) / (spacing / 0.8));
        if (numberX == 0) {
            return;
        }
        // width / numberX is integer division, so the step is a whole number of pixels: a width of
        // 90 with 4 px spacing gives numberX 18 and a step of 5.
        float sacpingStep = width / numberX;

        float begin = 0;
        for (int i = 0; i < numberX; i++) {
            // One line starts on the top edge and runs down to the right edge; its mirror starts
            // on the left edge. In a square view both are 45-degree lines that fill the two
            // halves, working outward from the main diagonal.
            canvas.drawLine(begin, 0, width, height - begin, paint);
            canvas.drawLine(0, begin, width - begin, height, paint);

            begin += sacpingStep;
        }
    }

    private void drawGrid(Canvas canvas) {
        // Both line families take their count and offsets from the height, so the column positions
        // match the row positions.
        int numberX = (int) (height / spacing);
        // Centres the lines: a height of 30 with 4 px spacing gives 7 lines starting at (30 - 28 +
        // 4) / 2 = 3, so they fall at 3, 7, ... 27.
        float begin = (height - (numberX * spacing) + spacing) / 2;
        for (int i = 0; i < numberX; i++) {
            canvas.drawLine(0, begin, width, begin, paint);
            canvas.drawLine(begin, 0, begin, height, paint);

            begin += spacing;
        }
    }

    private void drawHorizontalLines(Canvas canvas) {
        int numberX = (int) (height / spacing);
        float begin = (height - (numberX * spacing) + spacing) / 2;
        for (int i = 0; i < numberX; i++) {
            canvas.drawLine(0, begin, width, begin, paint);

            begin += spacing;
        }
    }

    private void drawCrossHatch(Canvas canvas) {
        int numberX = (int) (((double) width) / (spacing / 0.8));
        if (numberX == 0) {
            return;
        }
        float sacpingStep = width / numberX;

        float begin = 0;
        float begin1 = sacpingStep;
        // This loop makes one more pass than the single-direction patterns. begin1 runs one step
        // ahead of begin and draws the rising family.
        for (int i = 0; i < numberX + 1; i++) {
            canvas.drawLine(begin, 0, width, height - begin, paint);
            canvas.drawLine(0, begin, width - begin, height, paint);

            canvas.drawLine(begin1, 0, 0, begin1, paint);
            canvas.drawLine(width, begin1, begin1, height, paint);

            begin += sacpingStep;
            begin1 += sacpingStep;
        }
    }

    private void drawBackSlashLines(Canvas canvas) {
        int numberX = (int) (((double) width) / (spacing / 0.8));
        if (numberX == 0) {
            return;
        }
        float sacpingStep = width / numberX;

        float begin = sacpingStep;
        for (int i = 0; i < numberX; i++) {
            // Each pair cuts off a top-left corner and the matching bottom-right corner; with a
            // step of 5, the first line joins (5, 0) to (0, 5).
            canvas.drawLine(begin, 0, 0, begin, paint);
            canvas.drawLine(width, begin, begin, height, paint);

            begin += sacpingStep;
        }
    }

    private void drawVerticalLines(Canvas canvas) {
        int numberX = (int) (width / spacing);
        // Uses the same centring as drawHorizontalLines, but across the width.
        float begin = (width - (numberX * spacing) + spacing) / 2;
        for (int i = 0; i < numberX; i++) {
            canvas.drawLine(begin, 0, begin, height, paint);

            begin += spacing;
        }
    }

    public int getColor() {
        return color;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (value) {
        case 0: {
            drawHorizontalLines(canvas);
        }
            break;
        case 1: {
            drawVerticalLines(canvas);
        }
            break;
        case 2: {
            drawBackSlashLines(canvas);
        }
            break;
        case 3: {
            drawDiagonalLines(canvas);
        }
            break;
        case 4: {
            drawGrid(canvas);
        }
            break;
        case 5: {
            drawCrossHatch(canvas);
        }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        this.paint.setColor(color);

        invalidate();
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing * density;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;

        invalidate();
    }

}
