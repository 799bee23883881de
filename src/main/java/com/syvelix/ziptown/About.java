/*
 * Builds a static info screen: the inflated layout gets the app's label and version name from the
 * PackageManager, and five views each open a fixed link in whatever app handles ACTION_VIEW for
 * it.
 */
package com.syvelix.ziptown;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvelix.ziptown.utils.Constants;

/**
 * The app's name and version, and links to its web pages.
 */
public class About extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        TextView name = (TextView) view.findViewById(R.id.about_app_name);
        TextView version = (TextView) view.findViewById(R.id.app_version);
        PackageManager packageManager = getActivity().getPackageManager();
        name.setText(packageManager.getApplicationLabel(getActivity().getApplicationInfo()));
        try {
            // versionName comes from the package's own PackageInfo, fetched with flags 0; on
            // NameNotFoundException the version view keeps whatever text the layout gave it.
            version.setText("Version " + packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        openOnClick(view.findViewById(R.id.website), Constants.WebSite);
        openOnClick(view.findViewById(R.id.privacy), Constants.Privacy);
        openOnClick(view.findViewById(R.id.terms), Constants.TermCondition);
        openOnClick(view.findViewById(R.id.facebook), Constants.FaceBookURL);
        openOnClick(view.findViewById(R.id.play_store), Constants.PlayStoreUrl);
        return view;
    }

    /**
     * Clicking link fires a view intent for url; url is final so the anonymous listener can
     * capture it, and Uri.parse runs at click time, not here.
     */
    private void openOnClick(View link, final String url) {
        link.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
