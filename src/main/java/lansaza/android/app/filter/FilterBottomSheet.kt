/*
 * Shows a bottom sheet of filters and returns the user's selection to a listener. readArguments
 * copies the selection passed in, then requestFilterResults asks the hosting BaseActivity for the
 * filter list with request code 33. ResponseHandler receives the reply, stores it in filters,
 * reapplies the copied selection and builds the FilterAdapter. Adapter callbacks change the live
 * filters and refresh the buttons through updateButtonStates. Apply and Clear All hand the filters
 * list to the listener; Close puts the copied selection back and reports nothing.
 */
package lansaza.android.app.filter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lansaza.android.app.R
import lansaza.android.app.ViewIds
import lansaza.android.app.activities.BaseActivity
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.fragments.BaseSheetFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.FilterValueModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.prefs.ErrorReportConstants
import privaza.android.baselib.prefs.ErrorReporter

class FilterBottomSheet : BaseSheetFragment() {
  /**
   * Live list from the activity's reply; the adapter callbacks change its selections in place, and
   * it is the list put in the result. It starts empty, so requestFilterResults still sends its
   * request.
   */
  private var filters: ArrayList<FilterModel>? = ArrayList()
  private lateinit var categoryModel: CategoryModel
  private var integrationsModel: IntegrationsModel? = null
  private var sortOrder = ""
  private lateinit var filterAdapter: FilterAdapter
  private lateinit var expandableRV: RecyclerView
  private var overlayView: View? = null
  private var keywords = ""
  private var messenger: Messenger? = null
  private var noFilterText: TextView? = null
  private var progressBar: DotProgressBar? = null
  private lateinit var linButtons: LinearLayout
  /**
   * Copies of the filters passed in arguments. They are the undo point used by restoreSelections,
   * and they are cleared on close or clear.
   */
  private var selectedFilters: ArrayList<FilterModel>? = ArrayList()
  /**
   * True when the sheet was opened with at least one selected value. updateButtonStates reads it
   * to keep the cancel button usable after everything has been unchecked.
   */
  private var hasSelection = false
  private var listener: FilterListener? = null

  fun setListener(listener: FilterListener) {
    this.listener = listener
  }
  // Simple view cache for bottom sheet views
  private val viewCache = mutableMapOf<Int, View>()

  override fun onStart() {
    super.onStart()
    val dialog = dialog
    if (dialog != null) {
      val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
      // Uses the Material bottom-sheet container from the dialog. Forcing STATE_EXPANDED shows the
      // whole list at once instead of a peek height.
      val behavior = BottomSheetBehavior.from(bottomSheet)
      // Apply transparent background
      bottomSheet.setBackgroundColor(
        ContextCompat.getColor(requireContext(), R.color.transparent)
      )
      // Expand the bottom sheet
      behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
  }

  fun sendMessageToActivity(what: Int, bundle: Bundle?) {
    (activity as BaseActivity?)?.sendMessage(what, bundle, messenger)
  }

  interface FilterListener {
    fun onFilterResult(resultCode: Int, data: Intent)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view: View = inflater.inflate(R.layout.filter_bottomsheet, container, false)
    overlayView = view.findViewById(R.id.viewTrans)
    progressBar = view.findViewById(R.id.pbDot)
    noFilterText = view.findViewById(R.id.tvNoFilter)
    // The Handler takes the looper of the thread running onCreateView, so replies sent to this
    // Messenger are handled on that thread.
    messenger = Messenger(ResponseHandler())

    expandableRV = view.findViewById(R.id.elCategory)
    linButtons = view.findViewById(R.id.linButtons)
    expandableRV.layoutManager = LinearLayoutManager(context)
    readArguments(arguments)
    return view
  }

  private fun readArguments(bundle: Bundle?) {
    selectedFilters?.clear()
    if (bundle != null) {
      this.categoryModel = bundle.getParcelable(getString(R.string.categorymodel)) ?: CategoryModel()

      integrationsModel =
        bundle.getSerializable(getString(R.string.integrations)) as? IntegrationsModel

      sortOrder = bundle.getString("sort_order", "")
      keywords = bundle.getString(getString(R.string.keywords), "")
      val selectedList = bundle.getParcelableArrayList<FilterModel>("filters")
      // Each model is copied through FilterModel(it), so later changes to the live filters leave
      // this snapshot alone for restoreSelections.
      selectedFilters = selectedList?.map {
        FilterModel(it)
      } as ArrayList<FilterModel>?

      hasSelection =
        selectedFilters?.any { it.selectedValues.size > 0 } == true
    }
    // Runs even without arguments. categoryModel is then never assigned, so requestFilterResults
    // would fail when it reads it.
    requestFilterResults()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    bindClickListeners(view)
  }

  private fun bindClickListeners(view: View) {
    view.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener { onCloseClicked(it) }
    view.findViewById<TextView>(R.id.tvClearAll).setOnClickListener { onClearAllClicked(it) }
    view.findViewById<TextView>(R.id.tvApply).setOnClickListener { onApplyClicked(it) }
    // Runs before any reply has arrived. At that point filters is empty, so both buttons start in
    // their grey state unless the sheet opened with a selection.
    updateButtonStates()
  }

  /**
   * Gives up the changes made in the sheet: the live models go back to the snapshot and the
   * adapter is refreshed. dismiss is called without telling the listener.
   */
  private fun onCloseClicked(view: View) {
    restoreSelections()
    if (::filterAdapter.isInitialized)
      filterAdapter.updateCategories(filters!!)
    selectedFilters?.clear()
    dismiss()
  }
  private fun onClearAllClicked(view: View) {
    clearSelections()
  }
  private fun onApplyClicked(view: View) {
    finishWithResult(wasClearAll = false)
    dismiss()
  }

  private fun restoreSelections() {
    // Matches filters by id and values by label. For example, if a saved filter has value "Red"
    // checked, the live filter with the same id gets its selectedValues and count from the saved
    // copy, and only its "Red" value stays checked.
    selectedFilters?.forEach { saved ->
      val live = filters?.find { it.id == saved.id } ?: return@forEach
      live.selectedValues.clear()
      live.selectedValues.addAll(saved.selectedValues)
      live.values_selected_count = saved.values_selected_count
      live.values?.forEach { valueModel ->
        val shouldBeChecked = saved.values.any {
          it.label == valueModel.label && it.checked
        }
        valueModel.checked = shouldBeChecked
      }
    }
  }

  /**
   * Unchecks every value and sets every count to zero. It then delivers the cleared list right
   * away through finishWithResult, which also closes the sheet.
   */
  private fun clearSelections() {
    filters?.forEach { filterModel ->
      filterModel.selectedValues.clear()
      filterModel.values_selected_count = 0
      filterModel.values?.forEach { valueModel ->
        valueModel.checked = false
      }
    }
    if (::filterAdapter.isInitialized)
      filterAdapter.notifyDataSetChanged()
    selectedFilters?.clear()

    // Deliver the cleared selection to the listener
    finishWithResult(wasClearAll = true)
  }

  private fun updateButtonStates() {
    // This local name hides the field. The local value describes the live selection now; the field
    // keeps whether the sheet opened with one.
    val hasSelection = filters?.any { it.values_selected_count > 0 } == true
    val applyDrawable: Drawable? =
      if (hasSelection) {
        ContextCompat.getDrawable(
          findCachedView<TextView>(ViewIds.Ids.applyButton)!!.context,
          R.drawable.green_rectangle_1_border_corner_radius
        )
      } else {
        ContextCompat.getDrawable(
          findCachedView<TextView>(ViewIds.Ids.applyButton)!!.context,
          R.drawable.gray_rectangle_corner_radius
        )
      }

    val textColorApplyButton: Int =
      if (hasSelection) {
        ContextCompat.getColor(
          findCachedView<TextView>(ViewIds.Ids.applyButton)!!.context,
          R.color.white
        )
      } else {
        ContextCompat.getColor(
          findCachedView<TextView>(ViewIds.Ids.applyButton)!!.context,
          R.color.gray
        )
      }

    val cancelDrawable: Drawable? =
      if (hasSelection) {
        ContextCompat.getDrawable(
          findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.context,
          R.drawable.rectangle_theme_border_corner_radius
        )
      } else {
        ContextCompat.getDrawable(
          findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.context,
          R.drawable.gray_rectangle_corner_radius
        )
      }

    val textColorCancelButton: Int =
      if (hasSelection) {
        ContextCompat.getColor(
          findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.context,
          R.color.black
        )
      } else {
        ContextCompat.getColor(
          findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.context,
          R.color.gray
        )
      }

    findCachedView<TextView>(ViewIds.Ids.applyButton)!!.apply {
      isEnabled = hasSelection
      background = applyDrawable
      setTextColor(textColorApplyButton)
    }

    findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.apply {
      // Cancel stays enabled when something is selected now, or when the sheet opened with a
      // selection.
      if (hasSelection)
        isEnabled = true
      else if (this@FilterBottomSheet.hasSelection)
        isEnabled = true
      else isEnabled = false
      background = cancelDrawable
      setTextColor(textColorCancelButton)
    }

    // Example: the sheet opens with one applied value, so the field is true, and the user unchecks
    // it, so the local value is false. Apply then turns grey and disabled, while cancel turns
    // green with white text so the earlier selection can still be cleared.
    if (this@FilterBottomSheet.hasSelection && !hasSelection) {
      findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.background =
        ContextCompat.getDrawable(requireContext(), R.drawable.green_rectangle_1_border_corner_radius)
      findCachedView<TextView>(ViewIds.Ids.cancelButton)!!.setTextColor(
        ContextCompat.getColor(requireContext(), R.color.white)
      )
    }
  }

  private fun finishWithResult(wasClearAll: Boolean = false) {
    // A non-null list is always delivered. RESULT_CANCELED with an empty Intent is sent only when
    // filters is null and this was not a clear-all.
    when {
      filters != null -> deliverResult()
      wasClearAll -> deliverResult()
      else -> listener?.onFilterResult(Activity.RESULT_CANCELED, Intent())
    }
    dismiss()
  }

  private fun deliverResult() {
    // When offline, only a toast is shown and the listener is not called, although the callers
    // still dismiss the sheet.
    if (internetChecker.isConnected()) {
      val data = Intent().apply {
        // Puts the whole live list in the result, with all filters and not just the selected ones.
        // sort_order goes back as it came in, and only when it is not empty.
        putExtra(getString(R.string.list), filters)
        if (!TextUtils.isEmpty(sortOrder)) {
          putExtra("sort_order", sortOrder)
        }
      }
      listener?.onFilterResult(Activity.RESULT_OK, data)
    } else {
      showToast(getString(R.string.check_internet))
    }
  }

  private fun requestFilterResults() {
    // Asks only when no list is loaded yet, meaning filters is null or empty. A list that is
    // already loaded is reused.
    if (filters != null && filters?.size != 0) {
      return
    }
    val bundle = Bundle()
    bundle.putString("app_details", AppConfig.getInstance().getAppDetails(requireContext()).toString())
    bundle.putParcelable(getString(R.string.categorymodel), categoryModel)
    if (!TextUtils.isEmpty(keywords)) {
      bundle.putString(getString(R.string.keywords), keywords)
    }
    if (integrationsModel != null) {
      bundle.putSerializable(getString(R.string.integrations), integrationsModel)
    }
    // 33 is the request code answered by ResponseHandler with the filter list
    sendMessageToActivity(33, bundle)
    setLoadingState(View.VISIBLE)
  }

  /**
   * With showNoFilterMessage, the overlay and the "no filter" text are shown and the action
   * buttons are hidden. Otherwise the overlay and progress bar follow visibility and the buttons
   * are shown.
   */
  private fun setLoadingState(visibility: Int = View.GONE, showNoFilterMessage: Boolean = false) {
    if (showNoFilterMessage) {
      overlayView?.visibility = View.VISIBLE
      noFilterText?.visibility = View.VISIBLE
      progressBar?.visibility = visibility
      linButtons.visibility = View.GONE
    } else {
      overlayView?.visibility = visibility
      progressBar?.visibility = visibility
      linButtons.visibility = View.VISIBLE
    }
  }

  fun setupAdapter() {
    // Without filters no adapter is made, so filterAdapter stays uninitialised; clearSelections
    // and onCloseClicked check for that before using it.
    if (filters.isNullOrEmpty()) {
      return
    }
    filterAdapter = FilterAdapter(requireContext(), integrationsModel, filters!!) { filter, value, isSingleSelection, isSelect ->
      if (isSingleSelection) {
        addSelectedValue(filter ?: FilterModel(), value ?: FilterValueModel())
        if (isSelect) {
          updateButtonStates()
        }
      } else {
        value?.let {
          if (it.checked) {
            // The contains check stops the same value from being counted twice when the callback
            // repeats.
            if (filter != null && filter.selectedValues?.contains(it) == false) {
              filter.selectedValues.add(it)
              filter.values_selected_count++
            }
          } else {
            // The count goes down only when something was really removed, so values_selected_count
            // keeps matching selectedValues.size. For example, 2 selected with one unchecked gives
            // 1.
            val removed = filter?.selectedValues?.remove(it) == true
            if (removed) {
              filter?.values_selected_count = (filter?.values_selected_count ?: 0) - 1
            }
          }
        }
        updateButtonStates()
      }
    }
    expandableRV.adapter = filterAdapter
  }

  /**
   * Looks up the live filter by id, not by reference, because the callback may pass a fallback
   * FilterModel.
   */
  private fun addSelectedValue(filterModel: FilterModel, filterValueModel: FilterValueModel) {
    for (index in filters!!.indices) {
      val filter = filters!![index]
      if (filter.id == filterModel.id) {
        val selectedValues: ArrayList<FilterValueModel>? = filter.selectedValues
        if (selectedValues != null && selectedValues.isNotEmpty()) {
          selectedValues.clear()
          selectedValues.add(0, filterValueModel)
        } else {
          selectedValues?.add(0, filterValueModel)
        }
        // Ends up as 1 after a replacement. It is 0 only when selectedValues is null, because then
        // nothing was added.
        filter.values_selected_count = if (selectedValues != null) selectedValues.size else 0
        // Found the filter, break out
        break
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : View> findCachedView(id: Int): T? {
    // A missing view is not cached, so later calls look it up again. Callers that use !! throw if
    // the id is absent from the layout.
    if (!viewCache.containsKey(id)) {
      // Cache the view only if it exists
      view?.findViewById<T?>(id)?.let { viewCache[id] = it }

    }
    return viewCache[id] as T?
  }

  fun clearViewCache() {
    viewCache.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }

  @SuppressLint("HandlerLeak")
  inner class ResponseHandler : Handler() {
    override fun handleMessage(msg: Message) {
      // Only code 33 is handled; other message codes are ignored.
      when (msg.what) {
        33 -> {
          handleResponse(msg)
        }
      }
    }

    private fun handleResponse(msg: Message) {
      try {
        val bundleFromMessageRecieved = msg.data
        val success = bundleFromMessageRecieved.getBoolean("REQUEST_STATUS")
        if (success) {
          setLoadingState(View.GONE, false)
          val tag = bundleFromMessageRecieved.getString("TAG")
          // A successful reply with any other TAG only hides the loader. No adapter is built in
          // that case.
          if (tag.equals(getString(R.string.list), ignoreCase = true)) {
            filters = bundleFromMessageRecieved.getParcelableArrayList(
              getString(R.string.list)
            )
            // Saved selections are applied to the new models before the adapter is built, so the
            // first drawing of the list already shows them checked.
            restoreSelections()
            setupAdapter()
          }
        } else {
          setLoadingState(View.GONE, true)
        }
      } catch (e: Exception) {
        // A reply that cannot be read is handled like a failed one: the no-filter message is shown
        // and the exception is sent to ErrorReporter.
        setLoadingState(View.GONE, true)
        ErrorReporter(context, e, ErrorReportConstants.SOURCE, ErrorReportConstants.CATEGORY, this::class.simpleName).execute()
      }
    }
  }
}
