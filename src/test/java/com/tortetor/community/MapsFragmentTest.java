/*
 * Runs the community map against one class-wide server. openMapInBerlin grants location
 * permissions, sets a last-known GPS location, stars one place, and opens BottomNavigationActivity
 * with "launchMap". The third test instead denies the permission request. places() reads the
 * markers as children of the map fragment's view: each child's tag is a Marker, and that Marker's
 * own tag is the place name. The tests check which places show, their dimming and icons, and that
 * a locked place leads through an offer dialog to PurchasePopupActivity while an unlocked one
 * opens PageEditFragment. They also cover the nearby, starred and search lists and coming back
 * from a page.
 */
package com.tortetor.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.Marker;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.seer.R;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.pageedit.PageEditFragment;
import stubs.server.ReplacementServer;

/** The community map (BottomNavigationActivity with launchMap) around the user's location. */
@RunWith(RobolectricTestRunner.class)
public class MapsFragmentTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void showsThePlacesInViewLocksEveryThirdForFreeUsersAndOpensAPage() {
        BottomNavigationActivity activity = openMapInBerlin();
        Fragment map = shown(activity);
        // The top bar is hidden while the map shows. It appears on a page and hides again after
        // going back to the map.
        assertEquals(View.GONE, activity.topBar.getVisibility());

        Map<String, ImageView> places = places(map);
        // With the set location, exactly these three places are in view.
        assertEquals(Set.of("Brandenburg Gate (01)", "Museum Island (02)", "Tiergarten (03)"), places.keySet());
        // The third place is drawn at alpha 0.3, the locked look for a non-premium user.
        assertEquals(0.3F, places.get("Tiergarten (03)").getAlpha(), 0F);
        // The place stored in "starred_locations" gets the starred icon; the others get the
        // default one.
        assertEquals(R.drawable.plotStarred, shadowOf(places.get("Museum Island (02)").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.plotDefault, shadowOf(places.get("Brandenburg Gate (01)").getDrawable()).getCreatedFromResId());

        places.get("Tiergarten (03)").performClick();
        assertLockedOffer(activity);
        places.get("Brandenburg Gate (01)").performClick();
        assertPageOpened(activity, "Brandenburg Gate (01)");
    }

    @Test
    public void nearbyStarredAndSearchListPlacesAndKeepTheLock() {
        BottomNavigationActivity activity = openMapInBerlin();
        activity.findViewById(R.id.nearby).performClick();
        // Idling lets the fragment transaction commit before shown() reads the container.
        shadowOf(Looper.getMainLooper()).idle();
        // The nearby list holds the same three places as the map.
        assertEquals(3, ((ListView) shown(activity).requireView()).getAdapter().getCount());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.starred).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView starred = (ListView) shown(activity).requireView();
        // The starred list starts with the one place stored in "starred_locations".
        assertEquals("Museum Island (02)", starred.getAdapter().getItem(0));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View search = shown(activity).requireView();
        ((EditText) search.findViewById(R.id.searchInput)).setText("gate");
        ListView found = search.findViewById(R.id.searchResults);
        assertEquals(3, found.getAdapter().getCount());
        assertEquals("Golden Gate Park (06)", found.getAdapter().getItem(1));
        // Position 1, "Golden Gate Park (06)", is locked and gives the offer. Position 0 opens the
        // Brandenburg Gate page.
        found.performItemClick(null, 1, 1);
        assertLockedOffer(activity);
        found.performItemClick(null, 0, 0);
        assertPageOpened(activity, "Brandenburg Gate (01)");
    }

    @Test
    public void placesShowAtWorldZoomWithoutLocationAndAfterComingBackFromAPage() {
        Intent launchMap = new Intent(ApplicationProvider.getApplicationContext(), BottomNavigationActivity.class).putExtra("launchMap", true);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, launchMap).setup().get();
        // Answers the permission request the activity itself made, with denials, so no location is
        // known.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, ImageView> places = places(shown(activity));
        // Without a location the map stays at world zoom, so two places far apart both show. The
        // key set is the failure message.
        assertTrue(places.keySet().toString(), places.containsKey("Central Park (05)") && places.containsKey("Brandenburg Gate (01)"));

        places.get("Central Park (05)").performClick();
        assertPageOpened(activity, "Central Park (05)");
        assertEquals(View.VISIBLE, activity.topBar.getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back from the page restores the same set of places on the map.
        assertEquals(places.keySet(), places(shown(activity)).keySet());
        assertEquals(View.GONE, activity.topBar.getVisibility());
    }

    private static Map<String, ImageView> places(Fragment map) {
        // The map is a child fragment of the shown screen, and its view's children are the marker
        // views.
        ViewGroup mapView = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.mapFragment).requireView();
        Map<String, ImageView> places = new HashMap<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Assumes every child of the map view carries a Marker tag whose own tag is the place
            // name.
            places.put((String) ((Marker) mapView.getChildAt(i).getTag()).getTag(), (ImageView) mapView.getChildAt(i));
        }
        return places;
    }

    private static BottomNavigationActivity openMapInBerlin() {
        Application app = ApplicationProvider.getApplicationContext();
        // Permissions are granted before the activity starts, so it can read the last-known
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.39);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Stars one place by name before the map loads.
        TorteTor.setStringAll("starred_locations", "Museum Island (02)");
        Intent launchMap = new Intent(app, BottomNavigationActivity.class).putExtra("launchMap", true);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, launchMap).setup().get();
        // Lets the location and the place loading finish before the test looks at the markers.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(BottomNavigationActivity activity) {
        // fragmentContainer holds whatever screen is current: the map, a list or a page.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void assertLockedOffer(BottomNavigationActivity activity) {
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(TorteTor.getLocalizedString(activity, "MapUnsubscribed"), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchasePopupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertPageOpened(BottomNavigationActivity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof PageEditFragment);
        // The page fragment exposes the name it opened, which ties the click to the expected
        // place.
        assertEquals(name, ((PageEditFragment) shown(activity)).pageName);
    }
}
