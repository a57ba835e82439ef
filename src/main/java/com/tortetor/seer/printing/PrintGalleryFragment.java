/*
 * Lets the user pick an image from the device gallery and opens the print design screen with it.
 * onViewCreated registers the result launcher and wires the add and close buttons. The add button
 * launches an ACTION_PICK intent. The picked image is copied into the cache directory, handed to
 * the host PrintNavigationController for resizing, and the resized file's path is passed to
 * FragmentPrintDesign as "imagePath". Any failure along the way shows the localized
 * "ThereWasAnError" message instead of navigating.
 */
package com.tortetor.seer.printing;

import com.tortetor.seer.R;

import crypto.CryptoHelper;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.StringUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class PrintGalleryFragment extends Fragment {
    /**
     * Set in onViewCreated; launchImagePicker needs it to be non-null.
     */
    private ActivityResultLauncher<Intent> pickerLauncher;

    private static final void onImagePicked(PrintGalleryFragment fragment, ActivityResult result) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(result, "result");
        // Any code other than RESULT_OK shows the error message instead.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            Intrinsics.checkNotNull(intent);
            Uri data = intent.getData();
            // A result without a URI shows the error here, and the null check below then skips the
            // copy.
            if (data == null) TorteTor.showLocalizedMessage(fragment.requireContext(), "ThereWasAnError");
            if (data != null) {
                try {
                    // Copy the picked image into the cache directory
                    InputStream input = fragment.requireContext().getContentResolver().openInputStream(data);
                    // The file name is a hash of the URI path, so picking the same URI again
                    // overwrites the same cache file; a null path is hashed as the text "null".
                    File file = new File(fragment.requireContext().getCacheDir(), CryptoHelper.Companion.hashString(String.valueOf(data.getPath())));
                    OutputStream output = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    while (true) {
                        // openInputStream can return null, in which case this check throws and the
                        // catch below shows the error.
                        Intrinsics.checkNotNull(input);
                        int read = input.read(buffer);
                        // read returns -1 at the end of the stream, which ends the copy.
                        if (read <= 0) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                    output.close();
                    input.close();
                    Log.e("PrintGalleryFragment", "Image weve selected path: " + file.getPath());
                    // The cast requires the host to be a PrintNavigationController; a
                    // ClassCastException falls to the catch below, which shows the error.
                    PrintNavigationController controller = (PrintNavigationController) fragment.getActivity();
                    Intrinsics.checkNotNull(controller);
                    String path = file.getPath();
                    Intrinsics.checkNotNullExpressionValue(path, "f.path");
                    // Comparing by identity is enough because each successful resizeAndSave stores
                    // a new Path for a new, randomly named file. Throwing here routes the failure
                    // to the catch's error message.
                    java.nio.file.Path previousPath = controller.getResizedPath();
                    controller.resizeAndSave(path);
                    // A pick that cannot be decoded leaves the resized path as it was.
                    if (controller.getResizedPath() == previousPath) {
                        throw new java.io.IOException("the picked image cannot be decoded");
                    }
                    Bundle bundle = new Bundle();
                    // The design screen receives the resized JPEG, not the cache copy made above.
                    bundle.putString("imagePath", String.valueOf(controller.getResizedPath()));
                    NavHostFragment.findNavController(fragment).navigate(R.id.FragmentPrintDesign, bundle);
                    return;
                } catch (Exception exception) {
                    System.out.println("error in creating a file");
                    exception.printStackTrace();
                    TorteTor.showLocalizedMessage(fragment.requireContext(), "ThereWasAnError");
                }
            }
        } else {
            // A cancelled pick, which returns RESULT_CANCELED, lands here.
            TorteTor.showMessage(fragment.requireContext(), StringUtilsKt.localize("ThereWasAnError"));
        }
    }

    private static final void launchImagePicker(PrintGalleryFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Picks from external image media; the result arrives in onImagePicked.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ActivityResultLauncher<Intent> launcher = fragment.pickerLauncher;
        Intrinsics.checkNotNull(launcher);
        launcher.launch(intent);
    }

    private static final void onCloseClick(PrintGalleryFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.closeScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.activity_layout, container, false);
    }

    /**
     * Finishes the whole host activity rather than popping this fragment, and does nothing when
     * the fragment is detached.
     */
    public final void closeScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // The launcher is registered on each view creation, before the add button can launch it.
        this.pickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onImagePicked(this, result));
        view.findViewById(R.id.AddSelectedImageButton).setOnClickListener(v -> launchImagePicker(this, v));
        // When the gallery is disabled, the button is gone, so it takes no layout space.
        if (!TorteTor.isGalleryEnabled()) {
            view.findViewById(R.id.AddSelectedImageButton).setVisibility(View.GONE);
        }
        view.findViewById(R.id.CloseCloseButton).setOnClickListener(v -> onCloseClick(this, v));
    }
}
