// Stands in for android-simple-tooltip's SimpleTooltip: the given layout, with the text set, in a popup by the anchor.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder builder;
    private PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        View content = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
        TextView tv = content.findViewById(builder.textViewId);
        tv.setText(builder.text);
        tv.setTextColor(builder.textColor);
        content.setBackgroundColor(builder.backgroundColor);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        if (builder.animated) popup.setAnimationStyle(android.R.style.Animation_Dialog);
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (builder.dismissOnInsideTouch && event.getAction() == MotionEvent.ACTION_UP) dismiss();
                return builder.dismissOnInsideTouch;
            }
        });
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (builder.anchor.getWidth() - content.getMeasuredWidth()) / 2;
        // Only Gravity.TOP puts the popup above the anchor, and every other gravity, START and END
        // included, shows it below with no arrow, whereas android-simple-tooltip places it on the
        // named side and draws an arrow by default.
        int y = builder.gravity == Gravity.TOP ? -(builder.anchor.getHeight() + content.getMeasuredHeight()) : 0;
        popup.showAsDropDown(builder.anchor, x, y);
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int layoutRes, textViewId, textColor, backgroundColor, gravity = Gravity.BOTTOM;
        private CharSequence text;
        private boolean dismissOnOutsideTouch = true, dismissOnInsideTouch = true, animated;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder contentView(int layoutRes, int textViewId) {
            this.layoutRes = layoutRes;
            this.textViewId = textViewId;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** The overlay over the rest of the screen is not drawn, transparent or not. */
        public Builder transparentOverlay(boolean transparent) {
            return this;
        }

        /**
         * No argument is checked, unlike android-simple-tooltip, whose build throws
         * IllegalArgumentException when the context or anchor view is missing; here a missing
         * anchor fails only later, in show.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
