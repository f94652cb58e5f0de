package com.zenralix.parallel.ui.tour;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ViewUtils;

/**
 * Asks once for a store rating, over the home screen; TourManager decides when.
 */
public class RatingGuideActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt);
        ((TextView) findViewById(R.id.title)).setText(R.string.rating_guide_message);
        bindButton(this, R.id.prompt_positive, R.string.rating_guide_rate);
        bindButton(this, R.id.prompt_negative, R.string.rating_guide_later);
    }

    /**
     * Labels a button of the prompt layout and sends its clicks to the activity.
     */
    public static <T extends Activity & View.OnClickListener> void bindButton(T activity, int id, int label) {
        Button button = (Button) activity.findViewById(id);
        button.setText(label);
        button.setOnClickListener(activity);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prompt_positive) {
            ViewUtils.rateApp(this);
        }
        finish();
    }
}
