// Stands in for duo-navigation-drawer's DuoDrawerToggle: the toolbar's menu button opens and closes a DuoDrawerLayout.
package nl.psdcompany.duonavigationdrawer.widgets;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout;

public class DuoDrawerToggle implements DrawerLayout.DrawerListener {
    private final DuoDrawerLayout drawer;
    private final Toolbar toolbar;
    private final DrawerArrowDrawable arrow;
    private final int openRes, closeRes;

    public DuoDrawerToggle(Activity activity, final DuoDrawerLayout drawer, Toolbar toolbar, int openRes, int closeRes) {
        this.drawer = drawer;
        this.toolbar = toolbar;
        this.openRes = openRes;
        this.closeRes = closeRes;
        arrow = new DrawerArrowDrawable(toolbar.getContext());
        toolbar.setNavigationIcon(arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen()) drawer.closeDrawer();
                else drawer.openDrawer();
            }
        });
        syncState();
    }

    public void syncState() {
        boolean open = drawer.isDrawerOpen();
        arrow.setProgress(open ? 1 : 0);
        toolbar.setNavigationContentDescription(open ? closeRes : openRes);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        arrow.setProgress(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
