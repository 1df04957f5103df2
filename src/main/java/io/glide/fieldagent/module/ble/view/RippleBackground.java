package io.glide.fieldagent.module.ble.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that draws rings spreading out from its centre behind its children while the ripple
 * animation runs.
 */
public class RippleBackground extends FrameLayout {
    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0xFF1E88E5);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> invalidate());
    }

    public void startRippleAnimation() {
        if (!animator.isStarted()) animator.start();
    }

    public void stopRippleAnimation() {
        animator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!animator.isStarted()) return;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            // each ring a third of a cycle behind the one before, fading as it grows
            float phase = ((float) animator.getAnimatedValue() + i / (float) RINGS) % 1f;
            paint.setAlpha((int) (96 * (1f - phase)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * phase, paint);
        }
    }
}
