/*
 * Shows the server-composed mockup of one print product variant, with a one-line summary, and
 * offers to order it or go back. onViewCreated reads the product and variant as positions in the
 * shared catalogue, so that catalogue must already be loaded, in the same order, when this screen
 * opens. The mockup image loads asynchronously from the URL argument, and a load failure shows an
 * error message. The order button opens the purchase screen with the sku argument, and the back
 * button returns up the navigation graph.
 */
package com.tortetor.seer.printing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.utils.TorteTor;

/**
 * The mockup/order screen (destination FragmentEditPhotoScreen): shows the mockup the server composed
 * for the chosen product and variant, and hands the order over to the shop's purchase screen.
 */
public final class PrintMockupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.tortetor.seer.R.layout.fragment_print_mockup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the fragment was opened without arguments; "product",
        // "currentVariant", "mockupUrl" and "sku" all come from this bundle.
        Bundle args = requireArguments();

        // Both lookups are by list position, so a position outside the loaded catalogue throws
        // instead of returning null.
        PrintProductManager.PrintProduct product = PrintProductManager.Companion.getInstance()
                .getProducts()
                .get(args.getInt("product"));
        PrintProductManager.PrintVariant variant = product.getVariants().get(args.getInt("currentVariant"));

        // Colour and size are appended only when present, e.g. title "Tee", colour "Black", no
        // size gives "Tee, Black".
        String summary = product.getTitle();
        if (variant.getColor() != null) {
            summary += ", " + variant.getColor();
        }
        if (variant.getSize() != null) {
            summary += ", " + variant.getSize();
        }
        ((TextView) view.findViewById(com.tortetor.seer.R.id.mockupSummary)).setText(summary);

        ImageView mockupImage = view.findViewById(com.tortetor.seer.R.id.mockupImage);
        // The design screen has just downloaded this image, so it comes from the image cache.
        TorteTor.loadImage(args.getString("mockupUrl"), new TorteTor.ImageCallback() {
            @Override
            public void onFailure(int statusCode) {
                TorteTor.showMessage(getContext(), "ErrorGeneratingDesign-Image");
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoaded(Bitmap result) {
                mockupImage.setImageBitmap(result);
            }
        });

        // The sku sent to the purchase screen is the one passed in the arguments, not read from
        // the variant looked up above.
        view.findViewById(com.tortetor.seer.R.id.orderButton).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), ShopifyPurchaseActivity.class).putExtra("sku", args.getString("sku"))));
        view.findViewById(com.tortetor.seer.R.id.mockupBackButton).setOnClickListener(
                v -> NavHostFragment.findNavController(this).navigateUp());
    }
}
