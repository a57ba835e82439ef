/*
 * Label whose initial text comes from a localizedText key in layout XML through
 * TorteTor.getLocalizedString, and whose text can later be set from another key.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tortetor.utils.TorteTor;

public class LocalizedLabel extends AppCompatTextView {
    public String localizedText = "";

    public LocalizedLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The "" default is replaced here, so localizedText is null when the attribute is absent.
        // The early return then keeps the layout's text, and so does an empty key.
        localizedText = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "localizedText");

        if (localizedText == null) return;

        if (!localizedText.equals("")) setText(TorteTor.getLocalizedString(context, localizedText));
    }

    /**
     * Changes only the shown text; localizedText keeps the key read from XML.
     */
    public void setLocalizedText(String key) {
        super.setText(TorteTor.getLocalizedString(getContext(), key));
    }
}
