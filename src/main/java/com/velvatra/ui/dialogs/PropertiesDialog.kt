/*
 * Shows a side panel with a file's path, size, type and last-modified date, plus a pie chart. Each
 * of the four text rows copies its value to the clipboard on a long press. The two-argument
 * constructor sets the activity and file, onCreate closes a fragment that lacks them, and
 * onCreateDialog reads both. The path, size and date are filled in at once. A folder-size task and
 * a chart task run on a pool created per dialog and write into the type view and the chart.
 */
package com.velvatra.ui.dialogs

import activities.ThemedActivity
import databinding.PropertiesBinding
import tasks.FolderSizeTask
import tasks.PieChartTask
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.velvatra.R
import com.velvatra.utils.FileProviderUtils
import com.github.mikephil.charting.components.Legend
import java.util.Locale
import java.util.concurrent.Executors
import filesystem.BaseFile
import text.LocaleUtils
import helpers.FileOpenHelper

class PropertiesDialog() : DialogFragment() {
    /**
     * Set only through the two-argument constructor; because both are lateinit, reading either
     * before then throws.
     */
    lateinit var themedActivity: ThemedActivity
        private set
    lateinit var baseFile: BaseFile
        private set

    /**
     * The system rebuilds the fragment through the empty constructor (rotation, process restore);
     * without the activity and file it closes in onCreate.
     */
    constructor(themedActivity: ThemedActivity, baseFile: BaseFile) : this() {
        this.themedActivity = themedActivity
        this.baseFile = baseFile
    }

    private lateinit var binding: PropertiesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment rebuilt through the empty constructor has no file, so it turns off dialog
        // showing and dismisses itself.
        if (!::baseFile.isInitialized) {
            showsDialog = false
            dismiss()
        }
    }

    /**
     * Builds an end-anchored dialog and starts the size and chart tasks on a shared three-thread
     * pool, which is shut down once they have run.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setGravity(Gravity.END)
        dialog.window?.attributes?.windowAnimations = R.style.AnimateDialog
        // Must come before setContentView below, since Android rejects window features requested
        // after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = PropertiesBinding.inflate(layoutInflater, null, false)
        val width = resources.getDimension(R.dimen.property_dialog_width).toInt()
        // The content gets a fixed width from the dimension resource, and the WRAP_CONTENT window
        // width set below wraps to it while the height fills the screen.
        dialog.setContentView(binding.root, ViewGroup.LayoutParams(width, MATCH_PARENT))
        // A transparent window background leaves only the layout's own background visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WRAP_CONTENT, MATCH_PARENT)

        // This pool is local to the call; both tasks below are submitted to it.
        val service = Executors.newFixedThreadPool(3)
        // All strings, toasts and tasks below use this application context rather than the
        // activity.
        val ctx = themedActivity.applicationContext

        val dateText = FileProviderUtils.formatDate(themedActivity, baseFile.getLastModified())
        // Placeholder text, replaced once the size task finishes
        val typeText = ctx.getString(2132017276)
        val pathText = baseFile.getDisplayPath(ctx)
        // The size is read and formatted here on the calling thread, before either background task
        // starts.
        val sizeText = baseFile.formatSizeInfo(baseFile.getSizeInfo(ctx))

        binding.pathText.text = pathText
        binding.sizeText.text = sizeText
        binding.typeText.text = typeText
        binding.modifiedText.text = dateText

        // Each row copies the string captured above, not the view's current text, so the type row
        // copies the placeholder even after the size task has replaced what the view shows.
        // Returning false reports the long click as not consumed.
        binding.pathRow.setOnLongClickListener {
            FileOpenHelper.copyToClipboard(ctx, pathText)
            Toast.makeText(ctx, "${ctx.getString(R.string.path)} ${ctx.getString(R.string.copied)}", Toast.LENGTH_SHORT).show()
            false
        }
        binding.sizeRow.setOnLongClickListener {
            FileOpenHelper.copyToClipboard(ctx, sizeText)
            Toast.makeText(ctx, "${ctx.getString(R.string.size)} ${ctx.getString(R.string.copied)}", Toast.LENGTH_SHORT).show()
            false
        }
        binding.typeRow.setOnLongClickListener {
            FileOpenHelper.copyToClipboard(ctx, typeText)
            Toast.makeText(ctx, "${ctx.getString(R.string.type)} ${ctx.getString(R.string.copied)}", Toast.LENGTH_SHORT).show()
            false
        }
        binding.modifiedRow.setOnLongClickListener {
            FileOpenHelper.copyToClipboard(ctx, dateText)
            Toast.makeText(ctx, "${ctx.getString(R.string.date)} ${ctx.getString(R.string.copied)}", Toast.LENGTH_SHORT).show()
            false
        }

        val mFileTypeView = binding.typeText

        // The locale's direction sets where the chart starts drawing: 180 degrees in right-to-left
        // locales and 0 otherwise.
        val layoutDirection = LocaleUtils.getLayoutDirectionFromLocale(Locale.getDefault())
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        val mChart = binding.chart

        // The chart is display-only, with no touch handling and no labels drawn on the slices.
        mChart.setTouchEnabled(false)
        mChart.setDrawEntryLabels(false)


        mChart.description = null
        // The chart shows this text for as long as it has no data set.
        mChart.setNoDataText(ctx.getString(R.string.no_chart_data))
        mChart.rotationAngle = if (rtl) 180f else 0f


        mChart.setHoleColor(Color.TRANSPARENT)
        mChart.setCenterTextColor(Color.WHITE)
        mChart.legend.g(true)
        mChart.legend.form = Legend.LegendForm.CIRCLE

        mChart.legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        mChart.legend.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        mChart.legend.textColor = Color.WHITE

        mChart.m(1000)

        val size = FolderSizeTask(ctx, mFileTypeView, baseFile, false)

        size.executeOnExecutor(service)

        val chartTask = PieChartTask(ctx, mChart, baseFile)
        chartTask.executeOnExecutor(service)
        // shutdown still runs the two submitted tasks but accepts no new work, so the threads end
        // once both tasks finish.
        service.shutdown()

        mChart.invalidate()
        return dialog
    }

    companion object {
        const val TAG = "PropertiesDialog"
    }
}
