// Replacement for the BadgeView library (com.allenliu.badgeview), which no registry serves:
// bind() wraps the target view in a FrameLayout and draws a dot of the given colour, shape
// (1 a circle, else a square) and size in dp at the gravity corner; unbind() puts the target back.
package com.allenliu.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gravity;
    private int shape;
    private int width;
    private int height;
    private int spaceX;
    private int spaceY;
    private View target;

    public BadgeView(Context context) {
        super(context);
    }

    public BadgeView setBadgeBackground(int color) {
        paint.setColor(color);
        return this;
    }

    public BadgeView setBadgeGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BadgeView setShape(int shape) {
        this.shape = shape;
        return this;
    }

    public BadgeView setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public BadgeView setSpace(int x, int y) {
        spaceX = x;
        spaceY = y;
        return this;
    }

    public BadgeView bind(View target) {
        this.target = target;
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout box = new FrameLayout(getContext());
        box.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(width), dp(height), gravity);
        badge.setMargins(dp(spaceX), dp(spaceY), dp(spaceX), dp(spaceY));
        box.addView(this, badge);
        parent.addView(box, index, params);
        return this;
    }

    public void unbind() {
        ViewGroup box = (ViewGroup) getParent();
        ViewGroup parent = (ViewGroup) box.getParent();
        int index = parent.indexOfChild(box);
        box.removeAllViews();
        parent.removeView(box);
        parent.addView(target, index, box.getLayoutParams());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the filled shape is drawn here, with no text, unlike the library's BadgeView, which
        // can also show a count or text inside the badge.
        if (shape == 1) {
            canvas.drawOval(new RectF(0, 0, getWidth(), getHeight()), paint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
