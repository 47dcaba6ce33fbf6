/*
 * Holds the video layer and lays it out: centred at the video's aspect and as large as fits, or
 * filling the viewport when stretched. With a native display height the layer is laid out that
 * many pixels tall and scaled into the same box, so the picture is produced at that height.
 */
package app.prinero;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

final class VideoViewport extends FrameLayout {
    private int displayNative;
    private boolean stretch;
    private double aspect = 16 / 9d;

    VideoViewport(Context context) {
        super(context);
    }

    void configure(int displayNative, boolean stretch, double aspect) {
        this.displayNative = Math.max(0, displayNative);
        this.stretch = stretch;
        this.aspect = aspect > 0 ? aspect : 16 / 9d;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        int[] box = box(width, height);
        int[] laid = laid(box);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(laid[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(laid[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top;
        int[] box = box(width, height);
        int[] laid = laid(box);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = (width - laid[0]) / 2, y = (height - laid[1]) / 2;
            child.layout(x, y, x + laid[0], y + laid[1]);
            // A layer laid out at the native height is scaled around its centre into the box.
            child.setPivotX(laid[0] / 2f);
            child.setPivotY(laid[1] / 2f);
            child.setScaleX(laid[0] == 0 ? 1f : (float) box[0] / laid[0]);
            child.setScaleY(laid[1] == 0 ? 1f : (float) box[1] / laid[1]);
        }
    }

    /** The on-screen box: the whole viewport when stretched, else the largest fit at the aspect. */
    private int[] box(int width, int height) {
        if (stretch || width <= 0 || height <= 0) return new int[]{width, height};
        int fitWidth = (int) Math.round(height * aspect);
        return fitWidth <= width ? new int[]{fitWidth, height}
                : new int[]{width, (int) Math.round(width / aspect)};
    }

    private int[] laid(int[] box) {
        if (displayNative <= 0 || box[1] <= 0) return box;
        double ratio = stretch ? (double) box[0] / box[1] : aspect;
        return new int[]{(int) Math.round(displayNative * ratio), displayNative};
    }
}
