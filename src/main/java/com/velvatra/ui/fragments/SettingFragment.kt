/*
 * Runs the settings screen inside FileManagerActivity: a RecyclerView of five entries beside a set
 * of panels, with only one panel visible at a time. onViewCreated calls setupToolbar, which
 * attaches the list adapter and opens the device-type panel. Tapping entry N in the list runs
 * onSettingItemSelected, which logs an analytics event, reveals panel N through showOnlySection
 * and wires that panel's listeners. Each panel reads its current value from SettingsStore, marks
 * the matching view selected, and writes the new value back on click; time format and time zone
 * changes also call ConfigManager's startTimer. Time-zone rows are built once when the fragment is
 * constructed, and a zone picked in the popup stays in selectedTimeZone until the update button
 * stores it.
 */
package com.velvatra.ui.fragments

import databinding.FragmentSettingBinding
import analytics.SettingItem
import analytics.SourceType
import models.SpinnerModel
import helpers.Analytics2
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import helpers.ViewHelper
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R
import com.velvatra.ui.activities.FileManagerActivity
import com.dorvobex.videoplayer.utils.ConfigManager
import java.util.ArrayList
import java.util.Calendar
import java.util.Objects
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import kotlin.math.absoluteValue
import kotlin.text.startsWith
import helpers.ItemHelper
import adapters.SettingsAdapter
import adapters.SpinnerAdapter

class SettingFragment : Fragment(){
    private val enabled = true
    /**
     * Shared ConfigManager instance: the device-type rows set its mobileDevice flag, the privacy
     * panel reads its policy URL, and the time panel calls its startTimer after each save.
     */
    private var preferenceHelper: ConfigManager = ConfigManager.getInstance()

    var viewHelper: ViewHelper? = null
    var preferences: SharedPreferences? = null
    var rootView: View? = null
    var helper: ItemHelper? = null
    var layoutManager: LinearLayoutManager? = null
    var fileManagerActivity: FileManagerActivity? = null
    lateinit var binding: FragmentSettingBinding
    /**
     * The time-zone dropdown that is showing, or null before the first one opens; it is kept so a
     * new popup can dismiss the old one and a row tap can close it.
     */
    var dropdownPopup: PopupWindow? = null
    companion object {
        @JvmStatic
        fun newInstance(): SettingFragment {
            return SettingFragment()
        }
    }
    /**
     * Holds one SpinnerModel per JVM time-zone ID, filled by init before any view exists, so the
     * list is ready whenever the time panel opens.
     */
    var timeZoneItems = ArrayList<SpinnerModel>()
    /**
     * Holds the zone last picked in the popup, starting at the default; SettingsStore sees it only
     * when the update button is pressed.
     */
    var selectedTimeZone: String = PlayerType.defaultTimeZone()

    init {
        // The offsets are computed here, at construction time, so each label's GMT offset reflects
        // the moment the fragment was created, not when the popup opens.
        val timeZones = TimeZone.getAvailableIDs()
        timeZoneItems = buildTimeZoneItems(timeZones)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // binding is lateinit and first assigned here, so any method that touches it must run
        // after onCreateView; all of its callers are reached from onViewCreated or later.
        binding = FragmentSettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host activity is null, requireNonNull throws a NullPointerException, so the !! on
        // the next calls cannot fail.
        fileManagerActivity = getActivity() as FileManagerActivity?
        Objects.requireNonNull(fileManagerActivity)
        helper = ItemHelper(this, false)
        layoutManager = LinearLayoutManager(context)

        // setupToolbar also builds the settings list, so when this returns the device-type panel
        // is already visible.
        setupToolbar(fileManagerActivity!!)
        view.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (fileManagerActivity != null) {
                fileManagerActivity.toString()
            }
            StringBuilder().append("SettingFragment: old :: ").append(oldFocus).append("   new  :: ").append(newFocus)
        }

    }

    /**
     * Clears both device rows before selecting the given one, so exactly one of them carries the
     * selected state.
     */
    fun selectDeviceType(selected: LinearLayout) {
        binding.layoutTv.isSelected = false
        binding.layoutMobile.isSelected = false
        selected.isSelected = true
    }

    fun setupDeviceType() {
        // Falls back to "Tv" when nothing is stored, so the TV row starts selected; a stored value
        // other than "Tv" or "Mobile" matches neither branch and leaves the selection as it was.
        val currentType = SettingsStore.getString(SettingKey.KEY_DEVICE_TYPE, "Tv")

        when (currentType) {
            "Tv" -> selectDeviceType(binding.layoutTv)
            "Mobile" -> selectDeviceType(binding.layoutMobile)
        }

        // Each tap updates both ConfigManager's mobileDevice flag and the stored string, keeping
        // the two in step.
        binding.layoutTv.setOnClickListener {
            preferenceHelper.mobileDevice = false
            selectDeviceType(binding.layoutTv)
            SettingsStore.set(SettingKey.KEY_DEVICE_TYPE, "Tv")

        }

        binding.layoutMobile.setOnClickListener {
            preferenceHelper.mobileDevice = true
            selectDeviceType(binding.layoutMobile)
            SettingsStore.set(SettingKey.KEY_DEVICE_TYPE, "Mobile")
        }
    }

    fun setupToolbar(activity: FileManagerActivity) {
        activity.getAppbar().setTitle(R.string.settings)
        // The menu is then invalidated so the activity rebuilds its options menu for this screen.
        activity.getAppbar().getActionView().setVisibility(View.GONE)
        activity.supportInvalidateOptionsMenu()
        // Attaches the layout manager created in onViewCreated; setupSettingsList then supplies
        // the adapter.
        binding.settingsRecyclerView.setLayoutManager(layoutManager)
        setupSettingsList()
    }



    fun setupSettingsList() {
        // The indices 0 to 4 line up with the five cases in onSettingItemSelected and the five
        // panels that showOnlySection hides, so adding an entry means extending all three.
        val list = arrayListOf<Int>(0, 1, 2, 3 , 4)
        showOnlySection(binding.layoutDeviceType)
        setupDeviceType()
        // If the fragment has no FileManagerActivity, the list gets no adapter, but the
        // device-type panel is still shown.
        fileManagerActivity?.let { act ->
            val adapter = SettingsAdapter(
                act,
                false,
                list,
                { ignoreIndex(it) },
                { selectedIndex -> onSettingItemSelected(this, selectedIndex) }
            )
            binding.settingsRecyclerView.adapter = adapter
        }
    }

    private fun ignoreIndex(i: Int) {
    }

    /**
     * The event is logged only while index is inside SettingItem's range: with three SettingItem
     * values, index 3 skips logging but still opens its panel.
     */
    private fun onSettingItemSelected(fragment: SettingFragment, index: Int) {
        if (SettingItem.values().size > index) {
            val itemAction = SettingItem.values()[index].nm
            Analytics2.get().logEvent(SourceType.SETTING.nm, itemAction)

        }
        // Each case re-runs its setup function, so opening a panel again re-reads SettingsStore
        // and replaces its listeners.
        when(index){
            0->{
                fragment.showOnlySection(fragment.binding.layoutDeviceType)
                fragment.setupDeviceType()

            }
            1->{
                fragment.showOnlySection(fragment.binding.layoutPlayerSelection)
                setupPlayerSelection()

            }
            2->{
                fragment.showOnlySection(fragment.binding.layoutTimeFormat)
                fragment.setupTimeFormat()

            }
            3->{
                fragment.showOnlySection(fragment.binding.layoutPrivacyPolicy)

                fragment.binding.webViewPrivacyPolicy.getSettings().setJavaScriptEnabled(true)
                fragment.binding.webViewPrivacyPolicy.webViewClient = UrlLoadingWebViewClient()
                fragment.binding.webViewPrivacyPolicy.isVerticalScrollBarEnabled = true
                fragment.binding.webViewPrivacyPolicy.isHorizontalScrollBarEnabled = false
                // D-pad up/down scrolls the page
                fragment.binding.webViewPrivacyPolicy.setOnKeyListener { v, keyCode, event ->
                    when {
                        // The key action is not checked, so both key-down and key-up scroll: one
                        // press of down moves the page 20 pixels. Keys other than up and down
                        // return false and are handled by the WebView.
                        v !is WebView -> false
                        keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                            v.scrollBy(0, -10)
                            true
                        }
                        keyCode != KeyEvent.KEYCODE_DPAD_DOWN -> false
                        else -> {
                            v.scrollBy(0, 10)
                            true
                        }
                    }
                }
                // An empty policy URL shows a toast instead of loading, and the WebView keeps
                // whatever page it already had.
                if (fragment.preferenceHelper.settings.privacyPolicy.isEmpty()) {
                    Toast.makeText(fragment.requireActivity(), fragment.getResources().getString(R.string.privacy_policy_unavailable), Toast.LENGTH_SHORT).show()
                } else {
                    fragment.binding.webViewPrivacyPolicy.loadUrl(fragment.preferenceHelper.settings.privacyPolicy)
                }
            }

            4->{
                fragment.showOnlySection(fragment.binding.layoutUserConsent)
                // Consent counts as true when nothing is stored; each toggle is then written
                // straight to SettingsStore.
                binding.switchUserConsent.isChecked = SettingsStore.getBoolean(SettingKey.KEY_USER_CONSENT, true)
                binding.switchUserConsent.setOnCheckedChangeListener { _, isChecked ->
                    binding.switchUserConsent.isChecked = isChecked
                    SettingsStore.set(SettingKey.KEY_USER_CONSENT, isChecked)
                }

            }
        }
    }

    /**
     * Hides all five panels before showing the target. Reversing the order would hide the target
     * again, and a null target leaves every panel hidden.
     */
    fun showOnlySection(target: View?) {
        binding.layoutDeviceType.visibility = View.GONE
        binding.layoutPlayerSelection.visibility = View.GONE
        binding.layoutTimeFormat.visibility = View.GONE
        binding.layoutPrivacyPolicy.visibility = View.GONE
        binding.layoutUserConsent.visibility = View.GONE
        target?.visibility = View.VISIBLE
    }


    fun setupPlayerSelection() {
        // Works like the device-type panel: a stored player type that matches none of the three
        // leaves the rows as they were.
        val currentPlayer = SettingsStore.getString(SettingKey.KEY_PLAYER_TYPE, PlayerType.defaultPlayerType())

        when (currentPlayer) {
            PlayerType.exoPlayerType() -> selectPlayer(binding.layoutExo)
            PlayerType.vlcPlayerType() -> selectPlayer(binding.layoutVlc)
            PlayerType.purplePlayerType() -> selectPlayer(binding.layoutPurple)
        }

        binding.layoutExo.setOnClickListener {
            selectPlayer(binding.layoutExo)
            SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, PlayerType.exoPlayerType())
        }

        binding.layoutVlc.setOnClickListener {
            selectPlayer(binding.layoutVlc)
            SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, PlayerType.vlcPlayerType())
        }

        binding.layoutPurple.setOnClickListener {
            selectPlayer(binding.layoutPurple)
            SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, PlayerType.purplePlayerType())

        }
    }

    /**
     * Takes the offset at the current instant, so daylight saving is included. For -12600000 ms:
     * -12600000/3600000 truncates to -3, giving 3; -12600000/60000 is -210, and -210 % 60 is -30,
     * giving 30. The sign then comes from offsetMillis, giving " GMT-03:30".
     */
    fun buildTimeZoneItems(ids: Array<String>): ArrayList<SpinnerModel> {
        val out = ArrayList<SpinnerModel>()
        ids.forEach { id ->
            val tz: TimeZone = TimeZone.getTimeZone(id)
            tz.getDisplayName()
            val cal = Calendar.getInstance(tz)
            val offsetMillis = tz.getOffset(cal.timeInMillis)
            val hours: Int = (offsetMillis / (1000 * 60 * 60)).absoluteValue // extract hours

            val minutes = (offsetMillis / (1000 * 60) % 60).absoluteValue  // extract minutes

            val formattedTime = String.format("%02d:%02d", hours, minutes)

            // The leading space stays in the stored string, so labels joined with "-" read like
            // "id- GMT+05:30".
            val gmtOffset = " GMT" + (if (offsetMillis >= 0) "+" else "-") + formattedTime
            out.add(SpinnerModel().apply {
                this.id = tz.id
                this.gmtOffset = gmtOffset
            })
        }

        return out
    }

    /**
     * Clears all three player rows before selecting the given one, so at most one is marked.
     */
    fun selectPlayer(selected: LinearLayout) {
        binding.layoutExo.isSelected = false
        binding.layoutVlc.isSelected = false
        binding.layoutPurple.isSelected = false
        selected.isSelected = true
    }
    fun setupTimeFormat() {

    updateTimeZoneLabel()


        // A stored format that begins with the second format's value selects the second view; any
        // other stored value selects the first.
        if (SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_FORMAT).startsWith(PlayerType.secondTimeFormat())) {
            binding.secondTimeFormat.isSelected = true
            binding.firstTimeFormat.isSelected = false
        } else {
            binding.secondTimeFormat.isSelected = false
            binding.firstTimeFormat.isSelected = true
        }

        // only reacts to the views of the first time format
        binding.firstTimeFormatLayout.setOnClickListener(View.OnClickListener
        {
            if (it.id == R.id.first_time_format_layout || it.id == R.id.first_time_format) {
                binding.firstTimeFormat.setSelected(true)
                binding.secondTimeFormat.setSelected(false)
                SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_FORMAT, PlayerType.firstTimeFormat())
                preferenceHelper.startTimer()
            }
        })

        // The row and its inner view get the same handler, so a tap on either one selects the
        // first format.
        binding.firstTimeFormat.setOnClickListener(View.OnClickListener
        {
            if (it.id == R.id.first_time_format_layout || it.id == R.id.first_time_format) {
                binding.firstTimeFormat.setSelected(true)
                binding.secondTimeFormat.setSelected(false)
                SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_FORMAT, PlayerType.firstTimeFormat())
                preferenceHelper.startTimer()
            }
        })

        binding.secondTimeFormat.setOnClickListener(View.OnClickListener
        {
            binding.firstTimeFormat.setSelected(false)
            binding.secondTimeFormat.setSelected(true)
            SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_FORMAT, PlayerType.secondTimeFormat())
            preferenceHelper.startTimer()
        })

        binding.timeZoneSelector.setOnClickListener(View.OnClickListener
        {
            showTimeZonePopup(timeZoneItems ,binding.timeZoneSelector )
        })

        binding.btnResetTimeZone.setOnClickListener(View.OnClickListener
        {
            // Reset stores the device's default zone right away and refreshes the label from the
            // store, so selectedTimeZone keeps its old value.
            val timeZoneId = TimeZone.getDefault().id
            SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_ZONE, timeZoneId)
            Toast.makeText(this.requireActivity(), "Timezone Reset Successfully", Toast.LENGTH_SHORT).show()
            updateTimeZoneLabel()
            preferenceHelper.startTimer(true)
        })

        binding.btnUpdateTimeZone.setOnClickListener(View.OnClickListener
        {
            Toast.makeText(this.requireActivity(), "Timezone Update Successfully", Toast.LENGTH_SHORT).show()
            // Saves selectedTimeZone, which still holds the default zone if no row has been picked
            // since the fragment was created.
            SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_ZONE, selectedTimeZone)
            preferenceHelper.startTimer(true)
        })
    }

    /**
     * Compares every item with the stored zone ID; if none matches, the label keeps its previous
     * text.
     */
    fun updateTimeZoneLabel() {
        if (timeZoneItems.isNotEmpty()) {
            for (i in timeZoneItems.indices) {
                if (timeZoneItems[i].id == SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_ZONE, PlayerType.defaultTimeZone())) {
                    binding.timeZoneSelector.text = timeZoneItems[i].id + "-" + timeZoneItems[i].gmtOffset
                }
            }
        }
    }
    fun showTimeZonePopup(items: ArrayList<SpinnerModel>, anchor: View) {
        // Dismisses any open popup first, so repeated taps on the selector never stack windows.
        dropdownPopup?.dismiss()
        val popupView = LayoutInflater.from(requireActivity().applicationContext).inflate(R.layout.popup_time_zone, null)
        popupView.findViewById<RecyclerView>(R.id.popup_recycler_view).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            adapter = SpinnerAdapter(items, { item -> onTimeZoneSelected(this@SettingFragment,item) })

            // Scrolls the list to the stored zone, so the popup opens on the current choice.
            for (i in items.indices) {
                if (items[i].id == SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_ZONE, PlayerType.defaultTimeZone())) {
                    scrollToPosition(i)
                }
            }
        }


        // The popup matches the anchor's width, wraps its height and is focusable, so it receives
        // key input while open.
        dropdownPopup = PopupWindow(
            popupView,
            anchor.width,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )


        dropdownPopup?.showAsDropDown(anchor, 0, 0)
    }

    /**
     * Only updates the label and selectedTimeZone; nothing is saved until the update button is
     * pressed. The !! holds because this runs only from rows inside a popup that is showing.
     */
    private fun onTimeZoneSelected(fragment : SettingFragment,item: SpinnerModel) {
        dropdownPopup!!.dismiss()

        fragment.binding.timeZoneSelector.text = item.id + "-" + item.gmtOffset
        fragment.selectedTimeZone = item.id


    }

    /**
     * Loads every followed link in the same WebView and returns true; a null view or url skips the
     * load but still returns true.
     */
    class UrlLoadingWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null && url != null) {
                view.loadUrl(url)
            }
            return true
        }
    }
}
