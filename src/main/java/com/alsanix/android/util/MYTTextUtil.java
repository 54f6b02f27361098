/*
 * Converts HTML unordered lists into bulleted, line-separated text for Html.fromHtml through a
 * TagHandler. An opening li leaves a zero-length mark at the item's start, and the closing li
 * finds the newest mark and turns the text between them into a BulletSpan. Both ul tags and both
 * li tags first make sure the output ends a line, so every item sits on its own paragraph.
 */
package com.alsanix.android.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

public class MYTTextUtil {

    /**
     * Shows each <li> of a <ul> as a bulleted line. Html.fromHtml only handles these tags itself
     * from API 24; before that they reach this handler.
     */
    public static class UnorderedListTagHandler implements Html.TagHandler {

        /**
         * Gap in pixels between the bullet and the item's text.
         */
        private static final int BULLET_GAP_WIDTH = 16;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Opening and closing ul take the same path, so the list starts on a new line and the
            // text after it does too.
            if (tag.equalsIgnoreCase("ul")) {
                startNewLine(output);
            } else if (tag.equalsIgnoreCase("li")) {
                if (opening) {
                    startNewLine(output);
                    // A zero-length SPAN_MARK_MARK span stays at its offset while the item's text
                    // is appended after it, so it keeps recording where the item began.
                    output.setSpan(new ListItemMark(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
                } else {
                    startNewLine(output);
                    // getSpans returns the marks in the order they were set, so the last one
                    // belongs to the innermost item that is still open.
                    ListItemMark[] marks = output.getSpans(0, output.length(), ListItemMark.class);
                    if (marks.length > 0) {
                        ListItemMark mark = marks[marks.length - 1];
                        int start = output.getSpanStart(mark);
                        output.removeSpan(mark);
                        // An item with no text leaves start equal to length, so it gets no bullet;
                        // its mark is still removed.
                        if (start < output.length()) {
                            output.setSpan(new BulletSpan(BULLET_GAP_WIDTH), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }

        private static void startNewLine(Editable output) {
            // Empty output needs no leading newline, and output that already ends in one gets none
            // added, so lines are never doubled.
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append('\n');
            }
        }

        /**
         * Marks where the list item that is being read starts.
         */
        private static class ListItemMark {
        }
    }
}
