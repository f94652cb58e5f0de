package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenralix.doubleagent.R;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.doubleagent.service.DAActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the framework's account chooser (AccountManager.newChooseAccountIntent) for a
 * virtual app: it offers the accounts of the caller's virtual user, filtered by the request's
 * "allowableAccounts" and "allowableAccountTypes". One account is returned without asking unless
 * "alwaysPromptForAccount"; with none, or when asked, an account of a chosen type is added for
 * that user. The
 * answer carries AccountManager.KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE, as the framework's does.
 */
public class ChooseTypeAndAccountActivity extends Activity {
    private static final ComponentName FRAMEWORK_CHOOSER =
            new ComponentName("android", "android.accounts.ChooseTypeAndAccountActivity");
    private static final int CHOOSE_TYPE_REQUEST = 1;
    private static final int ADD_ACCOUNT_REQUEST = 2;

    private DAActivityManager mActivityManager;
    private IntentMaker.DecodedRedirection mRedirection;
    private final List<Account> mAccounts = new ArrayList<>();

    public static boolean isChooseAccountIntent(Intent intent) {
        return FRAMEWORK_CHOOSER.equals(intent.getComponent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityManager = DAActivityManager.getInstance(this);
        mRedirection = IntentMaker.decodeActivityRedirection(getIntent());
        if (mRedirection == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent request = getIntent();
        ArrayList<Parcelable> allowableAccounts = request.getParcelableArrayListExtra("allowableAccounts");
        String[] allowableTypes = request.getStringArrayExtra("allowableAccountTypes");
        for (Account account : mActivityManager.getAccountManager().getAccounts(mRedirection.uid, null)) {
            if ((allowableAccounts == null || allowableAccounts.contains(account))
                    && (allowableTypes == null || Arrays.asList(allowableTypes).contains(account.type))) {
                mAccounts.add(account);
            }
        }
        if (mAccounts.isEmpty()) {
            chooseTypeToAdd();
        } else if (mAccounts.size() == 1 && !request.getBooleanExtra("alwaysPromptForAccount", false)) {
            finishWith(mAccounts.get(0).name, mAccounts.get(0).type);
        } else {
            final ChooseAccountTypeActivity.RowAdapter adapter =
                    new ChooseAccountTypeActivity.RowAdapter(this, R.layout.engine_choose_account_row);
            for (Account account : mAccounts) {
                adapter.add(null, account.name);
            }
            adapter.add(null, getText(R.string.add_account_button_label));
            ListView list = new ListView(this);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                    if (position < mAccounts.size()) {
                        finishWith(mAccounts.get(position).name, mAccounts.get(position).type);
                    } else {
                        chooseTypeToAdd();
                    }
                }
            });
            setContentView(list);
        }
    }

    private void chooseTypeToAdd() {
        Intent chooseType = new Intent(this, ChooseAccountTypeActivity.class);
        chooseType.putExtra("allowableAccountTypes", getIntent().getStringArrayExtra("allowableAccountTypes"));
        chooseType.putExtra("uid", mRedirection.uid);
        startActivityForResult(chooseType, CHOOSE_TYPE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String type = data == null ? null : data.getStringExtra("accountType");
        if (requestCode == CHOOSE_TYPE_REQUEST && resultCode == RESULT_OK && type != null) {
            Intent request = getIntent();
            mActivityManager.getAccountManager().addAccountAsUser(mRedirection.uid, type,
                    request.getStringExtra("authTokenType"), request.getStringArrayExtra("addAccountRequiredFeatures"),
                    request.getBundleExtra("addAccountOptions"), null, mAddAccountCallback,
                    new Handler(Looper.getMainLooper()));
        } else if (requestCode == ADD_ACCOUNT_REQUEST && resultCode == RESULT_OK && data != null
                && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
            finishWith(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The authenticator either adds the account at once or gives the screen that asks for it,
     * which runs in the virtual user.
     */
    private final AccountManagerCallback<Bundle> mAddAccountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle result = future.getResult();
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    mActivityManager.startActivityAsUser(ChooseTypeAndAccountActivity.this, mRedirection.uid,
                            mRedirection.callerProcess, mRedirection.callerActivity, null, intent, null, ADD_ACCOUNT_REQUEST);
                    return;
                }
                String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (name != null) {
                    finishWith(name, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private void finishWith(String name, String type) {
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, type);
        setResult(RESULT_OK, result);
        finish();
    }
}
