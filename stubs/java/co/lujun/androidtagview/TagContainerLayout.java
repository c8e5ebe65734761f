// Stands in for androidtagview's TagContainerLayout: tags as child views in a wrapping flow.
package co.lujun.androidtagview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TagContainerLayout extends ViewGroup {
    private Typeface typeface;
    private int tagBackgroundColor;
    private int tagBackgroundResource;
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Colour themes are not offered; tag colours come from the background setters. */
    public void setTheme(int theme) {
    }

    public void setTagBackgroundColor(int color) {
        tagBackgroundColor = color;
    }

    public void setTagBackgroundResource(int resId) {
        tagBackgroundResource = resId;
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    public void removeAllTags() {
        removeAllViews();
    }

    /**
     * Text size 14, the text colours and the 12 by 6 dp padding are fixed here; the library's
     * layout takes tag text size, colours and padding from its own attributes and setters.
     */
    public void addTag(String text) {
        final TagView tag = new TagView(getContext());
        float d = getResources().getDisplayMetrics().density;
        tag.setText(text);
        tag.setTextSize(14);
        tag.setTypeface(typeface);
        tag.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{0xFFFFFFFF, 0xFF444444}));
        tag.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (6 * d));
        if (tagBackgroundResource != 0) tag.setBackgroundResource(tagBackgroundResource);
        else tag.setBackgroundColor(tagBackgroundColor);
        tag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagClick(indexOfChild(v), tag.getText().toString());
            }
        });
        tag.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onTagLongClick(indexOfChild(v), tag.getText().toString());
                return listener != null;
            }
        });
        addView(tag);
    }

    /** Lays the tags out left to right, wrapping; returns the height used. */
    private int flow(int width, boolean place) {
        int gap = gap();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        int right = width - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            if (place) c.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight + getPaddingBottom();
    }

    /**
     * Tags are spaced 6 dp apart both along a row and between rows; the library sets these two
     * gaps separately through its horizontal and vertical interval attributes and setters.
     */
    private int gap() {
        return (int) (6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec);
        int avail = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childSpec = MeasureSpec.makeMeasureSpec(avail, MeasureSpec.AT_MOST);
        int used = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            c.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            used += c.getMeasuredWidth() + gap();
        }
        if (width == Integer.MAX_VALUE) width = used + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(flow(width, false), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l, true);
    }
}
