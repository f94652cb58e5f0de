/*
 * Shows the permissions still denied in a three-column grid with a single grant button. The
 * activity passes the list in through setPermissions and registers a listener. Tapping the button
 * hands the last stored list to that listener and hides the view. Every constructor calls init,
 * which inflates the layout into this view and wires the button and the grid.
 */
package com.zenralix.parallel.sdkui.transsion;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.permission.PermissionItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class PermissionGuideView extends RelativeLayout implements View.OnClickListener {

    private TextView mBtnGrant;
    private RecyclerView mRvPermissions;
    private PermissionItemAdapter mRvAdapter;
    /**
     * Holds the last non-empty list passed to setPermissions, as the same reference; it is null
     * until then, and a later null or empty call keeps the previous list.
     */
    private List<String> mNoGrantPermissions;

    public void setPermissionGuideListener(PermissionGuideListener permissionGuideListener) {
        this.mPerGuideListener = permissionGuideListener;
    }

    /**
     * onClick calls it directly, so it must be set before the button can be tapped.
     */
    private PermissionGuideListener mPerGuideListener;

    public PermissionGuideView(Context context) {
        super(context);
        init();
    }
    public PermissionGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public PermissionGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With attachToRoot true, inflate adds the layout as a child and returns this view itself,
        // so the RelativeLayout cast holds.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_permission_guide, this, true);
        mBtnGrant = (TextView) layout.findViewById(R.id.btn_grant);

        Resources resources = getContext().getResources();
        // getIdentifier returns 0 when the framework resource is absent, so the > 0 checks fall
        // back to no navigation bar and a height of 0.
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        //获取NavigationBar是否存在
        boolean hasNavBar = resourceId > 0 ? resources.getBoolean(resourceId) : false;
        //获取NavigationBar的高度
        int height = 0;
        if (hasNavBar) {
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = resources.getDimensionPixelSize(resourceId);
            }
        }

        mBtnGrant.setOnClickListener(this);

        setupRecyclerView(layout);
    }

    private void setupRecyclerView(RelativeLayout layout) {
        mRvPermissions = (RecyclerView) layout.findViewById(R.id.rv_permission);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRvPermissions.setLayoutManager(gridLayoutManager);

        mRvAdapter = new PermissionItemAdapter(getContext());
        mRvPermissions.setAdapter(mRvAdapter);
    }

    public void setPermissions(ArrayList<String> permissions) {
        if (permissions != null && permissions.size() > 0) {
            mNoGrantPermissions = permissions;
            // The adapter receives the same list object that is stored above.
            mRvAdapter.setItems(permissions);
        }
    }

    @Override
    public void onClick(View v) {
        // If setPermissions never received a non-empty list, the listener is passed null.
        mPerGuideListener.onPermissionsRequested(mNoGrantPermissions);
        setVisibility(GONE);
    }

    public interface PermissionGuideListener {

        void onPermissionsRequested(List<String> perms);
    }
}
