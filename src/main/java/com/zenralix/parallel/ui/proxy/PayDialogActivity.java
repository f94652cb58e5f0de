/*
 * Shows four fixed subscription plans in a vertical list. onCreate builds the PayPlan list, hides
 * the progress bar and hands the list to PayPlanAdapter. The adapter inflates view_purchase_item
 * rows and binds the title and price of each plan. It shows a struck-through original price when
 * one is given and hides that view otherwise.
 */
package com.zenralix.parallel.ui.proxy;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.widgets.smoothprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class PayDialogActivity extends LBEActivity{
    /**
     * Built in onCreate; the same list reference is passed to the adapter.
     */
    private List<PayPlan> plans;

    private RecyclerView mRecycleView;
    private CircularProgressBar mProgressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pay_dialog);
        mRecycleView = (RecyclerView) findViewById(R.id.plan_list_view);
        mProgressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        plans = new ArrayList<>();
        plans.add(new PayPlan("1 Month", "$4.99",""));
        plans.add(new PayPlan("3 Month","$9.99",""));
        plans.add(new PayPlan("6 Month","$19.99",""));
        // The first three plans pass an empty original price, which TextUtils.isEmpty treats as
        // absent, so their rows hide it. The 12-month row shows "$39.99" struck through next to
        // "$29.99".
        plans.add(new PayPlan("12 Month","$29.99","$39.99"));

        mProgressBar.setVisibility(View.GONE);

        mRecycleView.setAdapter(new PayPlanAdapter(plans));
    }

    /**
     * A plain holder of display strings; prices are shown exactly as given and never parsed.
     */
    static final class PayPlan{
        public String title;
        public String price;
        public String originalPrice;

        public PayPlan(String title, String price, String originalPrice) {
            this.title = title;
            this.price = price;
            this.originalPrice = originalPrice;
        }
    }

    /**
     * Looks up the four row views once, by their ids in view_purchase_item.
     */
    static final class PayPlanViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView priceView;
        public TextView originalPriceView;
        public TextView buyButton;
        public PayPlanViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            priceView = (TextView) itemView.findViewById(R.id.price_text_view);
            originalPriceView = (TextView) itemView.findViewById(R.id.original_price_text_view);
            buyButton = (TextView) itemView.findViewById(R.id.button_buy);
        }
    }

    /**
     * An inner class, so it can reach the enclosing activity to use as the inflater context.
     */
    public final class PayPlanAdapter extends RecyclerView.Adapter{
        private List<PayPlan> plans;
        private PayDialogActivity activity;

        public PayPlanAdapter(List<PayPlan> plans) {
            this.activity = PayDialogActivity.this;
            this.plans = plans;
        }

        @Override
        public final int getItemCount() {
            // Expects a non-null list; the constructor receives the activity's list.
            return plans.size();
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final PayPlanViewHolder payPlanViewHolder = (PayPlanViewHolder) holder;
            final PayPlan payPlan = plans.get(position);
            payPlanViewHolder.titleView.setText(payPlan.title);
            payPlanViewHolder.priceView.setText(payPlan.price);
            // Both branches set visibility because holders are reused; otherwise a row reused for
            // a plan without an original price would keep the old text showing.
            if(!TextUtils.isEmpty(payPlan.originalPrice)){
                payPlanViewHolder.originalPriceView.setVisibility(View.VISIBLE);
                // setFlags overwrites the paint's flag set with STRIKE_THRU_TEXT_FLAG, so the
                // original price is drawn struck through.
                payPlanViewHolder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                payPlanViewHolder.originalPriceView.setText(payPlan.originalPrice);
            }else{
                payPlanViewHolder.originalPriceView.setVisibility(View.GONE);
            }

            // Each bind sets a new listener, replacing the one left on a reused holder.
            payPlanViewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the RecyclerView as parent but does not attach, so the row gets proper
            // layout params and the RecyclerView adds it itself.
            return new PayPlanViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.view_purchase_item, parent, false));
        }
    }
}
