package com.tortetor.seer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LensFlowTest {
    private ActivityController<StereoscopicViewerActivity> viewer;
    private ReplacementServer server;

    @Before
    public void setUp() {
        TorteTor.hasGyroscope = false;
    }

    @After
    public void tearDown() {
        if (viewer != null) viewer.pause().stop().destroy();
        if (server != null) server.stop();
    }

    static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static SeerRenderer2 renderer(StereoscopicViewerActivity activity) throws Exception {
        Field field = StereoscopicViewerActivity.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (SeerRenderer2) field.get(activity);
    }

    StereoscopicViewerActivity openViewer(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StereoscopicViewerActivity.class).putExtra("beginningMode", mode);
        viewer = Robolectric.buildActivity(StereoscopicViewerActivity.class, intent).setup();
        return viewer.get();
    }

    @Test
    public void lensFlowReachesTheViewerInTheChosenMode() throws Exception {
        TorteTor.setBooleanAll("hasLens", true);
        LensSplashActivity splash = Robolectric.setupActivity(LensSplashActivity.class);
        splash.findViewById(appres.IdRes.continueButton).performClick();
        Intent intent = started(splash, LensWarningActivity.class);
        LensWarningActivity warning = Robolectric.buildActivity(LensWarningActivity.class, intent).setup().get();
        warning.findViewById(appres.IdRes.continueButton).performClick();
        intent = started(warning, LensModeActivity.class);
        LensModeActivity chooser = Robolectric.buildActivity(LensModeActivity.class, intent).setup().get();
        chooser.findViewById(appres.IdRes.ganzfeldModeButton).performClick();
        intent = started(chooser, LensInstructionsActivity.class);
        assertEquals("ganzfeld", intent.getStringExtra("beginningMode"));
        LensInstructionsActivity instructions = Robolectric.buildActivity(LensInstructionsActivity.class, intent).setup().get();
        await(() -> instructions.isFinishing());
        intent = started(instructions, StereoscopicViewerActivity.class);

        viewer = Robolectric.buildActivity(StereoscopicViewerActivity.class, intent).setup();
        SeerRenderer2 renderer = renderer(viewer.get());
        assertEquals("ganzfeld", renderer.screenName);
        viewer.get().findViewById(ui.IdRes.rightButton).performClick();
        assertEquals(1, renderer.ganzfeldMode);
        assertTrue(renderer.hypnoRunning);
        viewer.get().findViewById(ui.IdRes.leftButton).performClick();
        viewer.get().findViewById(ui.IdRes.leftButton).performClick();
        assertEquals(SeerRenderer2.GANZFELD_COLORS.length - 1, renderer.ganzfeldMode);
        assertEquals(0, renderer.noiseMode);
    }

    @Test
    public void seerViewerCyclesNoiseModesAndRefusesRecordingToFreeUsers() throws Exception {
        StereoscopicViewerActivity activity = openViewer("seer");
        SeerRenderer2 renderer = renderer(activity);
        activity.findViewById(ui.IdRes.rightButton).performClick();
        activity.findViewById(ui.IdRes.rightButton).performClick();
        assertEquals(2, renderer.noiseMode);
        assertFalse(renderer.premiumEnabled);

        View record = activity.findViewById(ui.IdRes.recordButton);
        assertEquals(View.GONE, record.getVisibility());
        record.performClick();
        assertFalse(activity.recording);
        renderer.setRecording(true);
        assertFalse(renderer.recording);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void subscriberRecordingStartsAndStopsTheEncoder() throws Exception {
        BillingManager.getInstance().updateSubscription("seer_monthly", "t1", System.currentTimeMillis() + 86_400_000L, "", null, true, "seer", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StereoscopicViewerActivity activity = openViewer("seer");
        SeerRenderer2 renderer = renderer(activity);
        Field encoder = StereoscopicViewerActivity.class.getDeclaredField("recorder");
        encoder.setAccessible(true);
        TextureMovieEncoder recorder = (TextureMovieEncoder) encoder.get(activity);
        View record = activity.findViewById(ui.IdRes.recordButton);
        assertEquals(View.VISIBLE, record.getVisibility());

        record.performClick();
        assertTrue(activity.recording);
        await(() -> renderer.recording && recorder.isRunning());
        record.performClick();
        assertFalse(activity.recording);
        await(() -> !renderer.recording && !recorder.isRunning());
    }

    @Test
    public void notifyMeReachesTheServerAndThanks() throws Exception {
        server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
        LensSplashActivity splash = Robolectric.setupActivity(LensSplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(appres.IdRes.continueButton).getVisibility());
        View notify = splash.findViewById(appres.IdRes.notifyButton);
        notify.performClick();
        assertEquals(View.INVISIBLE, notify.getVisibility());
        await(() -> server.notifyRequests().size() == 1 && ShadowDialog.getLatestDialog() != null);
        JSONObject request = server.notifyRequests().get(0);
        assertEquals("GTLENS1", request.getString("SKU"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(TorteTor.getLocalizedString(splash, "ThanksProductNotification"), message.getText().toString());
    }

    @Test
    public void ganzfeldPromoOpensTheLensProductThatCannotBeBoughtHere() {
        GanzfeldPromoActivity promo = Robolectric.setupActivity(GanzfeldPromoActivity.class);
        promo.findViewById(seerres.IdRes.buyButton).performClick();
        Intent intent = started(promo, ShopifyPurchaseActivity.class);
        assertEquals("GTLENS1", intent.getStringExtra("sku"));
        ShopifyPurchaseActivity shop = Robolectric.buildActivity(ShopifyPurchaseActivity.class, intent).setup().get();
        assertEquals("TorteTor Lens", ((TextView) shop.findViewById(R.id.productTitle)).getText().toString());
        assertEquals(TorteTor.getLocalizedString(shop, "ProductUnavailable"), ((TextView) shop.findViewById(R.id.productMessage)).getText().toString());
    }
}
