package com.zenralix.parallel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. A stroke starts on a cell, takes every cell the finger passes over (and the
 * cell it jumps across in a straight line), and ends when the finger is lifted.
 */
public class PatternView extends View {

    private static final int SIZE = 3;

    /**
     * Share of a cell's width and height, around its centre, in which a touch hits the cell.
     */
    private static final float HIT_FACTOR = 0.6f;

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    private final ArrayList<Cell> pattern = new ArrayList<Cell>(SIZE * SIZE);
    private final boolean[][] drawn = new boolean[SIZE][SIZE];
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    private boolean pathVisible = true;
    private boolean inProgress;
    private float touchX;
    private float touchY;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public void setPathVisible(boolean visible) {
        pathVisible = visible;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void setPattern(DisplayMode mode, List<Cell> cells) {
        resetPattern();
        for (Cell cell : cells) {
            pattern.add(cell);
            drawn[cell.row][cell.column] = true;
        }
        setDisplayMode(mode);
    }

    /**
     * Clears the drawing, except a stroke still being drawn: the screens post a reset when a stroke
     * starts, which runs while the finger is still down. A new stroke clears the last one itself.
     */
    public void clearPattern() {
        if (inProgress) {
            return;
        }
        resetPattern();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : drawn) {
            java.util.Arrays.fill(row, false);
        }
        inProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2;
    }

    /**
     * Index of the row (or column) whose hit band holds the coordinate, or -1.
     */
    private static int hitIndex(float pos, float start, float cellSize) {
        float band = cellSize * HIT_FACTOR;
        for (int i = 0; i < SIZE; i++) {
            float center = start + i * cellSize + cellSize / 2;
            if (Math.abs(pos - center) <= band / 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the cell under (x, y) if it is not yet in the pattern, after the cell it jumps across
     * from the last one. Returns whether the pattern grew.
     */
    private boolean detectAndAddHit(float x, float y) {
        int row = hitIndex(y, getPaddingTop(), cellHeight());
        int column = hitIndex(x, getPaddingLeft(), cellWidth());
        if (row < 0 || column < 0 || drawn[row][column]) {
            return false;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = row - last.row;
            int dColumn = column - last.column;
            int gapRow = last.row;
            int gapColumn = last.column;
            if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                gapRow = last.row + (dRow > 0 ? 1 : -1);
            }
            if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                gapColumn = last.column + (dColumn > 0 ? 1 : -1);
            }
            if (!drawn[gapRow][gapColumn]) {
                addCell(Cell.of(gapRow, gapColumn));
            }
        }
        addCell(Cell.of(row, column));
        return true;
    }

    private void addCell(Cell cell) {
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    private void handleMove(float x, float y) {
        if (!inProgress) {
            // The stroke starts with its first cell, which may come after the finger went down.
            if (hitIndex(y, getPaddingTop(), cellHeight()) < 0 || hitIndex(x, getPaddingLeft(), cellWidth()) < 0) {
                return;
            }
            inProgress = true;
            displayMode = DisplayMode.Correct;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        detectAndAddHit(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress && !pattern.isEmpty()) {
                    inProgress = false;
                    if (listener != null) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                clearPattern();
                break;
            default:
                return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cellWidth(), cellHeight()) / 10;
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.WHITE;
        if (pathVisible && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (inProgress) {
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(color);
            pathPaint.setAlpha(128);
            pathPaint.setStrokeWidth(radius);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean on = drawn[row][column];
                dotPaint.setColor(on ? color : Color.LTGRAY);
                canvas.drawCircle(centerX(column), centerY(row), on ? radius * 1.5f : radius, dotPaint);
            }
        }
    }
}
