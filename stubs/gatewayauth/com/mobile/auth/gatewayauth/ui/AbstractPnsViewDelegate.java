/*
 * Stand-in for the carrier one-tap login SDK (not served by any registry): the app's hook on its
 * custom layout, called once the layout is inflated into the login page.
 */
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View rootView;

    public abstract void onViewCreated(View view);

    /**
     * Finds a view in the inflated custom layout.
     */
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Called by the login page with the inflated layout.
     */
    public void attach(View view) {
        rootView = view;
        onViewCreated(view);
    }
}
