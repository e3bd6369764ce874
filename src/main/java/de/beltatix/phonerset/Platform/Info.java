/*
 * Collects facts about the running device and app: the platform record chosen from the device's
 * product base, the UI locale and the app's version name. The first getInstance call fixes the
 * context for the rest of the process. Platform and locale are read once, in the constructor.
 * Package info is fetched lazily and cached once a lookup succeeds. A null context still yields an
 * instance, with English as locale and an empty version name.
 */
package de.beltatix.phonerset.Platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.gs.device.api.DeviceApi;
import com.gs.device.entity.SystemInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds platform, locale and package information. This is a singleton.
 */
public final class Info {

    private Context context;
    private GSPlatform platform;
    private Locale locale;
    private SystemInfo systemInfo;
    private PackageInfo packageInfo;
    private static Info INSTANCE;

    private Info(Context context) {
        this.context = context;
        // detectPlatform also fills systemInfo, and this is the only place the device API is
        // queried.
        this.platform = detectPlatform();
        this.packageInfo = null;
        this.locale = getCurrentLocale();
    }

    public static Info getInstance() {
        return getInstance(null);
    }

    public static Info getInstance(Context context) {
        // A context passed after the first call is ignored.
        if (INSTANCE == null) {
            INSTANCE = new Info(context);
        }
        return Objects.requireNonNull(INSTANCE, "Info instance must not be null");
    }

    public GSPlatform getPlatform() {
        return this.platform;
    }

    public Locale getLocale() {
        return this.locale;
    }

    private Locale getCurrentLocale() {
        if (this.context == null) {
            return new Locale("EN");
        }

        return this.context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * @return whether the country of the current locale is mapped to any LCID.
     */
    public boolean isTCountry() {
        // Reads the locale again instead of using the cached field. With a null context the
        // country is empty, so the result is false.
        return LcidCountryMapper.isCountryInAnyLcid(getCurrentLocale().getCountry());
    }

    private GSPlatform detectPlatform() {
        this.systemInfo = DeviceApi.getSystemInfo();
        return GSPlatform.find(systemInfo.getProductBase());
    }

    public SystemInfo getSystemInfo() {
        return this.systemInfo;
    }

    public boolean is(String... platformNames) {
        // Compares the platform name exactly against each argument. No arguments gives false, and
        // an unknown device matches only "GXV???".
        return Arrays.stream(platformNames).anyMatch(p -> this.platform.getName().equals(p));
    }

    private PackageInfo getPackageInfo(Context context) {
        // A failed lookup leaves the field null, so the next call tries again. A null context
        // fails here with a NullPointerException and also ends as null.
        if (packageInfo == null) {
            try {
                PackageManager pm = context.getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
                } else {
                    packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                }
            } catch (Exception e) {
                packageInfo = null;
            }
        }
        return packageInfo;
    }

    public String getVersionName() {
        PackageInfo packageInfo = getPackageInfo(this.context);
        return packageInfo != null ? packageInfo.versionName : "";
    }

    @Override
    public String toString() {
        return String.format("Platform %s", this.platform.getName());
    }
}
