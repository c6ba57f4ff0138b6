/*
 * Builds an on-screen numeric keypad from plain Android views and hands PedManager a map from each
 * key code to its view. Calls are meant to run in order: attachKeyboardViews builds the hidden
 * keypad under a parent, applyKeyboardLayout passes the stored map on, show and hide toggle
 * visibility, and cleanupKeyboardLayout detaches everything so a later attach starts fresh. Shared
 * state is just keyboardView and keyViews, which are set and cleared together. Sizes and colors
 * come from resources on every access.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import com.pax.poslink.peripheries.PedManager
import io.mpos.accessories.pax.poslink.R
import io.mpos.accessories.pax.poslink.api.PosLinkKeyboardLayoutManager

/**
 * Creates and manages the custom PED keyboard layout for the A3700.
 *
 * The keys form a 4-column grid:
 * ```
 * +-----+-----+-----+--------+
 * |  1  |  2  |  3  |   X    |  CANCEL (1 row)
 * +-----+-----+-----+--------+
 * |  4  |  5  |  6  |   <-   |  CLEAR  (1 row)
 * +-----+-----+-----+--------+
 * |  7  |  8  |  9  |        |
 * +-----+-----+-----+ ENTER  |  ENTER  (2 rows)
 * |     |  0  |     |        |
 * +-----+-----+-----+--------+
 * ```
 *
 * All key [Button] views are created programmatically and added to a [GridLayout]
 * inside a [FrameLayout] container, which is attached invisible at the bottom of the
 * given parent. Applying the layout hands the key-code-to-view mapping to the [PedManager].
 */
class PosLinkKeyboardLayout(private val context: Context) : PosLinkKeyboardLayoutManager {

    companion object {
        private const val LOG_TAG = "PosLinkKeyboardLayout"
    }

    /**
     * These are getters, so each access re-reads the resource: pixel sizes come from
     * getDimensionPixelSize and raw floats from getDimension.
     */
    private val resources: Resources
        get() = context.resources

    private val keyHeight: Int
        get() = resources.getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height)

    private val bottomMargin: Int
        get() = resources.getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_bottom_margin)

    private val cellMargin: Int
        get() = resources.getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_cell_margin)

    private val cornerRadius: Float
        get() = resources.getDimension(R.dimen.poslink_a3700_keyboard_corner_radius)

    private val textSize: Float
        get() = resources.getDimension(R.dimen.poslink_a3700_keyboard_text_size)

    /**
     * PedManager is fetched once, on first use. A failure is logged and null is cached, so there
     * is no retry and applyKeyboardLayout only logs and returns.
     */
    private val pedManagerLazy: Lazy<PedManager?> = lazy {
        try {
            PedManager.getInstance(context)
        } catch (e: Exception) {
            logError(LOG_TAG, "Failed to get PedManager instance", e)
            null
        }
    }

    private val pedManager: PedManager?
        get() = pedManagerLazy.value

    /**
     * This is non-null only between attach and cleanup, and it acts as the guard that stops a
     * second attach from adding another container.
     */
    private var keyboardView: View? = null
    /**
     * After attach this holds 13 entries (digits 0 to 9, cancel, clear and enter); spacer views
     * are not included.
     */
    private var keyViews: Map<PedManager.KeyCode, View> = emptyMap()

    override fun attachKeyboardViews(parent: ViewGroup) {
        // A repeated call is ignored, even with a different parent; call cleanupKeyboardLayout
        // first to rebuild under a new parent.
        if (keyboardView != null) return

        val (views, keys) = buildKeyboardViews(parent)
        // buildKeyboardViews has already added the container to parent, so it is hidden here
        // before being stored.
        views.visibility = View.INVISIBLE
        keyboardView = views
        keyViews = keys
    }

    override fun applyKeyboardLayout(persistent: Boolean) {
        val pedManager = pedManager
        if (pedManager == null) {
            logError(LOG_TAG, "PedManager is not available")
            return
        }

        // These positions are logged for tracing only; width and height read 0 until the views
        // have been laid out.
        for ((keyCode, view) in keyViews) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            logTrace(LOG_TAG, "Key $keyCode: screen=(${location[0]},${location[1]}) size=${view.width}x${view.height}")
        }

        logTrace(LOG_TAG, "Applying keyboard layout with ${keyViews.size} key views, persistent=$persistent")
        // The map is passed as it stands, so without attach or after cleanup it is empty.
        pedManager.setPedKeyBoardLayout(persistent, keyViews)
        logTrace(LOG_TAG, "Keyboard layout applied successfully")
    }

    override fun showKeyboardViews() {
        // The ?. call turns show and hide into no-ops before attach or after cleanup.
        keyboardView?.visibility = View.VISIBLE
    }

    override fun hideKeyboardViews() {
        keyboardView?.visibility = View.INVISIBLE
    }

    override fun cleanupKeyboardLayout() {
        // The container is removed from whichever ViewGroup holds it now, and both fields are
        // cleared so that attach builds new views.
        val view = keyboardView
        if (view != null) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
        keyboardView = null
        keyViews = emptyMap()
    }

    private fun Context.colorCompat(colorRes: Int): Int = getColor(colorRes)

    /**
     * Each call makes a new drawable, so every view owns its background. The outer-class qualifier
     * is needed because inside apply a bare cornerRadius would resolve to GradientDrawable's own
     * property.
     */
    private fun createKeyBackground(colorRes: Int): GradientDrawable = GradientDrawable().apply {
        setColor(context.colorCompat(colorRes))
        setCornerRadius(this@PosLinkKeyboardLayout.cornerRadius)
    }

    /**
     * Creates all key views, wraps them in a container and adds the container to [parentContainer].
     *
     * The caller is responsible for setting the container's visibility.
     *
     * @return a pair of (container FrameLayout, mapping of KeyCode to View)
     */
    private fun buildKeyboardViews(parentContainer: ViewGroup): Pair<FrameLayout, MutableMap<PedManager.KeyCode, View>> {
        val keyViewMap = mutableMapOf<PedManager.KeyCode, View>()

        val overlayContainer = createContainer().also { container ->
            val grid = createKeyGrid()
            container.addView(grid)
            // populateKeys fills the map while adding the same Button objects to the grid, so map
            // entries and on-screen keys are identical views.
            populateKeys(grid, keyViewMap)

            parentContainer.addView(container)
        }

        return Pair(overlayContainer, keyViewMap)
    }

    private fun createContainer(): FrameLayout {
        // The value is read once into a local because the property queries resources on every
        // access.
        val cellMargin = cellMargin
        return FrameLayout(context).also { container ->
            container.setPadding(cellMargin, cellMargin, cellMargin, cellMargin)
            container.background = createKeyBackground(R.color.poslink_a3700_keyboard_background)

            // The keypad is anchored to the bottom of a FrameLayout parent and lifted by
            // bottomMargin; width fills the parent and height wraps the grid.
            container.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ).also {
                it.bottomMargin = bottomMargin
            }
        }
    }

    private fun createKeyGrid(): GridLayout {
        return GridLayout(context).apply {
            columnCount = 4
            rowCount = 4
            // With default margins off, only the explicit margins from createCellParams apply.
            useDefaultMargins = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    /**
     * Views are added row by row and each key is recorded under its KeyCode; spacers fill the two
     * empty bottom cells so every cell is occupied.
     */
    private fun populateKeys(
        grid: GridLayout,
        keyViews: MutableMap<PedManager.KeyCode, View>,
    ) {
        // Row 0: 1, 2, 3, CANCEL (X)
        createNumberKey(row = 0, col = 0, label = "1").also { keyViews[PedManager.KeyCode.KEYCODE_1] = it }.let { grid.addView(it) }
        createNumberKey(row = 0, col = 1, label = "2").also { keyViews[PedManager.KeyCode.KEYCODE_2] = it }.let { grid.addView(it) }
        createNumberKey(row = 0, col = 2, label = "3").also { keyViews[PedManager.KeyCode.KEYCODE_3] = it }.let { grid.addView(it) }
        createActionKey(
            row = 0, col = 3, label = "\u2715",
            backgroundColorRes = R.color.poslink_a3700_keyboard_cancel_key,
            rowSpan = 1,
            cellHeight = keyHeight,
        ).also { keyViews[PedManager.KeyCode.KEYCODE_CANCEL] = it }.let { grid.addView(it) }

        // Row 1: 4, 5, 6, CLEAR
        createNumberKey(row = 1, col = 0, label = "4").also { keyViews[PedManager.KeyCode.KEYCODE_4] = it }.let { grid.addView(it) }
        createNumberKey(row = 1, col = 1, label = "5").also { keyViews[PedManager.KeyCode.KEYCODE_5] = it }.let { grid.addView(it) }
        createNumberKey(row = 1, col = 2, label = "6").also { keyViews[PedManager.KeyCode.KEYCODE_6] = it }.let { grid.addView(it) }
        createActionKey(
            row = 1, col = 3, label = "\u2190",
            backgroundColorRes = R.color.poslink_a3700_keyboard_clear_key,
            rowSpan = 1,
            cellHeight = keyHeight,
        ).also { keyViews[PedManager.KeyCode.KEYCODE_CLEAR] = it }.let { grid.addView(it) }

        // Row 2: 7, 8, 9, ENTER start
        createNumberKey(row = 2, col = 0, label = "7").also { keyViews[PedManager.KeyCode.KEYCODE_7] = it }.let { grid.addView(it) }
        createNumberKey(row = 2, col = 1, label = "8").also { keyViews[PedManager.KeyCode.KEYCODE_8] = it }.let { grid.addView(it) }
        createNumberKey(row = 2, col = 2, label = "9").also { keyViews[PedManager.KeyCode.KEYCODE_9] = it }.let { grid.addView(it) }
        // ENTER starts in row 2 and spans rows 2 and 3, so its height is doubled; row 3 therefore
        // places nothing in column 3.
        createActionKey(
            row = 2, col = 3, label = "\u21b5",
            backgroundColorRes = R.color.poslink_a3700_keyboard_enter_key,
            rowSpan = 2,
            cellHeight = keyHeight * 2,
        ).also { keyViews[PedManager.KeyCode.KEYCODE_ENTER] = it }.let { grid.addView(it) }

        // Row 3: spacer, 0, spacer (ENTER spans this row too)
        grid.addView(createSpacer(3, 0))
        createNumberKey(row = 3, col = 1, label = "0").also { keyViews[PedManager.KeyCode.KEYCODE_0] = it }.let { grid.addView(it) }
        grid.addView(createSpacer(3, 2))
    }

    private fun createCellParams(
        row: Int,
        col: Int,
        rowSpan: Int,
        cellHeight: Int,
    ): GridLayout.LayoutParams {
        val cellMargin = cellMargin
        return GridLayout.LayoutParams().apply {
            // The row spec starts at row and covers rowSpan rows, while each column spec covers
            // one column.
            rowSpec = GridLayout.spec(row, rowSpan)
            // A weight of 1 on every column, together with a width of 0, makes the four columns
            // share the grid width equally; height is fixed per cell.
            columnSpec = GridLayout.spec(col, 1f)
            width = 0
            height = cellHeight
            setMargins(cellMargin, cellMargin, cellMargin, cellMargin)
        }
    }

    private fun createNumberKey(
        row: Int,
        col: Int,
        label: String,
    ): Button {
        return Button(context).also { button ->
            button.text = label
            button.setTextColor(button.context.colorCompat(R.color.poslink_a3700_keyboard_number_text))
            // textSize is already in pixels from getDimension, so COMPLEX_UNIT_PX keeps it from
            // being scaled a second time.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button.typeface = Typeface.DEFAULT_BOLD
            button.background = createKeyBackground(R.color.poslink_a3700_keyboard_number_key)
            button.isAllCaps = false

            button.layoutParams = createCellParams(row, col, 1, keyHeight)
        }
    }

    /**
     * Styled like a number key but with the action text color, a background chosen by the caller,
     * and an explicit row span and height; used for CANCEL, CLEAR and ENTER.
     */
    private fun createActionKey(
        row: Int,
        col: Int,
        label: String,
        backgroundColorRes: Int,
        rowSpan: Int,
        cellHeight: Int,
    ): Button {
        return Button(context).also { button ->
            button.text = label
            button.setTextColor(button.context.colorCompat(R.color.poslink_a3700_keyboard_action_text))
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button.typeface = Typeface.DEFAULT_BOLD
            button.background = createKeyBackground(backgroundColorRes)
            button.isAllCaps = false

            button.layoutParams = createCellParams(row, col, rowSpan, cellHeight)
        }
    }

    /**
     * A non-interactive filler painted in the container background color, so the cells beside 0
     * look empty while the grid stays complete.
     */
    private fun createSpacer(
        row: Int,
        col: Int,
    ): View {
        return View(context).also { view ->
            view.background = createKeyBackground(R.color.poslink_a3700_keyboard_background)
            view.layoutParams = createCellParams(row, col, 1, keyHeight)
        }
    }
}
