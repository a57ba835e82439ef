/*
 * Shows a map of plot locations read from a bundled text asset, with a banner ad and buttons that
 * push list, search and navigation screens onto the hosting BottomNavigationActivity. Once the map
 * is ready, onMapReady picks a camera position: the saved one, the last known location, or a fixed
 * default after the permission request is denied. Each time the camera stops, loadMarkers rebuilds
 * up to 100 markers inside the visible region. Camera moves are written back to cameraPosition, so
 * a later onMapReady on the same instance restores the last view. Tapping a fully opaque marker
 * opens that location's edit page, and tapping a dimmed one offers a purchase.
 */
package com.tortetor.community

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.LocationHelper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import pages.LocationListFragment
import app.pageedit.PageEditFragment
import com.tortetor.seer.R

/**
 * The host activity must be a BottomNavigationActivity, because onStart, onStop and the click
 * handlers cast to it.
 */
class MapsFragment : Fragment(), OnMapReadyCallback, LocationHelper.InAppMessageListener, GoogleMap.OnMarkerClickListener {

    private var googleMap: GoogleMap? = null
    var cameraPosition: CameraPosition? = null
    var lastCenter: LatLng = defaultCenter
    private var adContainer: FrameLayout? = null
    /**
     * Lines of plots.txt, read on the first loadMarkers call and reused for every later load by
     * this instance.
     */
    private var plotLines: Array<String> = emptyArray()
    private var mapType = GoogleMap.MAP_TYPE_NORMAL

    /**
     * Markers now on the map. loadMarkers removes and refills it, and openNearbyList reads their
     * tags as location names.
     */
    private val markers = HashSet<Marker>()
    private var selectedMarker: Marker? = null
    /**
     * Both maps are used as sets, where a non-null entry means the key is present.
     * plottedLocations stops one key from being plotted twice in a single load.
     */
    private val plottedLocations = HashMap<String, Boolean>()
    private val starredLocations = HashMap<String, Boolean>()
    /**
     * Keeps the permission dialog to at most one launch per fragment instance.
     */
    private var permissionRequested = false

    /**
     * Registered in a field initializer because the result API requires registration before the
     * fragment is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            onPermissionResult(this, grants)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.mapLayout, container, false)
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
        root.findViewById<ImageButton>(R.id.navigation).setOnClickListener { openNavigation(this, it) }
        root.findViewById<ImageButton>(R.id.nearby).setOnClickListener { openNearbyList(this, it) }
        root.findViewById<ImageButton>(R.id.starred).setOnClickListener { openStarredList(this, it) }
        root.findViewById<View>(R.id.search).setOnClickListener { openSearch(this, it) }
        adContainer = root.findViewById(R.id.adContainer)
        val adView = AdView(requireContext())
        adView.setAdSize(AdSize.BANNER)
        // The banner's unit id comes from TorteTor.pendingCampaign, and the view is attached to
        // the container before loadAd.
        adView.adUnitId = TorteTor.pendingCampaign
        adContainer!!.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
        return root
    }

    override fun onStop() {
        super.onStop()
        val activity = this.activity as BottomNavigationActivity
        activity.topBar.visibility = View.VISIBLE
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setOnMarkerClickListener(this)
        // UI settings are applied only for logged-in users. Otherwise a no-op is posted and the
        // map keeps the settings it was created with.
        if (TorteTor.isLoggedIn()) applyUiSettings() else onMapInitFailed()
        if (cameraPosition == null) {
            if (LocationHelper.hasLocationPermission(getActivity())) {
                // Zoom 10 with zero tilt and bearing, centred on LocationHelper's last known
                // location.
                cameraPosition = CameraPosition(LocationHelper.lastKnownLocation(), 10F, 0F, 0F)
            } else if (!permissionRequested) {
                permissionRequested = true
                permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                // Returns before any camera move. onPermissionResult later either starts location
                // updates or sets the default position and calls onMapReady again.
                return
            }
        }
        map.setMapType(mapType)
        map.setMaxZoomPreference(maxZoom)
        map.setMinZoomPreference(minZoom)
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition!!))
        // Each call replaces the earlier listeners. Camera idle reloads markers for the new
        // region, and every move copies the position into cameraPosition.
        map.setOnCameraIdleListener { refreshMarkers(this) }
        map.setOnCameraMoveListener { updateCameraFromMap(this) }
        // Only the first pass loads markers here. Later loads come from the camera-idle listener.
        if (markers.size == 0) loadMarkers()
    }

    override fun onInAppMessage(lat: Float, lon: Float, message: String?, title: String?, url: String?, deepLink: String?) {
        // The message contents are ignored, and any in-app message resets the camera to the
        // default view on the UI thread.
        cameraPosition = defaultCameraPosition
        activity?.runOnUiThread { setDefaultCameraOnUi(this) }
    }

    override fun onStart() {
        super.onStart()
        val activity = this.activity as BottomNavigationActivity
        // Hidden while this fragment is shown and made visible again in onStop.
        activity.topBar.visibility = View.GONE
    }

    override fun onLocationUnavailable() {}

    override fun onMarkerClick(marker: Marker): Boolean {
        // loadMarkers gives dimmed markers alpha 0.3, so only fully opaque ones open the edit
        // page.
        if (marker.alpha == 1F) {
            clearSelection()
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.plotSelected))
            selectedMarker = marker
            val fragment = PageEditFragment()
            // The tag set in loadMarkers is the location key, used here as the page name.
            fragment.pageName = marker.tag as String
            val activity = (context as BottomNavigationActivity?)!!
            activity.pushFragment(fragment, true, "", true)
        } else {
            TorteTor.showMessageWithCallback(requireActivity(), "MapUnsubscribed", TorteTor.Callback { showPurchasePopup(this) })
        }
        // Returning true consumes the click, so the map skips its default marker behaviour.
        return true
    }

    private fun loadMarkers() {
        loadStarredLocations()
        val map = googleMap!!
        val bounds = map.projection.visibleRegion
        // farLeft is the top-left corner and nearRight the bottom-right, so the latitude test
        // below treats left as north and right as south.
        var left = bounds.farLeft
        var right = bounds.nearRight
        var east = right.longitude
        var wrapOffset = 0.0
        // The visible region crosses the antimeridian: shift eastern longitudes so the bounds stay ordered
        if (right.longitude < left.longitude) {
            wrapOffset = 360.0
            east += wrapOffset
        }
        // Every load starts from an empty map, so the selection highlight is dropped as well.
        for (existing in markers) existing.remove()
        markers.clear()
        plottedLocations.clear()
        selectedMarker = null

        // Each line is expected as key|latitude|longitude, and lines with any other number of
        // fields are skipped.
        if (plotLines.size == 0) {
            val assets = requireActivity().application.assets
            val input = assets.open("plots.txt")
            val text = input.bufferedReader().use { it.readText() }
            plotLines = text.split("\n").toTypedArray()
        }

        for (plot in plotLines) {
            // The cap is checked before each line, so at most 100 markers are added and the rest
            // of the file is not scanned once the cap is reached.
            if (markers.size >= maxMarkers) break
            val parts = plot.split("|")
            if (parts.size != 3) continue
            val lat = parts[1].toDouble()
            var lng = parts[2].toDouble()
            // For example, with left longitude 170 and right -170, east becomes 190. A plot at
            // -175 is shifted to 185 and kept, while one at 175 is left as it is.
            if (wrapOffset != 0.0 && lng < left.longitude) lng += wrapOffset
            if (lat > left.latitude || lat < right.latitude || lng < left.longitude || lng > east) continue
            if (plottedLocations[parts[0]] != null) continue
            // The marker uses the unshifted coordinates, since the offset only serves the bounds
            // test.
            val opts = MarkerOptions().position(LatLng(parts[1].toDouble(), parts[2].toDouble()))
            if (starredLocations[parts[0]] != null) opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.plotStarred))
            else opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.plotDefault))
            // Every third location is dimmed for users without a subscription
            val baseId = parts[0].substring(parts[0].length - 3, parts[0].length - 1).toInt()
            // The id is the two characters before the key's last one. For key loc0457 it is 45,
            // which divides by 3, so that marker gets alpha 0.3 when the user is not subscribed.
            if (baseId % 3 == 0 && !TorteTor.isSubscribed()) opts.alpha(0.3F)
            val marker = googleMap!!.addMarker(opts)!!
            // The tag links the marker back to its key for clicks, selection reset and the nearby
            // list.
            marker.tag = parts[0]
            markers.add(marker)
            plottedLocations[parts[0]] = true
        }
    }

    private fun loadStarredLocations() {
        starredLocations.clear()
        // Keys come as one remote string separated by |, the same separator the plot file uses.
        val csv = TorteTor.getRemoteString("starred_locations", "")
        for (key in csv.split("|")) starredLocations[key] = true
    }

    /**
     * Restores the previous selection's icon, starred or default, before a new marker is
     * highlighted.
     */
    private fun clearSelection() {
        val marker = selectedMarker ?: return
        val tag = marker.tag as? String
        if (tag != null && starredLocations[tag] != null) marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.plotStarred))
        else marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.plotDefault))
        selectedMarker = null
    }

    private fun applyUiSettings() {
        activity?.runOnUiThread { updateUiSettings(this) }
    }

    private fun onMapInitFailed() {
        activity?.runOnUiThread { noOp() }
    }

    companion object {
        private fun noOp() {}

        /**
         * Enables the compass and hides the zoom buttons and map toolbar. Each call is
         * null-guarded, so without a map nothing happens.
         */
        private fun updateUiSettings(f: MapsFragment) {
            f.googleMap?.uiSettings?.setCompassEnabled(true)
            f.googleMap?.uiSettings?.setZoomControlsEnabled(false)
            f.googleMap?.uiSettings?.setMapToolbarEnabled(false)
        }

        /**
         * Because cameraPosition is no longer null, the re-run of onMapReady skips the permission
         * branch and moves to the default view.
         */
        private fun setDefaultCamera(f: MapsFragment) {
            f.cameraPosition = defaultCameraPosition
            f.onMapReady(f.googleMap!!)
        }

        /**
         * Same steps as setDefaultCamera, reached from onInAppMessage.
         */
        private fun setDefaultCameraOnUi(f: MapsFragment) {
            f.cameraPosition = defaultCameraPosition
            f.onMapReady(f.googleMap!!)
        }

        private fun openNavigation(f: MapsFragment, v: View) {
            val activity = (f.context as BottomNavigationActivity?)!!
            activity.openNavigation()
        }

        private fun openNearbyList(f: MapsFragment, v: View) {
            val names = ArrayList<String>()
            val fragment = LocationListFragment()
            // The list holds only the names of markers on the map now, so at most 100 from the
            // last load.
            for (m in f.markers) names.add(m.tag as String)
            fragment.setLocationNames(names.toTypedArray())
            val activity = (f.context as BottomNavigationActivity?)!!
            activity.pushFragment(fragment, true, TorteTor.getLocalizedString(f.context, "Nearby"), true)
        }

        private fun openStarredList(f: MapsFragment, v: View) {
            val fragment = LocationListFragment()
            fragment.showStarredLocations()
            val activity = (f.context as BottomNavigationActivity?)!!
            activity.pushFragment(fragment, true, TorteTor.getLocalizedString(f.context, "StarredLocations"), true)
        }

        private fun openSearch(f: MapsFragment, v: View) {
            val fragment = SearchFragment()
            val activity = (f.context as BottomNavigationActivity?)!!
            activity.pushFragment(fragment, true, "Search", true)
        }

        private fun refreshMarkers(f: MapsFragment) {
            f.loadMarkers()
        }

        private fun updateCameraFromMap(f: MapsFragment) {
            // Keeps cameraPosition current, so a later onMapReady restores the user's view instead
            // of the last known location.
            f.cameraPosition = f.googleMap!!.cameraPosition
        }

        private fun onPermissionResult(f: MapsFragment, grants: Map<String, Boolean>) {
            // Either fine or coarse location being granted is enough to start updates. Only when
            // none is granted does the camera fall back to the default.
            for (granted in grants.values) {
                if (granted) {
                    LocationHelper.startLocationUpdates(f)
                    return
                }
            }
            f.activity?.runOnUiThread { setDefaultCamera(f) }
        }

        private fun showPurchasePopup(f: MapsFragment) {
            f.activity?.runOnUiThread { launchPurchase(f) }
        }

        private fun launchPurchase(f: MapsFragment) {
            val intent = Intent(f.getActivity(), PurchasePopupActivity::class.java)
            intent.putExtra("isDark", true)
            f.startActivity(intent)
        }

        private val defaultCenter = LatLng(37.09024, -95.712891)
        private val defaultCameraPosition =
            CameraPosition(LatLng(37.09024, -95.712891), 1F, 0F, 0F)
        private const val maxMarkers = 100
        /**
         * onMapReady applies these on every call, keeping the camera between zoom 1 and 15.
         */
        private const val minZoom = 1F
        private const val maxZoom = 15F
    }
}
