package com.norraro.basketball.local.us;

import android.content.ComponentName;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: Robolectric hosts PluginMainActivity as Android would, with the billing
 * stand-in bound where the Play Store's service would be, and prints the log. Run it by name:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"),
                new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        Robolectric.buildActivity(PluginMainActivity.class).setup();
    }
}
