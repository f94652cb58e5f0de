package com.zenralix.parallel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a stack of bitmap layers, first added at the bottom. Layers are changed by their owner,
 * which then calls notifyUpdate to redraw.
 */
public class MultiLayerImageView extends View {

    private final List<Layer> layers = new ArrayList<Layer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public MultiLayerImageView(Context context) {
        super(context);
    }

    public MultiLayerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
        invalidate();
    }

    public void removeAllLayers() {
        layers.clear();
        invalidate();
    }

    public void notifyUpdate() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Layer layer : layers) {
            if (layer.alpha > 0) {
                paint.setAlpha(layer.alpha);
                layer.draw(canvas, paint);
            }
        }
    }

    /**
     * A layer with an opacity from 0 (not drawn) to 255.
     */
    public abstract static class Layer {
        int alpha;

        Layer(int alpha) {
            this.alpha = alpha;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        abstract void draw(Canvas canvas, Paint paint);
    }

    /**
     * A bitmap stretched into a rectangle. It can be scaled across round pivotX (from its left
     * edge), and clipped: of the clip range, which stands for the whole bitmap, only the first
     * clipHeight is drawn.
     */
    public static class ImageLayer extends Layer {
        final Rect rect;
        Bitmap bitmap;
        private float scale = 1f;
        private int pivotX;
        private int clipStart;
        private int clipEnd;
        private int clipHeight;
        private final Rect src = new Rect();

        public ImageLayer(Rect rect, Bitmap bitmap, int alpha) {
            super(alpha);
            this.rect = new Rect(rect);
            this.bitmap = bitmap;
            clipEnd = rect.height();
            clipHeight = rect.height();
        }

        public int getLeft() {
            return rect.left;
        }

        public int getTop() {
            return rect.top;
        }

        public int getHeight() {
            return rect.height();
        }

        public void setHeight(int height) {
            rect.bottom = rect.top + height;
        }

        public void moveTo(int left, int top) {
            rect.offsetTo(left, top);
        }

        public void moveToY(int top) {
            rect.offsetTo(rect.left, top);
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public void setPivotX(int pivotX) {
            this.pivotX = pivotX;
        }

        public void setClipRange(int start, int end) {
            clipStart = start;
            clipEnd = end;
        }

        public void setClipHeight(int clipHeight) {
            this.clipHeight = clipHeight;
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            int range = clipEnd - clipStart;
            if (bitmap == null || rect.isEmpty() || range <= 0 || clipHeight <= 0 || scale == 0) {
                return;
            }
            int rows = Math.min(bitmap.getHeight(), bitmap.getHeight() * clipHeight / range);
            if (rows <= 0) {
                return;
            }
            src.set(0, 0, bitmap.getWidth(), rows);
            int save = canvas.save();
            canvas.scale(scale, 1f, rect.left + pivotX, rect.exactCenterY());
            canvas.drawBitmap(bitmap, src, rect, paint);
            canvas.restoreToCount(save);
        }
    }

    /**
     * A bitmap into a rectangle, taking from the bitmap only a centred strip originWidth wide.
     */
    public static class ImageOriginRectLayer extends Layer {
        private final Rect rect;
        private final Bitmap bitmap;
        private int originWidth;
        private final Rect src = new Rect();

        public ImageOriginRectLayer(Rect rect, Bitmap bitmap, int alpha) {
            super(alpha);
            this.rect = new Rect(rect);
            this.bitmap = bitmap;
            originWidth = bitmap == null ? 0 : bitmap.getWidth();
        }

        public int getOriginWidth() {
            return originWidth;
        }

        public void setOriginWidth(int originWidth) {
            this.originWidth = originWidth;
        }

        public void setTop(int top) {
            rect.top = top;
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            if (bitmap == null || rect.isEmpty() || originWidth <= 0) {
                return;
            }
            int width = Math.min(originWidth, bitmap.getWidth());
            int left = (bitmap.getWidth() - width) / 2;
            src.set(left, 0, left + width, bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paint);
        }
    }

    /**
     * A bitmap's top sourceHeight rows drawn into a rectangle, turned about its horizontal centre
     * line by a rotation in degrees (90 is edge-on).
     */
    public static class ImageMatrixRectLayer extends Layer {
        private final Rect rect;
        private Bitmap bitmap;
        private int sourceHeight;
        private int rotation;
        private final Rect src = new Rect();
        private final Camera camera = new Camera();
        private final Matrix matrix = new Matrix();

        public ImageMatrixRectLayer(Rect rect, Bitmap bitmap, int alpha) {
            super(alpha);
            this.rect = new Rect(rect);
            setBitmap(bitmap);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            sourceHeight = getBitmapHeight();
        }

        public int getBitmapHeight() {
            return bitmap == null ? 0 : bitmap.getHeight();
        }

        public int getRectHeight() {
            return rect.height();
        }

        public void setSourceHeight(int sourceHeight) {
            this.sourceHeight = sourceHeight;
        }

        public void setTop(int top) {
            rect.top = top;
        }

        public void setBottom(int bottom) {
            rect.bottom = bottom;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            int rows = Math.min(sourceHeight, getBitmapHeight());
            if (bitmap == null || rect.isEmpty() || rows <= 0) {
                return;
            }
            src.set(0, 0, bitmap.getWidth(), rows);
            camera.save();
            camera.rotateX(rotation);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-rect.exactCenterX(), -rect.exactCenterY());
            matrix.postTranslate(rect.exactCenterX(), rect.exactCenterY());
            int save = canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, src, rect, paint);
            canvas.restoreToCount(save);
        }
    }
}
