/*
 * Static helpers that build strings with StringBuilder or concatenation, write warning and debug
 * log lines, fill a map with four values and apply a linear rescale. They share no state, so each
 * call stands alone.
 */
package app.text;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {
    /**
     * Shifts value by sourceMax, scales by ratio, then adds targetOffset: value 10, sourceMax 4,
     * ratio 2 and offset 1 give 13.
     */
    public static float scaleAndOffset(float value, float sourceMax, float ratio, float targetOffset) {
        return ((value - sourceMax) * ratio) + targetOffset;
    }

    /**
     * Like the other append helpers, this adds to the caller's builder and returns all of its
     * contents, not only the added part.
     */
    public static String appendViewInfo(RecyclerView rv, StringBuilder builder) {
        final String contentInfo = rv.toString();
        builder.append(contentInfo);
        return builder.toString();
    }

    /**
     * Prefix p, index 3 and suffix .txt give a builder holding p3.txt.
     */
    public static StringBuilder buildNumberText(String prefix, int index, String suffix) {
        return new StringBuilder().append(prefix).append(index).append(suffix);
    }

    /**
     * Pairs keys and values in argument order, boxing each int as an Integer; if two keys are
     * equal, the later put overwrites the earlier value.
     */
    public static void putFourEntries(
            int pageState,
            HashMap map,
            String key0,
            int pivotRow,
            String key1,
            int itemCount,
            String key2,
            int lastPageSize,
            String key3
    ) {
        map.put(key0, pageState);
        map.put(key1, pivotRow);
        map.put(key2, itemCount);
        map.put(key3, lastPageSize);
    }

    public static void logWarningNumber(String prefix, int value, String tag) {
        final String message = prefix + value;
        Log.w(tag, message);
    }

    public static void logWarningText(String prefix, String value, String tag) {
        final String message = prefix + value;
        Log.w(tag, message);
    }

    /**
     * Appends the fragment's string form to the builder, then logs the whole builder at debug
     * level.
     */
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }

    public static void appendFour(StringBuilder builder, String part0, String part1, String part2, String part3) {
        builder.append(part0);
        builder.append(part1);
        builder.append(part2);
        builder.append(part3);
    }

    /**
     * Unlike appendThree, this logs the joined builder at warning level instead of returning it.
     */
    public static void appendThreeAndLog(StringBuilder builder, String part0, String part1, String part2, String tag) {
        builder.append(part0);
        builder.append(part1);
        builder.append(part2);
        Log.w(tag, builder.toString());
    }

    public static String concatNumber(String prefix, int number) {
        return prefix + number;
    }

    /**
     * String concatenation turns a null fragment into the text null.
     */
    public static String concatFragment(String left, Fragment fragment, String right) {
        return left + fragment + right;
    }

    public static String concatTwo(String left, String right) {
        return left + right;
    }

    public static String concatThree(String part0, String part1, String part2) {
        return part0 + part1 + part2;
    }

    public static String appendTwo(StringBuilder builder, String part0, String part1) {
        builder.append(part0);
        builder.append(part1);
        return builder.toString();
    }

    public static String appendThree(StringBuilder builder, String part0, String part1, String part2) {
        builder.append(part0);
        builder.append(part1);
        builder.append(part2);
        return builder.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String value) {
        return new StringBuilder().append(value);
    }
}
