/*
 * Shows an entered key as the text produced by SettingsScreenKt.formatKey and maps cursor
 * positions between the typed and shown text. The class is both the transformation and its own
 * offset mapping, so the stateless INSTANCE can be shared.
 */
package com.bellaria.ockds.ui.settings;

import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.input.OffsetMapping;
import androidx.compose.ui.text.input.TransformedText;
import androidx.compose.ui.text.input.VisualTransformation;

public final class KeyVisualTransformation implements VisualTransformation, OffsetMapping {
    public static final KeyVisualTransformation INSTANCE = new KeyVisualTransformation();

    @Override // androidx.compose.ui.text.input.VisualTransformation
    public TransformedText filter(AnnotatedString annotatedString) {
        // The span and paragraph style lists are empty, so any styling on the input is dropped and
        // only the formatted plain text is shown.
        return new TransformedText(new AnnotatedString(SettingsScreenKt.formatKey(annotatedString.getText()), java.util.Collections.emptyList(), java.util.Collections.emptyList()), this);
    }

    // One separator is shown for every group of four characters.
    @Override // androidx.compose.ui.text.input.OffsetMapping
    public int originalToTransformed(int offset) {
        if (offset <= 0) {
            return 0;
        }
        // Offset 4 maps to 4, so a cursor after the fourth character stays before the separator,
        // while offset 5 maps to 6.
        return offset + ((offset - 1) / 4);
    }

    @Override // androidx.compose.ui.text.input.OffsetMapping
    public int transformedToOriginal(int offset) {
        if (offset <= 0) {
            return 0;
        }
        // Shown offsets 5 and 6 both map back near the separator: 5 gives 4 and 6 gives 5.
        return offset - (offset / 5);
    }
}
