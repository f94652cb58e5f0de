/*
 * Builds a contact page whose email line and phone number are colored blue. The rows shown depend
 * on the device language. Taps on the email line open a mail composer through ViewUtils.sendEmail.
 * Both video rows call ViewUtils.openWebsite.
 */
package com.zenralix.parallel.ui.volunteer;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.Locale;

public final class VolunteerFragment extends Fragment implements View.OnClickListener {
    public static VolunteerFragment newInstance() {
        VolunteerFragment fragment = new VolunteerFragment();
        // Passing null leaves the fragment with no arguments; nothing in it reads any.
        Bundle args = null;
        fragment.setArguments(args);
        return fragment;
    }

    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.lbesec_fragment_volunteer, null);
        TextView volunteerEmail = (TextView) root.findViewById(R.id.tv_volunteer_email);
        final String mailEmail = getString(R.string.email_text);
        SpannableString emailSpanText = new SpannableString(mailEmail);
        // Colors the last 22 characters, so email_text must be at least 22 characters long or the
        // start index goes negative. Example: a 40-character string is colored from index 18 to
        // 40.
        emailSpanText.setSpan(new ForegroundColorSpan(Color.parseColor("#2C7CFC")),
                mailEmail.length() - 22,
                mailEmail.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        volunteerEmail.setText(emailSpanText);
        volunteerEmail.setOnClickListener(this);
        root.findViewById(R.id.vgp_youtube1).setOnClickListener(this);
        root.findViewById(R.id.vgp_youtube2).setOnClickListener(this);

        // The configuration locale can be null, so the default locale is the fallback.
        Locale locale = getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        final String language = locale.getLanguage();
        // Arabic shows two extra rows, Italian hides the weixin row, and every other language
        // keeps it and colors its number.
        if (TextUtils.equals("ar", language)) {
            root.findViewById(R.id.vgp_scbm).setVisibility(View.VISIBLE);
            root.findViewById(R.id.vgp_fjsm).setVisibility(View.VISIBLE);
        } else if (TextUtils.equals("it", language)) {
            root.findViewById(R.id.vgp_weixin).setVisibility(View.GONE);
        } else {
            TextView wx = (TextView) root.findViewById(R.id.vgp_weixin);
            String wxTitle = getString(R.string.about_wx);
            // Colors 15 characters starting at "+86", so about_wx must contain "+86" with at least
            // 12 characters after it. Example: "+86" at index 10 colors indices 10 to 25.
            int start = wxTitle.indexOf("+86");
            int end = start+15;
            SpannableString emailSpanText1 = new SpannableString(wxTitle);
            emailSpanText1.setSpan(new ForegroundColorSpan(Color.parseColor("#2C7CFC")),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            wx.setText(emailSpanText1);
        }
        return root;
    }

    @Override
    public final void onClick(View v) {
        // Taps on any other view fall through to the default branch and do nothing.
        switch (v.getId()) {
        case R.id.tv_volunteer_email:
            ViewUtils.sendEmail(getActivity(), "feedback@mail.example", getString(R.string.email));
            break;
        case R.id.vgp_youtube1:
        case R.id.vgp_youtube2:
            ViewUtils.openWebsite(getActivity());
            break;
        default:
            break;
        }
    }
}
