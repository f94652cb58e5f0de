/*
 * Activity base that keeps a thread-synchronized list of package records and merges fresh package
 * data into it. The merge keeps record identity for packages that are still present, refreshes
 * their package and install info from the new data, drops stale records, and appends records for
 * new packages. A loader callback object built in the constructor would feed InitModel results
 * into that merge.
 */
package com.zenralix.parallel.base;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.zenralix.parallel.InitModelLoader;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.model.InitModel;
import com.zenralix.parallel.model.PackageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class LBEInitEnginieActivity extends LBEActivity {
    /**
     * Wrapped so that single operations such as retainAll and addAll are synchronized; the
     * for-each in updatePackages iterates it without holding the list's lock.
     */
    private List<PackageData> packageDataList = Collections.synchronizedList(new ArrayList<PackageData>());

    public LBEInitEnginieActivity() {
        // Loader callbacks are created here but never registered with a loader manager.
        new LoaderManager.LoaderCallbacks() {
            @Override
            public final void onLoadFinished(Loader loader, Object obj) {
                InitModel initModel = (InitModel) obj;
                // Skips the update when the activity is finishing, so results that arrive late are
                // ignored.
                if (!LBEInitEnginieActivity.this.isFinishing()) {
                    ProcessClient.getInstance(LBEInitEnginieActivity.this);
                    PackageClient.getInstance(LBEInitEnginieActivity.this.getApplicationContext());
                    initModel.getAllPackages();
                    LBEInitEnginieActivity.this.updatePackages(initModel.getPackageDataList());
                }
            }

            @Override
            public final Loader<InitModel> onCreateLoader(int id, Bundle bundleArgs) {
                return new InitModelLoader(LBEInitEnginieActivity.this);
            }

            @Override
            public final void onLoaderReset(Loader loader) {
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Modifies the argument: matched entries are removed from it. Example: the stored list holds a
     * and b, the argument holds a and c, and a compares equal. Then b is dropped, the stored a
     * takes the argument a's info, a leaves the argument, and c is appended, giving a then c.
     */
    public final void updatePackages(List<PackageData> packageDataList) {
        // Uses PackageData.equals, so whether a record survives depends on that method. The
        // copying below matches by package name only.
        this.packageDataList.retainAll(packageDataList);
        for (PackageData alreadyInfo : this.packageDataList) {
            String alreadyPackage = alreadyInfo.getPackageName();
            PackageData removePackageData = null;
            Iterator<PackageData> it = packageDataList.iterator();
            while (it.hasNext()) {
                PackageData candidate = it.next();
                // Takes the first incoming entry with the same package name; later duplicates with
                // that name stay in the argument and are appended.
                if (TextUtils.equals(alreadyPackage, candidate.getPackageName())) {
                    removePackageData = candidate;
                    break;
                }
            }
            if (removePackageData != null) {
                alreadyInfo.setPackageInfo(removePackageData.getPackageInfo());
                alreadyInfo.setAppInstallInfo(removePackageData.getAppInstallInfo());
                packageDataList.remove(removePackageData);
            }
        }
        this.packageDataList.addAll(packageDataList);
    }
}
