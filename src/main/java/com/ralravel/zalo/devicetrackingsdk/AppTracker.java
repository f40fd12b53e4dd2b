package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.ralravel.zalo.devicetrackingsdk.abstracts.IAppTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the names of the packages installed on the device.
 */
public class AppTracker implements IAppTracker {

    private Context context;

    public AppTracker(Context context) {
        this.context = context;
    }

    @Override
    public List<String> prepareAppInfoData() {
        List<String> names = new ArrayList<String>();
        // Flags 0 asks for no extra package details; only the names are kept, in the package
        // manager's order.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
            names.add(info.packageName);
        return names;
    }
}
