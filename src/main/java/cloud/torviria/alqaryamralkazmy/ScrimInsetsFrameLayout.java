/*
 * A FrameLayout that paints a drawable, read from the insetForeground attribute, over the strips
 * covered by the system window insets. fitSystemWindows stores a copy of the insets, turns drawing
 * on when a scrim exists and posts a redraw; draw then paints the children first and the scrim
 * over the top, bottom, left and right strips. The scrim's callback is tied to this view only
 * while it is attached to a window.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

  /**
   * Null when the attribute is unset; then draw paints nothing extra.
   */
  private Drawable scrim;
  private Rect insets;
  /**
   * Reused for all four strips on every draw, so no Rect is allocated per frame.
   */
  private Rect bounds = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Only the scrim drawable of the styleable is read.
    TypedArray typedArrayAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle,
        0);
    if (typedArrayAttributes == null)
      return;
    scrim = typedArrayAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

    typedArrayAttributes.recycle();

    // Drawing starts off; fitSystemWindows turns it on once insets arrive and a scrim exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if (insets != null && scrim != null) {
      int savedCount = canvas.save();
      // Shifting by the scroll offset keeps the strips fixed to the view's edges while its content
      // scrolls.
      canvas.translate(getScrollX(), getScrollY());
      // Top
      bounds.set(0, 0, width, insets.top);
      scrim.setBounds(bounds);
      scrim.draw(canvas);
      // Bottom
      bounds.set(0, height - insets.bottom, width, height);
      scrim.setBounds(bounds);
      scrim.draw(canvas);
      // Left
      bounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(bounds);
      scrim.draw(canvas);
      // Right
      bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(bounds);
      scrim.draw(canvas);
      canvas.restoreToCount(savedCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The stored copy does not depend on the Rect passed in; returning true consumes the insets
    // instead of passing them on to the children.
    this.insets = new Rect(insets);
    setWillNotDraw(scrim == null);
    ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrim != null) {
      // The callback lets the scrim invalidate this view when it changes; it is cleared on detach
      // so the drawable stops referring to a detached view.
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {
    
  }
}
