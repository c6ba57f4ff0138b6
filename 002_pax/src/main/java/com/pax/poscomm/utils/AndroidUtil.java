/*
 * Queries the Android package manager for installed packages and for packages whose services
 * answer an intent action. Results come back as plain package-name strings or booleans. Each call
 * asks the package manager afresh, and nothing is cached or shared between methods.
 */
package com.pax.poscomm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

@Keep
public class AndroidUtil {
    /**
     * Returns false at once for a null or empty name. Otherwise getPackageInfo either succeeds,
     * which means the package is installed, or throws NameNotFoundException, which becomes false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            CommLog.print("installed:" + packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            CommLog.print("not installed:" + packageName);
            return false;
        }
    }

    /**
     * Flags 0 request only basic package info; the list holds one name for each installed package
     * the package manager reports, in its order.
     */
    public static List<String> getInstalledPackageNames(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo packageInfo : packages) {
            packageNames.add(packageInfo.packageName);
        }
        return packageNames;
    }

    /**
     * Search the package names of the services that handle the given action.
     * @param context the context used to get the package manager
     * @param action the action of service
     * @return list of package names, empty if no service handles the action
     */
    public static List<String> lookForAppsWithAction(Context context, String action) {
        return getPackageNameList(context, action);
    }


    /**
     * Unlike isPackageInstalled, this scans the full installed list and matches without regard to
     * case, so "A.B" finds "a.b"; a null name matches nothing.
     */
    public static boolean lookForApp(Context context, String packageName) {
        List<PackageInfo> pis = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; (i < pis.size()); i++) {
            if (pis.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an implicit intent carrying only the action and lists the owning package of each
     * matching service. A package exposing two such services appears twice, and no match gives an
     * empty list.
     */
    private static List<String> getPackageNameList(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos;
        Intent pnsIntent = new Intent();

        pnsIntent.setAction(action);
        resolveInfos = pm.queryIntentServices(pnsIntent, 0);
        List<String> packageNameList = new ArrayList<>();
        for (ResolveInfo resolveInfo: resolveInfos) {
            packageNameList.add(resolveInfo.serviceInfo.packageName);
        }
        return packageNameList;
    }
}
