/*
 * After the normal DrawerLayout measure, measures every child whose gravity has a left or right
 * bit again, at exactly the layout's own measured width and height. The drawer therefore fills the
 * whole width instead of keeping DrawerLayout's usual margin. The content child has no horizontal
 * gravity and keeps its first measurement.
 */
package kr.co.mimetor.happynewyear.core.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * A DrawerLayout whose drawer takes the full width instead of leaving a margin.
 */
public class FullDrawerLayout extends DrawerLayout {

    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((((LayoutParams) child.getLayoutParams()).gravity & (Gravity.LEFT | Gravity.RIGHT)) != 0) {
                child.measure(width, height);
            }
        }
    }
}
