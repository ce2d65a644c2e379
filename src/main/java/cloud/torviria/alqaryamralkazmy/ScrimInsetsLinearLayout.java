/*
 * A LinearLayout with the same scrim behaviour as ScrimInsetsFrameLayout, reading its drawable
 * from that class's styleable. Insets received in fitSystemWindows are copied and trigger a
 * redraw, and draw paints the scrim over the four inset strips after the children. The drawable's
 * callback points at this view only while it is attached.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

  private Drawable scrim;
  private Rect insets;
  private Rect bounds = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  /**
   * Reads the insetForeground drawable and recycles the TypedArray; drawing stays off until
   * fitSystemWindows enables it.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray typedArrayAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle,
        0);
    if (typedArrayAttributes == null)
      return;
    scrim = typedArrayAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

    typedArrayAttributes.recycle();

    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    // Nothing is painted before any insets have been received or when no scrim is set.
    if (insets != null && scrim != null) {
      int savedCount = canvas.save();
      // Translating by the scroll offset pins the strips to the visible edges.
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
    this.insets = new Rect(insets);
    setWillNotDraw(scrim == null);
    ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrim != null) {
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing the callback on detach drops the drawable's reference back to this view.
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
