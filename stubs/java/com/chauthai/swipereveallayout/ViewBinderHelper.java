// Stands in for swipe-reveal-layout's ViewBinderHelper: keeps each row's open state by id across recycling.
package com.chauthai.swipereveallayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Open states live only in memory here; the library's helper also offers saveStates and
 * restoreStates to keep them in a Bundle.
 */
public class ViewBinderHelper {
    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void bind(SwipeRevealLayout layout, String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.helper = null;
        if (openIds.contains(id)) layout.open(false);
        else layout.close(false);
        layout.helper = this;
        layout.key = id;
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    void onStateChanged(SwipeRevealLayout layout, boolean open) {
        if (!open) {
            openIds.remove(layout.key);
            return;
        }
        if (openOnlyOne) {
            for (String id : new ArrayList<>(openIds)) {
                openIds.remove(id);
                SwipeRevealLayout other = layouts.get(id);
                if (other != null && other != layout) other.close(true);
            }
        }
        openIds.add(layout.key);
    }
}
