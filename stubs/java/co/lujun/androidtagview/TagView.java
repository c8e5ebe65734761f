// Stands in for androidtagview's TagView: one tag of a TagContainerLayout.
package co.lujun.androidtagview;

import android.content.Context;
import android.widget.TextView;

public class TagView extends TextView {
    public interface OnTagClickListener {
        void onTagClick(int position, String text);
        void onTagLongClick(int position, String text);
        void onTagCrossClick(int position);
    }

    public TagView(Context context) {
        super(context);
    }
}
