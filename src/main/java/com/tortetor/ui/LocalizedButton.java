/*
 * Button whose initial text is looked up through TorteTor.getLocalizedString from a localizedText
 * key in layout XML, and whose text can later be set from another key.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.tortetor.utils.TorteTor;

public class LocalizedButton extends AppCompatButton {
    public final String localizedText;

    public LocalizedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the raw attribute from the app's res-auto namespace. A missing or empty value
        // leaves the text the layout set.
        localizedText = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "localizedText");

        if (localizedText != null && !localizedText.equals(""))
            setText(TorteTor.getLocalizedString(context, localizedText));
    }

    /**
     * Changes only the shown text; localizedText keeps the key from XML.
     */
    public void setLocalizedText(String key) {
        super.setText(TorteTor.getLocalizedString(getContext(), key));
    }
}
