/*
 * Lets the user place one photo on a printable product and submit it as a design. The catalogue
 * lives in a product-manager singleton that this fragment listens to. When that manager reports it
 * is ready, the fragment fetches the print-file geometry for each variant of the current product
 * and stores it on those variants in place. It then draws a preview by cutting the print area out
 * of the photo. Colour, size, product, orientation, blur and the crop editor all change the shared
 * variant positions or the selected indices, and each of them redraws the preview. Submitting
 * scales and blurs the photo, uploads it with the position, then asks for a mockup. `cropPending`
 * makes the editor open at least once before anything is uploaded.
 */
package com.tortetor.seer.printing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.utils.BitmapUtils;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.StringUtilsKt;

import reusableui.ReportDialog;

import kotlin.random.Random;

import com.tortetor.utils.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the manager's state listener in onViewCreated. Almost all of its data is read from
 * and written back into the manager's shared product list rather than held locally.
 */
public final class PrintDesignFragment extends Fragment
        implements PrintProductManager.StateListener {

    /**
     * setState gives its own branch only to INITIALISING, AVAILABLE, GENERATING and UNAVAILABLE.
     * Every other value, including SERVER_ERROR, LOADING and PURCHASING, falls into the final
     * branch, which shows the shop-server error message.
     */
    public enum PreviewState {
        STATE_UNAVAILABLE,
        STATE_SERVER_ERROR,
        STATE_INITIALISING,
        STATE_LOADING,
        STATE_GENERATING,
        STATE_AVAILABLE,
        STATE_PURCHASING
    };

    /**
     * The view fields are null until onViewCreated binds them from the layout. The public setters
     * further down replace a reference, but they do not move the click listeners that
     * onViewCreated attached to the old view.
     */
    public Button blurButton;
    public SeekBar blurSeekBar;
    public View blurView;
    public LinearLayout bottomStack;
    public View buttonStack;
    public Button cancelButton;
    public Button cropButton;
    public Button colorButton;
    public Button sizeButton;
    public Button mediaTypeButton;
    public Button nextButton;
    public Button orientationButton;
    public Button resetButton;
    public TextView summaryLabel;
    public ImageView temporaryPreview;
    public View titleLabel;
    public View loadingView;
    public ProgressBar loadingViewSpinner;
    public TextView loadingViewLabel;
    /**
     * Comes from the "imagePath" argument. The file is decoded from disk again on every preview,
     * on every editor launch and on every submit, so it must stay readable for the fragment's
     * whole life.
     */
    public String imagePath;

    /**
     * Stays null until the first upload succeeds. Once set, submitDesign sends this id and no
     * file, so later submissions reuse the uploaded image.
     */
    private String designId;

    /**
     * Upper end of the blur range. Seek bar progress from 0 to 100 maps linearly onto 0 to 3.0.
     */
    private final float maxScale = 3.0f;

    /**
     * Blur radius used for the full-size preview. The start value of 1.5 puts the seek bar at 1.5
     * / 3.0 * 100 = 50. submitDesign rescales this value to the size of the upload image.
     */
    private float artScale = 1.5f;
    /**
     * Time of the last applied blur change. The seek-bar listener compares against it to skip
     * updates that come less than 200 ms apart.
     */
    private long lastSeekTime = System.currentTimeMillis();

    /**
     * Set to true only by launchPhotoEditor. Product, colour, size, orientation and reset changes
     * clear it, so the next submit opens the editor again before uploading.
     */
    private boolean cropPending;
    /**
     * Set when submitDesign opens the editor on the user's behalf. The editor result callback then
     * calls submitDesign again, which uploads because launchPhotoEditor has set cropPending by
     * then.
     */
    private boolean generateAfterEdit;

    /**
     * Index into the manager's product list. It can point past the end while products are still
     * loading, which is why several methods compare it with the list size first.
     */
    private int selectedProductIndex;
    /**
     * Null until a variant is chosen. Methods that need a variant return early on null, and
     * setSelectedVariant skips its UI work on null.
     */
    private Integer selectedVariantIndex;

    /**
     * Distinct non-null colours in variant order. The colour button and the colour dialog appear
     * only when this list holds more than one entry.
     */
    private ArrayList<String> availableColors = new ArrayList<>();
    /**
     * Distinct non-null sizes in variant order, rebuilt either for the whole product or for the
     * current colour. The size button is shown only for more than one entry.
     */
    private ArrayList<String> availableSizes = new ArrayList<>();

    /**
     * Starts as true. Changing product or resetting calls toggleOrientation when this is false,
     * and it is sent as the landscape query parameter both when fetching print files and when
     * asking for a mockup.
     */
    private boolean landscape = true;

    /**
     * Written at once by setState. The queued UI update reads this field, not its argument, when
     * it runs.
     */
    private PreviewState state = PreviewState.STATE_INITIALISING;

    /**
     * The launcher is created as a field initialiser because the activity-result API requires
     * registration before the fragment is started. The result lambda receives the editor's crop
     * rectangle.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new PhotoEditContract(),
            result -> {
                // Missing extras default to 0. An empty result Intent, which is what
                // PhotoEditContract.parseResult returns when there is no data, therefore reads as
                // a 0 x 0 rectangle.
                double top = result.getDoubleExtra("top", 0);
                double left = result.getDoubleExtra("left", 0);
                double width = result.getDoubleExtra("width", 0);
                double height = result.getDoubleExtra("height", 0);

                // A zero or negative size leaves every position unchanged and skips submitting.
                // generateAfterEdit keeps its value, so the next editor result can still trigger
                // the upload.
                if (width <= 0 || height <= 0) {
                    return;
                }

                // Only the size of the current variant is used. It decides which variants receive
                // the new crop.
                PrintProductManager.PrintVariant currentVariant = PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(selectedProductIndex)
                        .getVariants()
                        .get(selectedVariantIndex);

                // Writes the crop into every variant of the current product that has the same
                // size, whatever its colour. For example, with red-S, blue-S and red-M, editing
                // red-S also moves blue-S but leaves red-M alone.
                for (int i = 0;
                        i < PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants().size();
                        i++) {
                    if (Objects.equals(PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(selectedProductIndex)
                            .getVariants()
                            .get(i)
                            .getSize(), currentVariant.getSize())) {
                        PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants()
                                .get(i)
                                .getPrintFilePosition()
                                .setTop(top);
                        PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants()
                                .get(i)
                                .getPrintFilePosition()
                                .setLeft(left);
                        PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants()
                                .get(i)
                                .getPrintFilePosition()
                                .setImageWidth(width);
                        PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants()
                                .get(i)
                                .getPrintFilePosition()
                                .setImageHeight(height);
                    }
                }

                // Redraws the preview with the new position before any upload starts.
                updatePreview();

                // Only true when submitDesign itself opened the editor. cropPending is already
                // true at this point, so submitDesign goes on to the upload.
                if (generateAfterEdit) {
                    submitDesign();
                }
            });

    /**
     * The layout is inflated without attaching it, because the fragment manager adds the returned
     * view to the container itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(
                com.tortetor.seer.R.layout.fragment_print_design,
                container,
                false);
    }

    /**
     * The order matters here. Views are bound before setState and selectProduct touch them, and
     * the listener is registered before loadProducts so that the load's state changes reach
     * onStateChanged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mediaTypeButton = (Button) view.findViewById(com.tortetor.seer.R.id.typeButton);
        sizeButton = (Button) view.findViewById(com.tortetor.seer.R.id.sizeButton);
        colorButton = (Button) view.findViewById(com.tortetor.seer.R.id.colorButton);
        cancelButton = (Button) view.findViewById(com.tortetor.seer.R.id.cancelButton);
        nextButton = (Button) view.findViewById(com.tortetor.seer.R.id.nextButton);
        resetButton = (Button) view.findViewById(com.tortetor.seer.R.id.refreshButton);
        orientationButton = (Button) view.findViewById(com.tortetor.seer.R.id.layoutButton);
        cropButton = (Button) view.findViewById(com.tortetor.seer.R.id.cropButton);
        temporaryPreview = (ImageView) view.findViewById(com.tortetor.seer.R.id.previewFrame);
        summaryLabel = (TextView) view.findViewById(com.tortetor.seer.R.id.summaryLabel);
        loadingView = view.findViewById(com.tortetor.seer.R.id.loadingView);
        loadingViewSpinner = (ProgressBar) view.findViewById(com.tortetor.seer.R.id.loadingViewSpinner);
        loadingViewLabel = (TextView) view.findViewById(com.tortetor.seer.R.id.loadingViewLabel);
        bottomStack = (LinearLayout) view.findViewById(com.tortetor.seer.R.id.bottomStack);
        buttonStack = view.findViewById(com.tortetor.seer.R.id.buttonStack);
        titleLabel = view.findViewById(com.tortetor.seer.R.id.titleLabel);
        blurView = view.findViewById(com.tortetor.seer.R.id.blurView);
        blurSeekBar = (SeekBar) view.findViewById(com.tortetor.seer.R.id.blurSeekBar);
        blurButton = (Button) view.findViewById(com.tortetor.seer.R.id.blurButton);

        // Shows the loading overlay and hides the controls until the manager reports a load state.
        setState(PreviewState.STATE_INITIALISING);

        // requireArguments throws when the fragment was created without arguments. A missing
        // "imagePath" key gives null here.
        String receivedImagePath = requireArguments().getString("imagePath");

        // A Java assert runs only when assertions are enabled, so a null path passes through in a
        // normal run.
        assert receivedImagePath != null;

        imagePath = receivedImagePath;

        Log.e("ANR Debug", "ANR Debug imagepath = " + imagePath);

        // This runs before products are loaded. refreshOptionsForProduct and the size check inside
        // selectProduct both return early on an empty list, and onStateChanged calls selectProduct
        // again once products are ready.
        selectProduct(requireArguments().getInt("selectedProduct"));

        PrintProductManager.Companion.getInstance().setListener(this);

        // Each button only forwards to a method below, so that behaviour can also be called
        // without the UI.
        resetButton.setOnClickListener(v -> resetCrops());
        colorButton.setOnClickListener(v -> showColorDialog());
        sizeButton.setOnClickListener(v -> showSizeDialog());
        mediaTypeButton.setOnClickListener(v -> showProductDialog());
        orientationButton.setOnClickListener(v -> toggleOrientation());
        cropButton.setOnClickListener(v -> launchPhotoEditor());
        cancelButton.setOnClickListener(v -> navigateBack());
        nextButton.setOnClickListener(v -> submitDesign());
        // Toggles the blur panel between VISIBLE and GONE. The seek bar inside it is what actually
        // changes artScale.
        blurButton.setOnClickListener(v -> blurView.setVisibility(blurView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        // The blur panel and the reset button both start hidden.
        blurView.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        // Puts the seek bar at the start blur: (1.5 / 3.0) * 100 = 50.
        blurSeekBar.setProgress((int)((artScale / maxScale) * 100));

        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Throttle preview updates while the user drags
                if (System.currentTimeMillis() - getLastSeekTime() > 200L) {
                    // Converts progress to a blur value, for example 40 / 100 * 3.0 = 1.2. A null
                    // seek bar gives 0, which turns blurring off in updatePreview.
                    setArtScale((seekBar != null ? ((float)seekBar.getProgress() / 100f) : 0f) * getMaxScale());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Always applies the value where the drag ended, so a final move that the 200 ms
                // throttle dropped is not lost.
                setArtScale((seekBar != null ? ((float)seekBar.getProgress() / 100f) : 0f) * getMaxScale());
            }
        });

        Log.e("ANR Debug", "ANR Debug load prods...");
        // Starts the catalogue load. Its results arrive through onStateChanged, which selects
        // variant 0 and draws the first real preview.
        PrintProductManager.Companion.getInstance().loadProducts();
        Log.e("ANR Debug", "ANR Debug load prods... loaded");
    }

    /**
     * Goes up one level in the navigation graph. The state callbacks also lead the user away from
     * this screen.
     */
    public void navigateBack() {
        NavHostFragment.findNavController(this).navigateUp();
    }

    /**
     * The argument is used as a list index. The method restores landscape, rebuilds the option
     * lists and toggles the buttons. If the product exists it then requests print files for all of
     * its variants, and the response fills in each variant's placement, position and default
     * position.
     */
    public void selectProduct(int productId) {

        Log.e("PrintDesign", "Set product ID to: " + productId);

        this.selectedProductIndex = productId;

        // toggleOrientation checks the variant that is selected at this moment. When the product
        // is changed from the dialog, that variant can still belong to the previous product.
        if (!landscape) {
            toggleOrientation();
        }

        // Any crop made for the old product no longer counts as done, so the next submit opens the
        // editor again.
        cropPending = false;

        refreshOptionsForProduct();

        // Buttons are only touched while the fragment is attached to an activity.
        if (getActivity() != null) {
            mediaTypeButton.setVisibility(View.VISIBLE);
            colorButton.setVisibility(availableColors.size() > 1 ? View.VISIBLE : View.GONE);
            sizeButton.setVisibility(availableSizes.size() > 1 ? View.VISIBLE : View.GONE);
        }

        final int productIndex = this.selectedProductIndex;

        // Products are not loaded yet, or the index is out of range. No print files are requested,
        // and onStateChanged calls this method again once loading is ready.
        if (PrintProductManager.Companion.getInstance().getProducts().size() <= productIndex) {
            return;
        }

        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(productIndex);

        assert currentProduct != null;

        Log.e("PrintDesign", "Number variants: " + currentProduct.getVariants().size());

        // Builds a comma-separated list of variant ids. Every id gets a leading comma, and the
        // first comma is then removed. For example ids 11, 12 and 13 give ",11,12,13" and then
        // "11,12,13". A product with no variants gives "".
        String variantList = "";

        for (int i = 0; i < currentProduct.getVariants().size(); i++) {
            variantList += "," + PrintProductManager.Companion.getInstance()
                    .getProducts()
                    .get(productIndex)
                    .getVariants()
                    .get(i)
                    .getVariantId();
        }

        // replaceFirst with ignoreCase false removes only the leading comma, because every id was
        // prefixed with one.
        variantList = kotlin.text.StringsKt.replaceFirst(
                variantList,
                ",",
                "",
                false);

        // GET request for this product's print files. It carries the current orientation and the
        // variant list built above. The response is handled asynchronously in onResult.
        TorteTor.getJsonRequest(
                "/printful/product/"
                        + PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(productIndex)
                                .getProductId()
                        + "/printfiles?landscape="
                        + landscape
                        + "&variants="
                        + variantList,
                new JSONObject(),
                false,
                requireContext(),
                new HttpRequest.JsonResponseListener() {
                    @Override
                    public void onResult(String err, int code, JSONObject response) {
                        // Only a response with no error, status 200 and a body is parsed. Anything
                        // else is logged and reported as a server error.
                        if (err == null && code == 200 && response != null) {
                            try {
                                JSONArray printfiles = response.getJSONArray("printfiles");
                                Log.e("PrintDesign", "Got print files: " + printfiles.length());

                                // The shop's image size does not know the picture: it is widened
                                // to the picture's aspect, so that it still covers the print area.
                                BitmapFactory.Options bounds = new BitmapFactory.Options();
                                // With inJustDecodeBounds set, BitmapFactory fills in only
                                // outWidth and outHeight and allocates no pixels. That is enough
                                // to get the photo's aspect ratio cheaply.
                                bounds.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imagePath, bounds);
                                // Width divided by height. For example a 4000 x 3000 photo gives
                                // about 1.333 and a 3000 x 4000 photo gives 0.75.
                                double aspect = (double) bounds.outWidth / bounds.outHeight;

                                for (int i = 0, sz = printfiles.length(); i < sz; i++) {
                                    JSONObject pf = printfiles.getJSONObject(i);

                                    // Skips null entries in the array.
                                    if (pf == null) {
                                        continue;
                                    }

                                    String variantId = pf.getString("variant");
                                    String placement = pf.getString("placement");
                                    JSONObject position = pf.getJSONObject("position");
                                    // Uses the larger of the given width and the width that
                                    // matches the given height. For a 1800 x 1800 position and
                                    // aspect 1.333 this is max(1800, 2400) = 2400 wide and 2400 /
                                    // 1.333 = 1800 high. For aspect 0.75 it is max(1800, 1350) =
                                    // 1800 wide and 2400 high.
                                    double imageWidth = Math.max(position.getDouble("width"), position.getDouble("height") * aspect);

                                    // Arguments, in order: area width, area height, image width,
                                    // image height, top, left and the rotate flag from the
                                    // response. The getters used elsewhere read these same values
                                    // back.
                                    PrintProductManager.PrintFilePosition pfp = new PrintProductManager.PrintFilePosition(
                                            position.getDouble("area_width"),
                                            position.getDouble("area_height"),
                                            imageWidth,
                                            imageWidth / aspect,
                                            position.getDouble("top"),
                                            position.getDouble("left"),
                                            pf.getBoolean("can_rotate"));

                                    // Finds the variant whose id equals the print file's "variant"
                                    // value and stops at the first match. A print file for a
                                    // variant that is not in this product is parsed but not
                                    // stored.
                                    for (int n = 0;
                                            n < PrintProductManager.Companion.getInstance()
                                                    .getProducts()
                                                    .get(productIndex)
                                                    .getVariants().size();
                                            n++) {
                                        if (Objects.equals(PrintProductManager.Companion.getInstance()
                                                .getProducts()
                                                .get(productIndex)
                                                .getVariants()
                                                .get(n)
                                                .getVariantId(), variantId)) {
                                            PrintProductManager.Companion.getInstance()
                                                    .getProducts()
                                                    .get(productIndex)
                                                    .getVariants()
                                                    .get(n)
                                                    .setPrintFilePlacement(placement);
                                            PrintProductManager.Companion.getInstance()
                                                    .getProducts()
                                                    .get(productIndex)
                                                    .getVariants()
                                                    .get(n)
                                                    .setPrintFilePosition(pfp);
                                            // The position is stored as the current one and,
                                            // as the manager's own copy, the default one.
                                            PrintProductManager.Companion.getInstance()
                                                    .getProducts()
                                                    .get(productIndex)
                                                    .getVariants()
                                                    .get(n)
                                                    .setDefaultFilePosition(pfp);
                                            break;
                                        }
                                    }

                                    // Redraws after each print file. updatePreview draws nothing
                                    // new until the selected variant has a position and the view
                                    // has been laid out.
                                    updatePreview();
                                }

                                // With every print file stored, the selected variant is shown
                                // again with the rotate control its print file allows.
                                setSelectedVariant(selectedVariantIndex);
                            } catch (Exception ee) {
                                // Any parsing failure, such as a missing key, ends in one message
                                // on the application context. A ClassCastException thrown while
                                // showing that message is ignored.
                                try {
                                    TorteTor.showMessage(TorteTor.getInstance().getApplicationContext(),
                                            "Error fetching printfiles (malformed data)");
                                } catch (ClassCastException ignored) {
                                }
                            }
                        } else {
                            // Logs the status code and reports a server error. No variant
                            // positions are changed in this case.
                            Log.e("PrintDesign", "Print file error: " + code);
                            TorteTor.showMessage(requireContext(), "ServerError");
                        }
                    }
                });
    }

    /**
     * Does nothing until a variant is selected. It returns to landscape first, which also swaps
     * the inch sizes back. It then gives every variant of every product its default position
     * again, not just the current product's variants.
     */
    public void resetCrops() {

        if (selectedVariantIndex == null) {
            return;
        }

        if (!landscape) {
            toggleOrientation();
        }

        for (int i = 0;
                i < PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .size();
                i++) {
            for (int n = 0;
                    n < PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(i)
                            .getVariants().size();
                    n++) {
                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(i)
                        .getVariants()
                        .get(n)
                        .setPrintFilePosition(
                                PrintProductManager.Companion.getInstance()
                                        .getProducts()
                                        .get(i)
                                        .getVariants()
                                        .get(n)
                                        .getDefaultFilePosition());
            }
        }

        // Positions are back to the defaults, so a new crop is needed before submitting.
        cropPending = false;
        updatePreview();
    }

    /**
     * Needs more than one colour and a selected variant. Each option picks the variant with that
     * colour and the current size. If there is none, it picks the last variant with that colour,
     * and if no variant has it, index 0.
     */
    public void showColorDialog() {

        if (availableColors.size() <= 1) {
            return;
        }

        if (selectedVariantIndex == null) {
            return;
        }

        // Both the product and the variant are captured once. Every option's lambda compares
        // against the variant that was selected when the dialog opened.
        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex);

        assert currentProduct != null;

        PrintProductManager.PrintVariant currentVariant = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex)
                .getVariants()
                .get(selectedVariantIndex);

        // One option is added per available colour. Each option's lambda captures its own colour
        // string.
        ReportDialog dialog = new ReportDialog(requireContext(), com.tortetor.seer.R.style.SeerTheme);

        for (int i = 0, sz = availableColors.size(); i < sz; i++) {

            String color = availableColors.get(i);

            dialog.addOption(color, view -> {

                // Example: for red-S, red-M and blue-M with red-S current, choosing blue finds no
                // blue-S. The second check records index 2 (blue-M), and that becomes the choice.
                int match = 0;

                for (int n = 0;
                        n < PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants().size();
                        n++) {
                    // An exact colour and size match wins at once through the break.
                    if (Objects.equals(currentProduct.getVariants().get(n).getColor(), color)
                            && Objects.equals(currentProduct.getVariants().get(n).getSize(),
                                    currentVariant.getSize())) {
                        match = n;
                        break;
                    }

                    // A variant that matches only the colour is remembered. Later matches
                    // overwrite it, so without an exact match the last such variant is used.
                    if (Objects.equals(PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(selectedProductIndex)
                            .getVariants()
                            .get(n)
                            .getColor(), color)) {
                        match = n;
                    }
                }

                // Selecting first and then narrowing the sizes matters. updateSizeOptionsForColor
                // reads the newly selected variant's colour.
                setSelectedVariant(match);
                cropPending = false;
                updateSizeOptionsForColor();
                dialog.dismiss();
            });
        }

        dialog.show();
    }

    /**
     * Mirrors showColorDialog with the roles swapped. An option keeps the current colour if a
     * variant has it in the chosen size, and otherwise takes the last variant of that size.
     */
    public void showSizeDialog() {

        if (availableSizes.size() <= 1) {
            return;
        }

        if (selectedVariantIndex == null) {
            return;
        }

        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex);

        assert currentProduct != null;

        PrintProductManager.PrintVariant currentVariant = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex)
                .getVariants()
                .get(selectedVariantIndex);

        ReportDialog dialog = new ReportDialog(requireContext(), com.tortetor.seer.R.style.SeerTheme);

        for (int i = 0, sz = availableSizes.size(); i < sz; i++) {
            String size = availableSizes.get(i);

            dialog.addOption(size, view -> {
                // Example: for red-S, red-M and blue-M with blue-M current, choosing S finds no
                // blue-S. The fallback keeps red-S at index 0.
                int match = 0;

                for (int n = 0;
                        n < PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(selectedProductIndex)
                                .getVariants().size();
                        n++) {
                    if (Objects.equals(currentProduct.getVariants().get(n).getSize(), size)
                            && Objects.equals(currentProduct.getVariants().get(n).getColor(),
                                    currentVariant.getColor())) {
                        match = n;
                        break;
                    }

                    if (Objects.equals(PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(selectedProductIndex)
                            .getVariants()
                            .get(n)
                            .getSize(), size)) {
                        match = n;
                    }
                }

                // updateColorOptionsForSize then narrows the colour list to the sizes of the new
                // variant.
                setSelectedVariant(match);
                cropPending = false;
                updateColorOptionsForSize();
                dialog.dismiss();
            });
        }

        dialog.show();
    }

    /**
     * Only offered when more than one product is loaded. Picking one returns to landscape, selects
     * the product and its first variant, and starts the print-file request.
     */
    public void showProductDialog() {

        if (PrintProductManager.Companion.getInstance().getProducts().size() <= 1) {
            return;
        }

        ReportDialog dialog = new ReportDialog(requireContext(), com.tortetor.seer.R.style.SeerTheme);

        for (int k = 0, sz = PrintProductManager.Companion.getInstance().getProducts().size();
                k < sz;
                k++) {
            // The lambda needs an effectively final copy of the loop index, so each option keeps
            // its own product index.
            int productIndex = k;

            dialog.addOption(
                    PrintProductManager.Companion.getInstance().getProducts().get(k).getTitle(),
                    view -> {
                        // Runs while the old product's variant is still selected, so it rotates
                        // back using that variant's rotate flag.
                        if (!landscape) {
                            toggleOrientation();
                        }

                        selectProduct(productIndex);
                        // Always starts on the first variant, whatever was selected before. The
                        // print-file response then reselects it.
                        setSelectedVariant(0);
                        dialog.dismiss();
                    });
        }

        dialog.show();
    }

    /**
     * The new state is stored at once, but the views change later on the UI thread. Nothing
     * happens while the fragment has no activity.
     */
    public void setState(PreviewState st) {

        state = st;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                Context context;

                // requireContext throws IllegalStateException once the fragment is detached, which
                // can happen between posting the update and running it. The update is then
                // dropped.
                try {
                    context = requireContext();
                } catch (java.lang.IllegalStateException e) {
                    return;
                }

                // Reads the field rather than the argument. If two updates are queued, both of
                // them render the most recent state.
                if (state == PreviewState.STATE_INITIALISING) {
                    loadingViewLabel.setText(StringUtilsKt.localizeString("Loading"));
                    loadingView.setVisibility(View.VISIBLE);
                    loadingViewSpinner.animate();
                    temporaryPreview.setVisibility(View.GONE);
                    buttonStack.setVisibility(View.GONE);
                    titleLabel.setVisibility(View.GONE);
                    bottomStack.setVisibility(View.GONE);
                } else if (state == PreviewState.STATE_AVAILABLE) {
                    loadingView.setVisibility(View.GONE);
                    temporaryPreview.setVisibility(View.VISIBLE);
                    buttonStack.setVisibility(View.VISIBLE);
                    titleLabel.setVisibility(View.VISIBLE);
                    bottomStack.setVisibility(View.VISIBLE);
                    mediaTypeButton.setVisibility(View.VISIBLE);
                    sizeButton.setVisibility(availableSizes.size() > 1 ? View.VISIBLE : View.GONE);
                    colorButton.setVisibility(availableColors.size() > 1 ? View.VISIBLE : View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                } else if (state == PreviewState.STATE_GENERATING) {
                    loadingViewLabel.setText(StringUtilsKt.localizeString("GeneratingPreview"));
                    loadingView.setVisibility(View.VISIBLE);
                    loadingViewSpinner.animate();
                    temporaryPreview.setVisibility(View.GONE);
                    buttonStack.setVisibility(View.GONE);
                    titleLabel.setVisibility(View.GONE);
                    bottomStack.setVisibility(View.GONE);
                } else if (state == PreviewState.STATE_UNAVAILABLE) {
                    // Shows a message with a callback object built around this fragment. The
                    // controls stay hidden.
                    TorteTor.showMessageWithCallback(
                            context,
                            "ProductNotAvailable",
                            new NavigateUpCallback(PrintDesignFragment.this));
                } else {
                    // Reached for SERVER_ERROR and every other state not handled above.
                    TorteTor.showMessageWithCallback(
                            context,
                            "ShopServerError",
                            new NavigateUpFallbackCallback(PrintDesignFragment.this));
                }
            });
        }
    }

    /**
     * Collects every distinct non-null colour and size across all variants of the current product.
     * When the index is out of range it returns before clearing, so the old lists stay.
     */
    public void refreshOptionsForProduct() {

        if (selectedProductIndex >= PrintProductManager.Companion.getInstance().getProducts().size()) {
            return;
        }

        availableColors.clear();
        availableSizes.clear();

        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex);

        for (int i = 0, sz = currentProduct.getVariants().size(); i < sz; i++) {
            PrintProductManager.PrintVariant currentVariant = currentProduct.getVariants().get(i);

            // contains keeps duplicates out and the lists keep variant order. For example variants
            // red-S, blue-S and red-M give colours [red, blue] and sizes [S, M].
            if (currentVariant.getColor() != null && !availableColors.contains(currentVariant.getColor())) {
                availableColors.add(currentVariant.getColor());
            }

            if (currentVariant.getSize() != null && !availableSizes.contains(currentVariant.getSize())) {
                availableSizes.add(currentVariant.getSize());
            }
        }
    }

    /**
     * Limits the size list to variants with the current variant's colour, and hides the size
     * button when one size or none is left.
     */
    private void updateSizeOptionsForColor() {

        int productIndex = selectedProductIndex;

        if (selectedVariantIndex == null) {
            return;
        }

        int variantIndex = selectedVariantIndex;

        // The list is cleared before it is rebuilt, so the dialog and the button only see sizes
        // for this colour.
        availableSizes.clear();

        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(productIndex);

        assert currentProduct != null;

        PrintProductManager.PrintVariant currentVariant = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(productIndex)
                .getVariants()
                .get(variantIndex);

        assert currentVariant != null;

        for (int i = 0, sz = currentProduct.getVariants().size(); i < sz; i++) {
            PrintProductManager.PrintVariant v = currentProduct.getVariants().get(i);

            // Objects.equals also matches two null colours, so a variant without a colour groups
            // with the other colourless variants.
            if (Objects.equals(v.getColor(), currentVariant.getColor()) && v.getSize() != null) {
                if (!availableSizes.contains(v.getSize())) {
                    availableSizes.add(v.getSize());
                }
            }
        }

        // The current variant always adds its own size when that size is non-null. So this
        // fallback only runs when its size is null. It then picks the first variant with the same
        // colour and a listed size, and shows a message.
        if (currentVariant.getSize() == null || !availableSizes.contains(currentVariant.getSize())) {
            for (int i = 0, sz = currentProduct.getVariants().size(); i < sz; i++) {
                if (availableSizes.contains(currentProduct.getVariants().get(i).getSize())
                        && Objects.equals(currentProduct.getVariants().get(i).getColor(), currentVariant.getColor())) {
                    TorteTor.showMessage(requireContext(), "SizeColorError");
                    setSelectedVariant(i);
                    break;
                }
            }
        }

        Activity act = getActivity();

        if (act != null) {
            // The visibility change is posted to the UI thread, like the other view updates here.
            act.runOnUiThread(() -> sizeButton.setVisibility(availableSizes.size() > 1 ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Limits the colour list to variants of the current variant's size, and hides the colour
     * button when one colour or none is left.
     */
    public void updateColorOptionsForSize() {

        int productIndex = selectedProductIndex;

        if (selectedVariantIndex == null) {
            return;
        }

        int variantIndex = selectedVariantIndex;

        availableColors.clear();

        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(productIndex);

        assert currentProduct != null;

        PrintProductManager.PrintVariant currentVariant = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(productIndex)
                .getVariants()
                .get(variantIndex);

        assert currentVariant != null;

        for (int i = 0, sz = currentProduct.getVariants().size(); i < sz; i++) {
            PrintProductManager.PrintVariant v = currentProduct.getVariants().get(i);

            if (Objects.equals(v.getSize(), currentVariant.getSize()) && v.getColor() != null) {
                if (!availableColors.contains(v.getColor())) {
                    availableColors.add(v.getColor());
                }
            }
        }

        // As with sizes, the current variant always adds its own non-null colour. So this fallback
        // only runs when its colour is null, and it picks the first variant of the same size that
        // has a listed colour.
        if (currentVariant.getColor() == null || !availableColors.contains(currentVariant.getColor())) {
            for (int i = 0, sz = currentProduct.getVariants().size(); i < sz; i++) {
                if (availableColors.contains(currentProduct.getVariants().get(i).getColor())
                        && currentProduct.getVariants().get(i).getSize().equals(currentVariant.getSize())) {
                    TorteTor.showMessage(requireContext(), "SizeColorError");
                    setSelectedVariant(i);
                    break;
                }
            }
        }

        Activity act = getActivity();

        if (act != null) {
            act.runOnUiThread(() -> colorButton.setVisibility(availableColors.size() > 1 ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Draws a real preview only when a variant is selected, the image view has been laid out, the
     * variant has a position and both indices are in range. Otherwise the whole photo is shown at
     * half opacity.
     */
    public void updatePreview() {

        int productIndex = selectedProductIndex;

        if (selectedVariantIndex != null) {
            int variantIndex = selectedVariantIndex;

            // Before layout the view's size is 0. That happens for the first calls from
            // onViewCreated, and they end in the half-opacity fallback.
            if (temporaryPreview.getWidth() > 0 && temporaryPreview.getHeight() > 0) {
                PrintProductManager.PrintFilePosition position = PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productIndex)
                        .getVariants()
                        .get(variantIndex)
                        .getPrintFilePosition();

                boolean productIndexValid = PrintProductManager.Companion.getInstance().getProducts().size() > productIndex;

                boolean variantIndexValid =
                        PrintProductManager.Companion.getInstance().getProducts().get(productIndex).getVariants().size() > variantIndex;

                if (position != null && productIndexValid && variantIndexValid) {
                    // Decodes the full photo again on every call, including each blur change that
                    // gets past the throttle.
                    Bitmap originalImage = BitmapFactory.decodeFile(imagePath);

                    Log.e(
                            "UpdatePreview",
                            "Old art size is: " + originalImage.getWidth() + "x" + originalImage.getHeight());

                    // A scale of 0, at seek-bar progress 0, skips blurring and uses the photo as
                    // decoded.
                    if (artScale > 0) {
                        Context context = requireContext();
                        originalImage = BitmapUtils.Companion.blur(originalImage, artScale, context);
                    }

                    Bitmap currentImage = originalImage;

                    // Photo pixels per print-file unit. For a 4000-pixel-wide photo and an image
                    // width of 2400 this is about 1.667, so an 1800 x 1800 area becomes 3000 x
                    // 3000 pixels.
                    double widthScale = (double) (currentImage.getWidth()) / (double) position.getImageWidth();
                    double scaledAreaWidth = position.getAreaWidth() * widthScale;
                    double scaledAreaHeight = position.getAreaHeight() * widthScale;
                    // The crop starts at the negative of the image's offset. A left of -300 units
                    // gives 300 * 1.667 = 500 pixels into the photo, and a top of 0 gives 0.
                    double scaledLeft = 0 - position.getLeft() * widthScale;
                    double scaledTop = 0 - position.getTop() * widthScale;

                    Double playAreaMarginWidth =
                            PrintProductManager.Companion.getInstance()
                                    .getProducts()
                                    .get(productIndex)
                                    .getVariants()
                                    .get(variantIndex)
                                    .getSafeAreaMarginInches();

                    Double playAreaWidth = PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productIndex)
                            .getVariants()
                            .get(variantIndex)
                            .getWidthInches();

                    // Shrinks the crop by the safe margin on every side, using a margin derived
                    // from the width for both axes. For example 0.5 inches on 10 inches of a
                    // 3000-pixel area is 150 pixels, giving a 2700 x 2700 crop that starts 150
                    // pixels further in.
                    if (playAreaMarginWidth != null && playAreaWidth != null) {
                        double rt = playAreaMarginWidth / playAreaWidth;
                        double marginWidth = (rt) * scaledAreaWidth;
                        scaledLeft += marginWidth;
                        scaledTop += marginWidth;
                        scaledAreaWidth -= marginWidth * 2;
                        scaledAreaHeight -= marginWidth * 2;
                    }

                    // Bitmap.createBitmap requires x and y to be at least 0, width and height to
                    // be above 0, and the rectangle to lie inside the source, so the crop is kept
                    // within the art.
                    scaledLeft = Math.max(0, Math.min(scaledLeft, currentImage.getWidth() - 1));
                    scaledTop = Math.max(0, Math.min(scaledTop, currentImage.getHeight() - 1));
                    // Limits the width to what is left right of the start. For example on a
                    // 4000-pixel photo a start of 3500 cuts a 3000-pixel width down to 500. The
                    // height is limited the same way.
                    scaledAreaWidth = Math.max(1, Math.min(scaledAreaWidth, currentImage.getWidth() - (int) scaledLeft));
                    scaledAreaHeight = Math.max(1, Math.min(scaledAreaHeight, currentImage.getHeight() - (int) scaledTop));
                    // This copy is what gets drawn inside the frame. The copy below becomes the
                    // canvas, or is shown directly when there is no frame.
                    Bitmap innerCroppedImage =
                            Bitmap.createBitmap(
                                    currentImage,
                                    (int) (scaledLeft),
                                    (int) (scaledTop),
                                    (int) (scaledAreaWidth),
                                    (int) (scaledAreaHeight));

                    Bitmap croppedImage = Bitmap.createBitmap(
                            currentImage,
                            (int) (scaledLeft),
                            (int) (scaledTop),
                            (int) (scaledAreaWidth),
                            (int) (scaledAreaHeight));

                    // Lower-casing with Locale.ROOT keeps the "frame" test the same on every
                    // device locale. For example "Black Frame Poster" takes the framed path.
                    String productName = PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productIndex)
                            .getTitle()
                            .toLowerCase(Locale.ROOT);

                    // The framed drawing also needs a colour code on the variant. Without one, the
                    // plain crop is shown.
                    if (productName.contains("frame") && PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productIndex)
                            .getVariants()
                            .get(variantIndex)
                            .getColorCode() != null) {

                        int defaultFrameColor = Color.parseColor("#cccccc");
                        String colorCode = PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(productIndex)
                                .getVariants()
                                .get(variantIndex)
                                .getColorCode();

                        assert colorCode != null;

                        // Color.parseColor throws IllegalArgumentException for strings it cannot
                        // parse, and that exception leaves updatePreview.
                        int color = Color.parseColor(colorCode);

                        assert PrintProductManager.Companion.getInstance()
                                        .getProducts()
                                        .get(productIndex)
                                        .getVariants()
                                        .get(variantIndex)
                                        .getSafeAreaMarginInches()
                                != null;

                        // The frame width is the margin's share of the print width, applied to the
                        // full photo width rather than to the crop. For example 0.5 / 10 * 4000 =
                        // 200 pixels.
                        double borderWidth =
                                PrintProductManager.Companion.getInstance()
                                        .getProducts()
                                        .get(productIndex)
                                        .getVariants()
                                        .get(variantIndex)
                                        .getSafeAreaMarginInches()
                                        / PrintProductManager.Companion.getInstance()
                                                        .getProducts()
                                                        .get(productIndex)
                                                        .getVariants()
                                                        .get(variantIndex)
                                                        .getWidthInches()
                                                * currentImage.getWidth();

                        // The subset may be the decoded image itself, which is immutable, so the
                        // frame is drawn on a mutable copy.
                        croppedImage = croppedImage.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas cv = new Canvas(croppedImage);
                        Paint pt = new Paint();
                        // The fraction of the photo width left inside two borders. For example
                        // (4000 - 400) / 4000 = 0.9.
                        double newWidth = (currentImage.getWidth() - (borderWidth * 2)) / currentImage.getWidth();
                        Rect sourceRectangle = new Rect(0, 0, currentImage.getWidth(), currentImage.getHeight());
                        // The inner image is drawn from (border - 2, border - 2) to (photoWidth *
                        // fraction + 2, photoHeight * fraction + 2), which reaches 2 pixels under
                        // the border on each side. With the figures above that is (198, 198) to
                        // (3602, 2702).
                        Rect destRectangle =
                                new Rect(
                                        (int) (borderWidth - 2),
                                        (int) (borderWidth - 2),
                                        (int) (currentImage.getWidth() * newWidth + 2),
                                        (int) (currentImage.getHeight() * newWidth + 2));
                        cv.drawBitmap(innerCroppedImage, sourceRectangle, destRectangle, pt);

                        Rect r = new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight());

                        // A stroke is centred on the rectangle's outline, so half of its width
                        // falls outside the bitmap. A stroke of borderWidth * 2 therefore leaves
                        // exactly borderWidth of frame colour inside the edges.
                        pt.setStyle(Paint.Style.STROKE);
                        pt.setColor(color);
                        pt.setStrokeWidth((float) borderWidth * 2);
                        cv.drawRect(r, pt);
                        // A thin line a fifth of the border wide is drawn over the outer edge in
                        // the fixed default colour. Only its inner half is visible.
                        pt.setStyle(Paint.Style.STROKE);
                        pt.setStrokeWidth((float) borderWidth * 0.2f);
                        pt.setColor(defaultFrameColor);
                        cv.drawRect(r, pt);
                        cv.save();
                    }

                    // The bitmap is only handed to the view while the fragment is attached.
                    if (getActivity() != null) {
                        temporaryPreview.setImageBitmap(croppedImage);
                        temporaryPreview.setAlpha(1.0f);
                        temporaryPreview.setVisibility(View.VISIBLE);
                    }

                    // Returning here keeps the fallback below from replacing the finished preview.
                    return;
                }
            }
        }

        // Fallback: the whole photo at half opacity, so it is visible that no print area has been
        // applied.
        Bitmap currentImage = BitmapFactory.decodeFile(imagePath);

        if (getActivity() != null) {
            temporaryPreview.setImageBitmap(currentImage);
            temporaryPreview.setAlpha(0.5f);
            temporaryPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the crop editor with the selected variant's current geometry. It does nothing without
     * a selected variant, a decodable photo and a position. Launching the editor sets cropPending.
     */
    public void launchPhotoEditor() {

        int productIndex = selectedProductIndex;

        if (selectedVariantIndex != null) {
            int variantIndex = selectedVariantIndex;

            // The decoded bitmap only checks that the photo can be read. The editor is given just
            // the path.
            Bitmap currentImage = BitmapFactory.decodeFile(imagePath);

            if (currentImage == null) {
                return;
            }

            PrintProductManager.PrintFilePosition position = PrintProductManager.Companion.getInstance()
                    .getProducts()
                    .get(productIndex)
                    .getVariants()
                    .get(variantIndex)
                    .getPrintFilePosition();

            if (position == null) {
                return;
            }

            Intent extras = new Intent();
            extras.putExtra("imagePath", imagePath);
            extras.putExtra("printAreaWidth", position.getAreaWidth());
            extras.putExtra("printAreaHeight", position.getAreaHeight());
            extras.putExtra("positionImageWidth", position.getImageWidth());
            extras.putExtra("positionImageHeight", position.getImageHeight());
            extras.putExtra("top", position.getTop());
            extras.putExtra("left", position.getLeft());
            // The area's aspect ratio as a float. For example an 1800 x 2400 area gives 0.75.
            extras.putExtra("fixed_resolution", (float) (position.getAreaWidth() / position.getAreaHeight()));

            Double playAreaWidth = PrintProductManager.Companion.getInstance()
                    .getProducts()
                    .get(productIndex)
                    .getVariants()
                    .get(variantIndex)
                    .getWidthInches();

            Double playAreaMarginWidth = PrintProductManager.Companion.getInstance()
                    .getProducts()
                    .get(productIndex)
                    .getVariants()
                    .get(variantIndex)
                    .getSafeAreaMarginInches();

            Log.e("Margin", "Margin width: " + playAreaMarginWidth);
            Log.e("Margin", "widthInches: " + playAreaWidth);

            // The margin ratio is only sent when both inch values are present and above zero. For
            // example 0.5 / 10 sends 0.05.
            if (playAreaWidth != null && playAreaMarginWidth != null && playAreaWidth > 0
                    && playAreaMarginWidth > 0) {
                Log.e("Margin", "radio: " + (playAreaMarginWidth / playAreaWidth));
                extras.putExtra("unsafeFrameAreaRateToCropWidth", playAreaMarginWidth / playAreaWidth);
            }

            editLauncher.launch(extras);
            // Set right after launching, before any result. A later submit uploads even if the
            // editor was closed without a crop.
            cropPending = true;
        }
    }

    /**
     * Stores the index at once and posts the label, icon, rotate button and preview updates to the
     * UI thread. The queued work reads the field when it runs, so only the most recent selection
     * is drawn.
     */
    public void setSelectedVariant(Integer index) {
        selectedVariantIndex = index;

        Activity act = getActivity();

        if (act != null) {
            act.runOnUiThread(() -> {
                Integer currentVariantIndex = PrintDesignFragment.this.selectedVariantIndex;
                int productIndex = PrintDesignFragment.this.selectedProductIndex;

                // A null index clears nothing. The label and buttons keep showing the previous
                // variant.
                if (currentVariantIndex == null) {
                    return;
                }

                int variantIndex = currentVariantIndex;

                PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productIndex);

                assert currentProduct != null;

                PrintProductManager.PrintVariant currentVariant = currentProduct.getVariants().get(variantIndex);

                assert currentVariant != null;

                if (currentVariant.getColor() != null) {
                    // A colour code other than white, compared in lower case, gets the normal
                    // colour icon. White or a missing code gets the white icon. Variants without a
                    // colour keep whatever icon was there before.
                    if (currentVariant.getColorCode() != null
                            && !currentVariant.getColorCode().toLowerCase(Locale.ROOT).equals("#ffffff")) {

                        Activity activity = getActivity();

                        Drawable d = null;

                        if (activity != null) {
                            d = activity.getDrawable(com.tortetor.seer.R.drawable.ic_color);
                        }

                        assert d != null;

                        colorButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                    } else {
                        Activity activity = getActivity();

                        Drawable d = null;

                        if (activity != null) {
                            d = activity.getDrawable(com.tortetor.seer.R.drawable.ic_color_white);
                        }

                        assert d != null;

                        colorButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                    }
                }

                // Builds the summary as title, then colour, then inches. For example "Poster, Red,
                // 12.0"x16.0"" — Double values print with their decimal part.
                String friendlyName = currentProduct.getTitle();

                if (currentVariant.getColor() != null) {
                    friendlyName += ", " + currentVariant.getColor();
                }

                Double wd = currentVariant.getWidthInches();
                Double hd = currentVariant.getHeightInches();

                if (wd != null && hd != null) {
                    friendlyName += ", " + wd + "\"x" + hd + "\"";
                }

                Log.e("PrintDesign", "print file position is null: " + (currentVariant.getPrintFilePosition() == null));

                // The rotate button needs a print-file position that allows rotating. It stays
                // hidden while the print files are still loading.
                PrintDesignFragment.this.orientationButton.setVisibility(
                        currentVariant.getPrintFilePosition() != null && currentVariant.getPrintFilePosition().getCanRotate()
                                ? View.VISIBLE
                                : View.GONE);

                // Square variants cannot change shape by rotating, so the button is hidden even
                // when the position allows it.
                if (wd != null && hd != null) {
                    if (wd.doubleValue() == hd.doubleValue()) {
                        PrintDesignFragment.this.orientationButton.setVisibility(View.GONE);
                    }
                }

                summaryLabel.setText(friendlyName);
                updatePreview();
            });
        }
    }

    /**
     * Works only when the selected variant can rotate. It then flips the orientation for every
     * variant of every product that has a position, whatever that variant's own rotate flag says,
     * and clears the crop offsets.
     */
    public void toggleOrientation() {

        if (selectedVariantIndex == null) {
            return;
        }

        PrintProductManager.PrintFilePosition fp = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex)
                .getVariants()
                .get(selectedVariantIndex)
                .getPrintFilePosition();

        if (fp == null || !fp.getCanRotate()) {
            return;
        }

        landscape = !landscape;

        for (int productId2 = 0, sz5 = PrintProductManager.Companion.getInstance().getProducts().size();
                productId2 < sz5;
                productId2++) {
            PrintProductManager.PrintProduct currentProduct2 = PrintProductManager.Companion.getInstance()
                    .getProducts()
                    .get(productId2);

            for (int variantId2 = 0, sz6 = currentProduct2.getVariants().size(); variantId2 < sz6; variantId2++) {
                PrintProductManager.PrintVariant currentVariant2 = currentProduct2.getVariants().get(variantId2);

                assert currentVariant2 != null;

                PrintProductManager.PrintFilePosition fp2 = currentVariant2.getPrintFilePosition();

                // Variants whose print files have not arrived yet are skipped, so their inch sizes
                // also stay unswapped.
                if (fp2 == null) {
                    continue;
                }

                double aw = fp2.getAreaWidth();
                double ah = fp2.getAreaHeight();
                // A missing inch size counts as 0.0, so after the swap below that variant stores
                // 0.0 rather than null.
                double cvw = currentVariant2.getWidthInches() != null ? currentVariant2.getWidthInches() : 0.0;
                double cvh = currentVariant2.getHeightInches() != null ? currentVariant2.getHeightInches() : 0.0;
                double iw = fp2.getImageWidth();
                double ih = fp2.getImageHeight();

                assert PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(productId2)
                                .getVariants()
                                .get(variantId2)
                                .getPrintFilePosition()
                        != null;

                // Swaps the area dimensions. For example 2400 x 1800 becomes 1800 x 2400.
                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productId2)
                        .getVariants()
                        .get(variantId2)
                        .getPrintFilePosition()
                        .setAreaHeight(aw);

                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productId2)
                        .getVariants()
                        .get(variantId2)
                        .getPrintFilePosition()
                        .setAreaWidth(ah);

                if (landscape) {
                    // Here ah is the area height before the swap, which is the new width. So ih /
                    // iw * ah is the height at which the image exactly spans the new width. For
                    // example a 2400 x 1800 image on a new 1800 x 2400 area gets max(2400, 1350) =
                    // 2400 high and 2400 / 1800 * 2400 = 3200 wide.
                    PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productId2)
                            .getVariants()
                            .get(variantId2)
                            .getPrintFilePosition()
                            .setImageHeight(Math.max(
                                    PrintProductManager.Companion.getInstance()
                                            .getProducts()
                                            .get(productId2)
                                            .getVariants()
                                            .get(variantId2)
                                            .getPrintFilePosition()
                                            .getAreaHeight(),
                                    ih / iw * ah));

                    // The image height is fitted to the area height, or more where the image is
                    // narrower than the area, so that it still covers it; the width follows the
                    // image's aspect ratio. For example, iw 1500 and ih 1000 give 2700x1800 on an
                    // area of 2400x1800, and 3000x2000 on an area of 3000x1800.
                    PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productId2)
                            .getVariants()
                            .get(variantId2)
                            .getPrintFilePosition()
                            .setImageWidth(
                                    iw
                                            / ih
                                            * PrintProductManager.Companion.getInstance()
                                                    .getProducts()
                                                    .get(productId2)
                                                    .getVariants()
                                                    .get(variantId2)
                                                    .getPrintFilePosition()
                                                    .getImageHeight());
                } else {
                    // Uses the same formula as the landscape branch, so the result does not depend
                    // on the direction of the turn.
                    PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productId2)
                            .getVariants()
                            .get(variantId2)
                            .getPrintFilePosition()
                            .setImageHeight(Math.max(
                                    PrintProductManager.Companion.getInstance()
                                            .getProducts()
                                            .get(productId2)
                                            .getVariants()
                                            .get(variantId2)
                                            .getPrintFilePosition()
                                            .getAreaHeight(),
                                    ih / iw * ah));

                    PrintProductManager.Companion.getInstance()
                            .getProducts()
                            .get(productId2)
                            .getVariants()
                            .get(variantId2)
                            .getPrintFilePosition()
                            .setImageWidth(
                                    iw
                                            / ih
                                            * PrintProductManager.Companion.getInstance()
                                                    .getProducts()
                                                    .get(productId2)
                                                    .getVariants()
                                                    .get(variantId2)
                                                    .getPrintFilePosition()
                                                    .getImageHeight());
                }

                assert PrintProductManager.Companion.getInstance()
                                .getProducts()
                                .get(productId2)
                                .getVariants()
                                .get(variantId2)
                                .getPrintFilePosition()
                        != null;

                // The old offsets no longer fit the turned area, so the image starts at the top
                // left corner.
                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productId2)
                        .getVariants()
                        .get(variantId2)
                        .getPrintFilePosition()
                        .setTop(0);

                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productId2)
                        .getVariants()
                        .get(variantId2)
                        .getPrintFilePosition()
                        .setLeft(0);

                // The inch sizes are swapped as well. The margin ratio, the frame width and the
                // square check then use the turned dimensions.
                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productId2)
                        .getVariants()
                        .get(variantId2)
                        .setWidthInches(cvh);
                PrintProductManager.Companion.getInstance()
                        .getProducts()
                        .get(productId2)
                        .getVariants()
                        .get(variantId2)
                        .setHeightInches(cvw);
            }
        }

        // The geometry has changed, so the editor has to run again before submitting.
        cropPending = false;
        updatePreview();
    }

    /**
     * Connects launchPhotoEditor to the crop editor activity. The caller's Intent serves only as a
     * carrier for the extras.
     */
    public static final class PhotoEditContract extends ActivityResultContract<Intent, Intent> {

        @Override
        public Intent createIntent(Context context, Intent input) {
            // Copies every extra from the input into an explicit Intent for the editor activity.
            return new Intent(context, PrintPhotoEditActivity.class).putExtras(input);
        }

        @Override
        public Intent parseResult(int resultCode, Intent intent) {
            if (intent == null) {
                return new Intent();
            } else {
                return intent;
            }
        }
    }

    /**
     * The first call without a crop only opens the editor, and the editor result calls this method
     * again. After that the method scales and blurs the photo, saves it, posts the design and then
     * asks for a mockup. The outcomes are handled by callback objects built around this fragment.
     */
    public void submitDesign() {

        if (!cropPending) {
            generateAfterEdit = true;
            launchPhotoEditor();
            return;
        }

        // Cleared before uploading, so another editor result does not submit a second time.
        generateAfterEdit = false;
        setState(PreviewState.STATE_GENERATING);

        PrintProductManager.PrintProduct currentProduct = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(selectedProductIndex);

        assert currentProduct != null;

        PrintProductManager.PrintVariant currentVariant = currentProduct.getVariants().get(selectedVariantIndex);
        PrintProductManager.PrintFilePosition pos =
                currentProduct.getVariants().get(selectedVariantIndex).getPrintFilePosition();

        Bitmap currentImage = BitmapFactory.decodeFile(imagePath);

        int width = currentImage.getWidth();
        int height = currentImage.getHeight();

        // Scales the longer edge to 2000 pixels and keeps the aspect. For example 4000 x 3000
        // gives 2000 x 1500 and 3000 x 4000 gives 1500 x 2000. A smaller photo is scaled up the
        // same way.
        double ratio = (double) (currentImage.getHeight()) / currentImage.getWidth();

        // The preview blurs the full-size photo with artScale, so the radius shrinks by the same
        // factor as the image. For example artScale 1.5 on a 4000-pixel edge gives 1.5 / 4000 *
        // 2000 = 0.75.
        double blurRadius = artScale / currentImage.getWidth() * 2000;

        int w = currentImage.getWidth();
        int h = currentImage.getHeight();

        if (currentImage.getWidth() < currentImage.getHeight()) {
            ratio = (double) (currentImage.getWidth()) / currentImage.getHeight();
            w = (int) (ratio * 2000);
            h = 2000;

            // For a portrait photo the height is the edge scaled to 2000, so the radius uses the
            // height instead.
            blurRadius = artScale / currentImage.getHeight() * 2000;
        } else {
            w = 2000;
            h = (int) (ratio * 2000);
        }

        currentImage = Bitmap.createScaledBitmap(currentImage, w, h, true);

        // A radius of 0 skips blurring, which matches seek-bar progress 0.
        if (blurRadius > 0) {
            Context context = requireContext();
            currentImage = BitmapUtils.Companion.blur(currentImage, (float)blurRadius, context);
        }

        // Kept so the mockup request can send the pixel size of the image that was actually
        // uploaded.
        Bitmap uploadImage = currentImage;
        // The fixed name means each submit overwrites the same cache file. The method returns null
        // if writing fails.
        String imageName =
                saveBitmapToCache(currentImage, "printImageForUpload.jpg", Bitmap.CompressFormat.JPEG);

        JSONObject json = new JSONObject();

        try {
            // The position values are sent in print-file units, exactly as stored on the variant.
            json.put("sku", currentVariant.getSku());
            json.put("shopifyProductId", currentProduct.getShopifyProductId());
            json.put("shopifyVariantId", currentVariant.getShopifyVariantId());
            json.put("printfulVariantId", currentVariant.getVariantId());
            json.put("placement", currentVariant.getPrintFilePlacement());
            json.put("areaWidth", pos.getAreaWidth());
            json.put("areaHeight", pos.getAreaHeight());
            json.put("imageWidth", pos.getImageWidth());
            json.put("imageHeight", pos.getImageHeight());
            json.put("top", pos.getTop());
            json.put("left", pos.getLeft());

            // With a known design id only the JSON is sent and no file is attached.
            String[] files = new String[] {};

            if (designId != null) {
                json.put("designId", designId);
            } else {
                files = new String[] {String.valueOf(imageName)};
            }

            // Asynchronous POST. The mockup request is only started from its success callback,
            // once a design id has come back.
            TorteTor.sendPost(
                    "/printful/design",
                    json,
                    files,
                    requireContext(),
                    new HttpRequest.ResponseListener() {
                        @Override
                        public void onSuccess(int status, JSONObject json) {
                            try {
                                if (status == 200 && json != null) {
                                    // JSONObject.isNull is true both for a missing key and for an
                                    // explicit JSON null, so both cases reach the error path
                                    // below.
                                    String mockupDesignId = json.isNull("designId") ? null : json.getString("designId");

                                    if (mockupDesignId == null) {
                                        Log.e(
                                                "SubmitDesign",
                                                "No or bad response from TorteTor: design id is null");

                                        TorteTor.showMessageWithCallback(
                                                getContext(),
                                                "ErrorGeneratingDesign-TortetorDesignId",
                                                new SetAvailableOnMissingDesignId(PrintDesignFragment.this));
                                    } else {
                                        // Stores the id so the next submit reuses it instead of
                                        // uploading again.
                                        setDesignId(mockupDesignId);

                                        assert pos != null;

                                        // Offsets and sizes are cast to int, which cuts off the
                                        // fraction. For example a top of 120.8 is sent as 120.
                                        String positionString =
                                                "&top="
                                                        + ((int) pos.getTop())
                                                        + "&left="
                                                        + ((int) pos.getLeft());

                                        String finalDimensionString =
                                                "&scaledWidth="
                                                + ((int) pos.getImageWidth())
                                                + "&scaledHeight="
                                                + ((int) pos.getImageHeight());

                                        String imageDimensionString =
                                                "&imageWidth="
                                                        + (uploadImage.getWidth())
                                                        + "&imageHeight="
                                                        + (uploadImage.getHeight());

                                        // The query begins with "landscape=" and every later part
                                        // starts with "&". For example
                                        // "mockup?landscape=true&imageWidth=2000&imageHeight=1500&scaledWidth=2400&scaledHeight=1800&top=0&left=-300".
                                        String landscapeString = "landscape=" + isLandscape();

                                        // The reply goes to a callback object that is given this
                                        // fragment, the variant, the design id and the product.
                                        TorteTor.getJsonRequest(
                                                "/printful/design/"
                                                        + mockupDesignId
                                                        + "/product/"
                                                        + currentProduct.getProductId()
                                                        + "/variant/"
                                                        + currentVariant.getVariantId()
                                                        + "/mockup?"
                                                        + landscapeString
                                                        + imageDimensionString
                                                        + finalDimensionString
                                                        + positionString,
                                                new JSONObject(),
                                                true,
                                                getContext(),
                                                new MockupResponseCallback(
                                                        PrintDesignFragment.this, currentVariant, mockupDesignId, currentProduct));
                                    }
                                } else {
                                    // Any status other than 200, or a missing body, shows the same
                                    // error message with its own callback.
                                    Log.e("SubmitDesign", "No or bad response from TorteTor: " + status);
                                    TorteTor.showMessageWithCallback(
                                            getContext(),
                                            "ErrorGeneratingDesign-TortetorDesignId",
                                            new SetAvailableOnBadDesignResponse(PrintDesignFragment.this));
                                }
                            } catch (JSONException e) {
                                // A JSONException during parsing is rethrown unchecked from inside
                                // the listener.
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void onError(String err, int status, JSONObject json) {
                            Log.e(
                                    "SubmitDesign",
                                    "No or bad response from TorteTor: " + err + " " + status + " " + json);
                            // A transport or server error reports the same message and uses a
                            // separate callback.
                            TorteTor.showMessageWithCallback(
                                    getContext(),
                                    "ErrorGeneratingDesign-TortetorDesignId",
                                    new SetAvailableOnDesignUploadError(PrintDesignFragment.this));
                        }
                    });
        } catch (java.lang.Exception e) {
            // Restores the controls when building or sending the request throws. For example
            // JSONObject.put rejects NaN and infinite doubles.
            setState(PreviewState.STATE_AVAILABLE);
        }
    }

    @Override
    public void onStateChanged() {

        // The product manager's load state is mapped onto the preview state. When products are
        // ready, the current product's print files are requested and its first variant is
        // selected and drawn.
        if (PrintProductManager.Companion.getInstance().getState() == PrintProductManager.ProductLoadState.STATE_INITIALISING) {
            setState(PreviewState.STATE_INITIALISING);
        } else if (PrintProductManager.Companion.getInstance().getState() == PrintProductManager.ProductLoadState.STATE_UNAVAILABLE) {
            setState(PreviewState.STATE_UNAVAILABLE);
        } else if (PrintProductManager.Companion.getInstance().getState() == PrintProductManager.ProductLoadState.STATE_READY) {
            setState(PreviewState.STATE_AVAILABLE);
            selectProduct(selectedProductIndex);
            // Always selects the first variant of the product, whatever was selected before the
            // reload.
            setSelectedVariant(0);
            updatePreview();
        } else {
            // Any load state not matched above shows the server-error message through setState.
            setState(PreviewState.STATE_SERVER_ERROR);
        }
    }

    /**
     * Writes the bitmap into the app's cache directory and returns the file path, or null on an
     * IOException. Without a name, it picks a random number from 0 to 999999 with a ".jpeg"
     * ending.
     */
    public final String saveBitmapToCache(
            Bitmap bitmap,
            String fileName,
            Bitmap.CompressFormat format) {

        File f;

        if (fileName != null) {
            f = new File(TorteTor.getApp().getCacheDir(), fileName);
        } else {
            f = new File(
                    TorteTor.getApp().getCacheDir(),
                    (Random.Default.nextInt(1000000)) + ".jpeg");
        }

        try {
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream os = new BufferedOutputStream(fos);
            // Quality 100 gives the least compression for JPEG. For lossless formats such as PNG
            // the quality value has no effect.
            bitmap.compress(format, 100, os);
            os.flush();
            os.close();
            return f.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read when building the mockup request, so the mockup uses the orientation at upload time.
     */
    public final boolean isLandscape() {
        return landscape;
    }

    /**
     * Set after a design upload succeeds. Later submissions send this id instead of the file.
     */
    public final void setDesignId(String value) {
        this.designId = value;
    }

    /**
     * Only changes where later decodes read the photo from. Nothing is redrawn until the next
     * preview update.
     */
    public final void setImagePath(String value) {
        this.imagePath = value;
    }

    /**
     * Records the time for the seek-bar throttle and redraws at once on the calling thread, which
     * is the UI thread when the seek bar calls it.
     */
    public final void setArtScale(float value) {
        this.artScale = value;
        lastSeekTime = System.currentTimeMillis();
        updatePreview();
    }

    public final long getLastSeekTime() {
        return lastSeekTime;
    }

    public final float getMaxScale() {
        return maxScale;
    }

    /**
     * These setters only replace the stored reference. A view set this way has none of the
     * listeners that onViewCreated attached.
     */
    public final void setLoadingView(View value) {
        this.loadingView = value;
    }

    public final void setBlurButton(Button value) {
        this.blurButton = value;
    }

    public final void setLoadingViewLabel(TextView value) {
        this.loadingViewLabel = value;
    }

    public final void setBlurSeekBar(SeekBar value) {
        this.blurSeekBar = value;
    }

    public final void setLoadingViewSpinner(ProgressBar value) {
        this.loadingViewSpinner = value;
    }

    public final void setBlurView(View value) {
        this.blurView = value;
    }

    public final void setMediaTypeButton(Button value) {
        this.mediaTypeButton = value;
    }

    public final void setBottomStack(LinearLayout value) {
        this.bottomStack = value;
    }

    public final void setNextButton(Button value) {
        this.nextButton = value;
    }

    public final void setButtonStack(View value) {
        this.buttonStack = value;
    }

    public final void setOrientationButton(Button value) {
        this.orientationButton = value;
    }

    public final void setCancelButton(Button value) {
        this.cancelButton = value;
    }

    public final void setResetButton(Button value) {
        this.resetButton = value;
    }

    public final void setColorButton(Button value) {
        this.colorButton = value;
    }

    public final void setSizeButton(Button value) {
        this.sizeButton = value;
    }

    public final void setCropButton(Button value) {
        this.cropButton = value;
    }

    public final void setSummaryLabel(TextView value) {
        this.summaryLabel = value;
    }

    public final void setTemporaryPreview(ImageView value) {
        this.temporaryPreview = value;
    }

    public final void setTitleLabel(View value) {
        this.titleLabel = value;
    }

    /**
     * An index into the manager's product list, not a product id.
     */
    public final int getSelectedProductIndex() {
        return this.selectedProductIndex;
    }

    /**
     * Null while no variant has been chosen.
     */
    public final Integer getSelectedVariantIndex() {
        return this.selectedVariantIndex;
    }

    public final View getButtonStack() {
        return this.buttonStack;
    }

    public final View getTitleLabel() {
        return this.titleLabel;
    }

    public final LinearLayout getBottomStack() {
        return this.bottomStack;
    }

    public final TextView getLoadingViewLabel() {
        return this.loadingViewLabel;
    }

    public final ProgressBar getLoadingViewSpinner() {
        return this.loadingViewSpinner;
    }

    public final View getLoadingView() {
        return this.loadingView;
    }

    public final View getBlurView() {
        return this.blurView;
    }

    public final SeekBar getBlurSeekBar() {
        return this.blurSeekBar;
    }

    public final Button getBlurButton() {
        return this.blurButton;
    }

    public final Button getMediaTypeButton() {
        return this.mediaTypeButton;
    }

    public final Button getNextButton() {
        return this.nextButton;
    }

    public final Button getOrientationButton() {
        return this.orientationButton;
    }

    public final Button getCancelButton() {
        return this.cancelButton;
    }

    public final TextView getSummaryLabel() {
        return this.summaryLabel;
    }

    public final Button getResetButton() {
        return this.resetButton;
    }

    public final Button getSizeButton() {
        return this.sizeButton;
    }

    public final Button getColorButton() {
        return this.colorButton;
    }

    public final Button getCropButton() {
        return this.cropButton;
    }

    public final ImageView getTemporaryPreview() {
        return this.temporaryPreview;
    }

    /**
     * Null until onViewCreated has read the arguments, unless setImagePath was called earlier.
     */
    public final String getImagePath() {
        return this.imagePath;
    }
}
