/*
 * Builds an on-screen PIN keypad from Android views and gives the PAX PedManager a map from key
 * codes to those views. attachKeyboardViews builds a 4x4 grid once, adds it hidden to the given
 * container and stores both the keypad root and the key map. applyKeyboardLayout logs each key's
 * screen position and size, then hands the map to PedManager. Show and hide only toggle
 * visibility. cleanupKeyboardLayout detaches the keypad and resets the state so that attach can
 * run again. PedManager is fetched lazily on first apply and is null if getInstance throws.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.pax.poslink.peripheries.PedManager;

import io.mpos.accessories.pax.poslink.R;
import io.mpos.accessories.pax.poslink.api.PosLinkKeyboardLayoutManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;

public final class PosLinkKeyboardLayout implements PosLinkKeyboardLayoutManager {
    public final Context context;
    /**
     * Resolved on the first getValue, which happens in applyKeyboardLayout. Kotlin's lazy caches
     * the result even when it is null, so a failed getInstance is not retried for the life of this
     * object.
     */
    public final Lazy<PedManager> pedManager;
    /**
     * Holds thirteen entries after attach (ten digits plus cancel, clear and enter) and is empty
     * before attach and after cleanup. Spacer views are never added to it.
     */
    public Map<PedManager.KeyCode, View> keyViews;
    /**
     * A non-null value marks the keypad as attached. It guards attachKeyboardViews against
     * building a second keypad.
     */
    public View keyboardView;

    public PosLinkKeyboardLayout(Context context) {
        this.context = context;
        // The lambda only captures this, so constructing the layout never touches PedManager.
        this.pedManager = LazyKt.lazy(() -> createPedManager(this));
        this.keyViews = MapsKt.emptyMap();
    }

    /**
     * Returns null instead of throwing, so applyKeyboardLayout can log and skip the call rather
     * than fail.
     */
    public static final PedManager createPedManager(PosLinkKeyboardLayout layout) {
        try {
            return PedManager.getInstance(layout.context);
        } catch (Exception e) {
            AppLogger.log("PosLinkKeyboardLayout", "Failed to get PedManager instance", e);
            return null;
        }
    }

    @Override
    public final void attachKeyboardViews(ViewGroup container) {
        // A second call before cleanup is a no-op, and its container argument is ignored.
        if (this.keyboardView != null) {
            return;
        }
        // A LinkedHashMap keeps insertion order (1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, enter,
        // 0), so applyKeyboardLayout logs the keys in grid reading order.
        Map<PedManager.KeyCode, View> keys = new LinkedHashMap<>();
        FrameLayout keyboardContainer = new FrameLayout(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        // The cell margin is reused as the outer padding, so edge keys are inset by padding plus
        // their own margin.
        keyboardContainer.setPadding(padding, padding, padding, padding);
        GradientDrawable containerBackground = new GradientDrawable();
        containerBackground.setColor(context.getColor(R.color.poslink_a3700_keyboard_background));
        containerBackground.setCornerRadius(context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius));
        keyboardContainer.setBackground(containerBackground);
        // The keypad is full width and wraps its height, with bottom gravity and a bottom margin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_bottom_margin);
        keyboardContainer.setLayoutParams(layoutParams);

        // 4x4 grid: digits in the first three columns, action keys in the last one
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setRowCount(4);
        // Default margins are off, so the gaps between cells come only from the explicit margins
        // set on each cell.
        grid.setUseDefaultMargins(false);
        grid.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        keyboardContainer.addView(grid);

        Button key1 = createKeyButton(0, 0, "1");
        keys.put(PedManager.KeyCode.KEYCODE_1, key1);
        grid.addView(key1);
        Button key2 = createKeyButton(0, 1, "2");
        keys.put(PedManager.KeyCode.KEYCODE_2, key2);
        grid.addView(key2);
        Button key3 = createKeyButton(0, 2, "3");
        keys.put(PedManager.KeyCode.KEYCODE_3, key3);
        grid.addView(key3);

        int cancelHeight = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height);
        // The action keys are built inline like createKeyButton, but with action text colour and
        // their own background colours, and they sit in column 3.
        Button cancelButton = new Button(context);
        cancelButton.setText("\u2715");
        cancelButton.setTextColor(cancelButton.getContext().getColor(R.color.poslink_a3700_keyboard_action_text));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_text_size));
        cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable cancelBackground = new GradientDrawable();
        cancelBackground.setColor(context.getColor(R.color.poslink_a3700_keyboard_cancel_key));
        cancelBackground.setCornerRadius(context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius));
        cancelButton.setBackground(cancelBackground);
        cancelButton.setAllCaps(false);
        int cancelMargin = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        GridLayout.LayoutParams cancelParams = new GridLayout.LayoutParams();
        cancelParams.rowSpec = GridLayout.spec(0, 1);
        // Width 0 with weight 1.0 makes the four columns share the grid width equally. For
        // example, a 400 px grid gives 100 px per column, and with a 4 px margin the button is 92
        // px wide.
        cancelParams.columnSpec = GridLayout.spec(3, 1.0f);
        cancelParams.width = 0;
        cancelParams.height = cancelHeight;
        cancelParams.setMargins(cancelMargin, cancelMargin, cancelMargin, cancelMargin);
        cancelButton.setLayoutParams(cancelParams);
        // Cancel, clear and enter are mapped to their own PedManager key codes, so the device can
        // tell touches on them apart from digits.
        keys.put(PedManager.KeyCode.KEYCODE_CANCEL, cancelButton);
        grid.addView(cancelButton);

        Button key4 = createKeyButton(1, 0, "4");
        keys.put(PedManager.KeyCode.KEYCODE_4, key4);
        grid.addView(key4);
        Button key5 = createKeyButton(1, 1, "5");
        keys.put(PedManager.KeyCode.KEYCODE_5, key5);
        grid.addView(key5);
        Button key6 = createKeyButton(1, 2, "6");
        keys.put(PedManager.KeyCode.KEYCODE_6, key6);
        grid.addView(key6);

        int clearHeight = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height);
        Button clearButton = new Button(context);
        clearButton.setText("\u2190");
        clearButton.setTextColor(clearButton.getContext().getColor(R.color.poslink_a3700_keyboard_action_text));
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_text_size));
        clearButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable clearBackground = new GradientDrawable();
        clearBackground.setColor(context.getColor(R.color.poslink_a3700_keyboard_clear_key));
        clearBackground.setCornerRadius(context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius));
        clearButton.setBackground(clearBackground);
        clearButton.setAllCaps(false);
        int clearMargin = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        GridLayout.LayoutParams clearParams = new GridLayout.LayoutParams();
        clearParams.rowSpec = GridLayout.spec(1, 1);
        // Row 1, column 3, directly under cancel.
        clearParams.columnSpec = GridLayout.spec(3, 1.0f);
        clearParams.width = 0;
        clearParams.height = clearHeight;
        clearParams.setMargins(clearMargin, clearMargin, clearMargin, clearMargin);
        clearButton.setLayoutParams(clearParams);
        keys.put(PedManager.KeyCode.KEYCODE_CLEAR, clearButton);
        grid.addView(clearButton);

        Button key7 = createKeyButton(2, 0, "7");
        keys.put(PedManager.KeyCode.KEYCODE_7, key7);
        grid.addView(key7);
        Button key8 = createKeyButton(2, 1, "8");
        keys.put(PedManager.KeyCode.KEYCODE_8, key8);
        grid.addView(key8);
        Button key9 = createKeyButton(2, 2, "9");
        keys.put(PedManager.KeyCode.KEYCODE_9, key9);
        grid.addView(key9);

        // The enter key spans the last two rows
        int enterHeight = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height) * 2;
        Button enterButton = new Button(context);
        enterButton.setText("\u21b5");
        enterButton.setTextColor(enterButton.getContext().getColor(R.color.poslink_a3700_keyboard_action_text));
        enterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_text_size));
        enterButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable enterBackground = new GradientDrawable();
        enterBackground.setColor(context.getColor(R.color.poslink_a3700_keyboard_enter_key));
        enterBackground.setCornerRadius(context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius));
        enterButton.setBackground(enterBackground);
        enterButton.setAllCaps(false);
        int enterMargin = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        GridLayout.LayoutParams enterParams = new GridLayout.LayoutParams();
        // The span covers rows 2 and 3, which fills column 3 beside both the 7-8-9 row and the 0
        // row.
        enterParams.rowSpec = GridLayout.spec(2, 2);
        enterParams.columnSpec = GridLayout.spec(3, 1.0f);
        enterParams.width = 0;
        enterParams.height = enterHeight;
        enterParams.setMargins(enterMargin, enterMargin, enterMargin, enterMargin);
        enterButton.setLayoutParams(enterParams);
        keys.put(PedManager.KeyCode.KEYCODE_ENTER, enterButton);
        grid.addView(enterButton);

        // Empty cells on both sides of the 0 key
        View leftSpacer = new View(context);
        GradientDrawable leftSpacerBackground = new GradientDrawable();
        // Spacers are painted in the keypad background colour, so their cells look empty but keep
        // row 3 columns 0 and 2 occupied. The 0 key therefore stays in the middle column.
        leftSpacerBackground.setColor(context.getColor(R.color.poslink_a3700_keyboard_background));
        leftSpacerBackground.setCornerRadius(context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius));
        leftSpacer.setBackground(leftSpacerBackground);
        int leftSpacerHeight = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height);
        int leftSpacerMargin = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        GridLayout.LayoutParams leftSpacerParams = new GridLayout.LayoutParams();
        leftSpacerParams.rowSpec = GridLayout.spec(3, 1);
        leftSpacerParams.columnSpec = GridLayout.spec(0, 1.0f);
        leftSpacerParams.width = 0;
        leftSpacerParams.height = leftSpacerHeight;
        leftSpacerParams.setMargins(leftSpacerMargin, leftSpacerMargin, leftSpacerMargin, leftSpacerMargin);
        leftSpacer.setLayoutParams(leftSpacerParams);
        grid.addView(leftSpacer);

        // Column 1 places 0 under 8, between the two spacers.
        Button key0 = createKeyButton(3, 1, "0");
        keys.put(PedManager.KeyCode.KEYCODE_0, key0);
        grid.addView(key0);

        View rightSpacer = new View(context);
        GradientDrawable rightSpacerBackground = new GradientDrawable();
        rightSpacerBackground.setColor(context.getColor(R.color.poslink_a3700_keyboard_background));
        rightSpacerBackground.setCornerRadius(context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius));
        rightSpacer.setBackground(rightSpacerBackground);
        int rightSpacerHeight = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height);
        int rightSpacerMargin = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        GridLayout.LayoutParams rightSpacerParams = new GridLayout.LayoutParams();
        rightSpacerParams.rowSpec = GridLayout.spec(3, 1);
        rightSpacerParams.columnSpec = GridLayout.spec(2, 1.0f);
        rightSpacerParams.width = 0;
        rightSpacerParams.height = rightSpacerHeight;
        rightSpacerParams.setMargins(rightSpacerMargin, rightSpacerMargin, rightSpacerMargin, rightSpacerMargin);
        rightSpacer.setLayoutParams(rightSpacerParams);
        grid.addView(rightSpacer);

        // INVISIBLE, unlike GONE, still measures and positions the views. That lets
        // getLocationOnScreen in applyKeyboardLayout report real coordinates while the keypad is
        // hidden.
        container.addView(keyboardContainer);
        keyboardContainer.setVisibility(View.INVISIBLE);
        // The fields are set only after the whole tree is built and added to the container.
        this.keyboardView = keyboardContainer;
        this.keyViews = keys;
    }

    @Override
    public final void applyKeyboardLayout(boolean persistent) {
        // The first call here runs createPedManager. Later calls reuse the cached result.
        PedManager pedManager = this.pedManager.getValue();
        if (pedManager == null) {
            AppLogger.log("PosLinkKeyboardLayout", "PedManager is not available", null);
            return;
        }
        // Positions and sizes are logged only. PedManager receives the views themselves, not these
        // numbers.
        for (Map.Entry<PedManager.KeyCode, View> entry : this.keyViews.entrySet()) {
            PedManager.KeyCode key = entry.getKey();
            View keyView = entry.getValue();
            int[] location = new int[2];
            // getLocationOnScreen fills location with x then y. These values are meaningful only
            // after the container has laid out the keypad.
            keyView.getLocationOnScreen(location);
            AppLogger.log("PosLinkKeyboardLayout",
                    "Key " + key + ": screen=(" + location[0] + "," + location[1] + ") size=" + keyView.getWidth() + "x"
                    + keyView.getHeight());
        }
        AppLogger.log("PosLinkKeyboardLayout", "Applying keyboard layout with " + this.keyViews.size() + " key views, persistent=" + persistent);
        // The persistent flag is passed to PedManager unchanged. After cleanup the map is empty,
        // so PedManager then receives no keys.
        pedManager.setPedKeyBoardLayout(persistent, this.keyViews);
        // The success line runs only if setPedKeyBoardLayout returns normally; an exception from
        // it propagates to the caller.
        AppLogger.log("PosLinkKeyboardLayout", "Keyboard layout applied successfully");
    }

    @Override
    public final void showKeyboardViews() {
        View view = this.keyboardView;
        // Before attach or after cleanup there is no view, and the call does nothing.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideKeyboardViews() {
        View view = this.keyboardView;
        if (view != null) {
            // Hiding uses INVISIBLE for the same reason as at attach: the keys keep their layout
            // positions.
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void cleanupKeyboardLayout() {
        View view = this.keyboardView;
        if (view != null) {
            ViewParent parent = view.getParent();
            // If the parent is null or not a ViewGroup, nothing is removed, but the fields below
            // are still reset.
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        }
        // Resetting both fields lets a later attachKeyboardViews build a fresh keypad, possibly in
        // a different container.
        this.keyboardView = null;
        this.keyViews = MapsKt.emptyMap();
    }

    /**
     * Builds one single-cell digit key at the given row and column with number-key colours. It
     * does not add the button to the grid or the map; the caller does both.
     */
    public final Button createKeyButton(int row, int column, String label) {
        Button button = new Button(this.context);
        button.setText(label);
        button.setTextColor(button.getContext().getColor(R.color.poslink_a3700_keyboard_number_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_text_size));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(this.context.getColor(R.color.poslink_a3700_keyboard_number_key));
        float corners = this.context.getResources().getDimension(R.dimen.poslink_a3700_keyboard_corner_radius);
        gradientDrawable.setCornerRadius(corners);
        button.setBackground(gradientDrawable);
        button.setAllCaps(false);
        int height = this.context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height);
        int margin = this.context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.rowSpec = GridLayout.spec(row, 1);
        layoutParams.columnSpec = GridLayout.spec(column, 1.0f);
        // Width 0 lets the column weight set the width, while the height is fixed to the key
        // height resource.
        layoutParams.width = 0;
        layoutParams.height = height;
        layoutParams.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layoutParams);
        return button;
    }
}
