package com.zenralix.parallel.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zenralix.parallel.R;

/**
 * A page of text under a toolbar with a back arrow; the thanks page of About, and the base of the
 * other one-text pages.
 */
public class SpecialThanksActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getTitleRes());
        ((TextView) findViewById(R.id.text)).setText(getTextRes());
    }

    protected int getTitleRes() {
        return R.string.special_thanks_title;
    }

    protected int getTextRes() {
        return R.string.special_thanks_text;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
