/*
 * Replaces what an activity's support action bar shows with an inflated top_bar layout, puts the
 * given text into its top_txt view, and returns that view to the caller.
 */
package com.syvelix.ziptown.utils;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvelix.ziptown.R;

public class HeaderTitle {

    public static View setHeader(String name,AppCompatActivity mActivity)
    {

        // The layout is inflated through the action bar's themed context so that it picks up the
        // action bar's styling. The activity must have a support action bar, or this call throws.
        LayoutInflater mInflater = (LayoutInflater) mActivity.getSupportActionBar().getThemedContext().getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent. Its layout params come from the setCustomView call
        // below instead.
        View mCustomView = mInflater.inflate(R.layout.top_bar, null);

        // Show only the custom view; clear logo, home, home-as-up and title flags
        mActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP
                |ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_CUSTOM);

        mActivity.getSupportActionBar().setCustomView(mCustomView,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
        TextView txt = (TextView) mCustomView.findViewById(R.id.top_txt);
        txt.setText(name);
        // The view has a parent only after setCustomView has run. That parent is cast to Toolbar,
        // so the action bar must be backed by one, and zero insets let the view span the full
        // width.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        return  mCustomView;
    }
}
