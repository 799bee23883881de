/*
 * Offers two actions: reset password opens ForgotPassword, and logout sends Constants.LOGOUT
 * through UserServiceAsync and, on success, wipes local storage and restarts at the splash screen.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syvelix.ziptown.classes.UserServiceAsync;
import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.PreferenceStorage;

import org.json.JSONObject;

/**
 * Reset password and logout.
 */
public class Settings extends Fragment {
    ProgressDialog progressDialog;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        Button resetPassword = (Button) view.findViewById(R.id.reset_password);
        Button logout = (Button) view.findViewById(R.id.logout);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForgotPassword.class);
                // This extra is the only thing that sets this launch apart from a plain start of
                // ForgotPassword.
                intent.putExtra("setting", "setting");
                startActivity(intent);
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new UserServiceAsync(getActivity(), Constants.LOGOUT, progressDialog) {
                    @Override protected void onSuccess(JSONObject data_object) {
                        // Storage is cleared before the splash screen starts, so the new screen
                        // reads the cleared values.
                        PreferenceStorage.clearStorage(context);
                        Intent intent = new Intent(context, SplashScreenActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops every activity in the current
                        // task, so Back cannot return to the signed-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }.execute(Constants.API_URL);
            }
        });
        return view;
    }
}
