/*
 * An ImageView that acts either as a drag source or as a drop target, chosen by the draggable
 * attribute. Draggable instances start a system drag on touch-down, passing themselves as local
 * state, hide while any drag runs and reappear when it ends. Non-draggable instances report to the
 * hosting Activity through OnDragEvents.drop as soon as a drag enters them. The constructor needs
 * the context to be an Activity that implements OnDragEvents, or it throws ClassCastException.
 */
package com.raldedex.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.raldedex.R;

@SuppressLint({ "Recycle", "ClickableViewAccessibility" })
public class DraggableImage extends ImageView {
	private boolean mDraggable = false;
    private OnDragEvents mCallback;

	public DraggableImage(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DraggableView);
		// Only attributes actually set in XML are visited, so when draggable is absent mDraggable
		// keeps its false default.
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
				case R.styleable.DraggableView_draggable:
					mDraggable = a.getBoolean(attr, true);
					break;
			}
		}
		a.recycle();

		// The touch listener is attached only here, so calling setDraggable later changes how
		// onDragEvent behaves but does not add or remove the drag start.
		if (mDraggable) {
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean drag = false;

					// Only the initial touch starts a drag and consumes the event; every other
					// action returns false.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ClipData data = ClipData.newPlainText("iv", "iv : " +
								v.toString());
						// The touched view is passed as local state with no flags, so the drop
						// target can identify the source.
						DraggableImage.this.startDrag(data, new MyDragShadowBuilder(v), v, 0);
						drag = true;
					}

					return drag;
				}
			});
		}

        // Both casts can throw ClassCastException: the first one if the context is not an Activity
        // at all.
        Activity activity = (Activity) getContext();
        try {
            mCallback = (OnDragEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Debes implementar OnDragEvents en tu Activity");
        }
	}

	public void setDraggable(boolean draggable) {
		this.mDraggable = draggable;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

    /**
	 * Las imagenes arrastrables se ocultan mientras se arrastran; las no arrastrables
	 * notifican el drop en cuanto el arrastre entra en ellas.
	 */
	@Override
	public boolean onDragEvent(DragEvent event) {
		boolean dragResult = false;

        // A disabled view consumes every drag event without acting, so it neither hides nor calls
        // drop.
        if (!isEnabled()) {
            return true;
        }

		switch (event.getAction()) {
			// Returning true on DRAG_STARTED is what makes the system send this view the later
			// ENTERED and ENDED events; every enabled image opts in.
			case DragEvent.ACTION_DRAG_STARTED:
                if (mDraggable) {
                    setVisibility(INVISIBLE);
                }
                dragResult = true;
				break;

			case DragEvent.ACTION_DRAG_ENDED:
                if (mDraggable) {
                    setVisibility(VISIBLE);
                }
				break;

			// The drop is reported on entry, not on ACTION_DROP, which falls to the default branch
			// and returns false.
			case DragEvent.ACTION_DRAG_ENTERED:
				if (!mDraggable) {
                    mCallback.drop(this);
                    dragResult = true;
                }
				break;

			default:
				break;
		}
		return dragResult;
	}

    public interface OnDragEvents {
        void drop(DraggableImage view);
    }



	// Each override only delegates to super, so the shadow is the standard image of the dragged
	// view.
	private class MyDragShadowBuilder extends View.DragShadowBuilder {
        public MyDragShadowBuilder(View view) {
            super(view);
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        }
    }
}
