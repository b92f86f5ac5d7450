/*
 * Builds the menu screen: each row starts an action, with the about, protocol and language rows
 * opening their activities and the add_account row running an update check, and a label shows the
 * app's version name. All wiring happens in onViewCreated once the layout from onCreateView is
 * inflated.
 */
package com.welberen.m.authenticator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.activity.AboutActivity;
import com.welberen.m.authenticator.activity.MainActivity;
import com.welberen.m.authenticator.activity.MultilingualActivity;
import com.welberen.m.authenticator.activity.SystemProtocolActivity;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;
import com.welberen.mobile.authenticator.update.UpdateChecker;

public class MenuFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The add_account row is bound inline and triggers an update check rather than an account
        // flow.
        view.findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Casts the host activity to MainActivity, so this fragment must be hosted by
               // MainActivity or the click throws ClassCastException.
               UpdateChecker.checkUpdate(getActivity(), (MainActivity) getActivity());
            }
        });
        // Plain View lookups are enough here, since these rows only need click listeners and
        // backgrounds.
        View aboutDescTv=view.findViewById(R.id.tv_about);
        View protocolDescTv=view.findViewById(R.id.tv_protocol);
        View multilingualDescTv=view.findViewById(R.id.tv_multilingual);
        protocolDescTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getContext(), SystemProtocolActivity.class);
                startActivity(intent);
            }
        });
        aboutDescTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row starts a fresh activity on every click; nothing is passed in the
                // Intent.
                startActivity(new Intent(getContext(), AboutActivity.class));
            }
        });
        multilingualDescTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getContext(), MultilingualActivity.class);
                startActivity(intent);
            }
        });
        // Ripple backgrounds go only on the protocol and language rows; the about row gets a
        // listener but no background.
        LollipopDrawablesCompat.setBackground(protocolDescTv, R.drawable.ripple_rect_bg, null);
        LollipopDrawablesCompat.setBackground(multilingualDescTv, R.drawable.ripple_rect_bg, null);
        TextView versionCodeTv=(TextView)view.findViewById(R.id.tv_version_code);
        // Shows the string returned by UpdateChecker.getVersionName for the host activity.
        versionCodeTv.setText(UpdateChecker.getVersionName(getActivity()));
    }
}
