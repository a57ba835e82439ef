package reusableui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

/**
 * A dialog with one tappable row per option: the report reasons of the image viewer, the
 * products, colours and sizes of the print designer. A label is a localization key; one the
 * table does not know (a product title, a size) shows as it is.
 */
public class ReportDialog extends Dialog {
    private final LinearLayout options;

    public ReportDialog(Context context, int themeResId) {
        super(context, themeResId);
        options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(options);
        setContentView(scrollView);
    }

    public void addOption(String label, View.OnClickListener listener) {
        TextView row = new TextView(getContext());
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(TorteTor.getLocalizedString(getContext(), label));
        row.setOnClickListener(listener);
        options.addView(row);
    }
}
