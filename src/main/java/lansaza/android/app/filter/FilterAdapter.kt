/*
 * Shows filter categories as expandable rows that hand each user change to the caller's callback.
 * A category whose type is "slider" (any case) gets a RangeSlider whose bounds come from its first
 * value. Every other category gets a nested ChildAdapter list of checkboxes. Expanded rows are
 * tracked by adapter position in a set that toggleExpanded changes and bind reads. Both paths
 * write the user's choice back into the shared model objects before calling the callback.
 */
package lansaza.android.app.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lansaza.android.app.R
import com.google.android.material.slider.RangeSlider
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.FilterValueModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.prefs.AnalyticsTracker

/**
 * The callback receives the category, the changed value, whether it is a slider, and (for sliders)
 * whether the selection differs from the bounds; checkbox clicks always pass false for both flags.
 */
class FilterAdapter(
    mContext: Context,
    private val integrationsModel: IntegrationsModel?,
    private var categories: ArrayList<FilterModel>,
    private val callback: (FilterModel, FilterValueModel, Boolean,Boolean) -> Unit
) : RecyclerView.Adapter<FilterAdapter.CategoryViewHolder>() {

    /**
     * Keyed by position, not by category, so after updateCategories the same row indexes stay
     * expanded.
     */
    private val expandedPositions = HashSet<Int>()

    private val analytics =AnalyticsTracker.getInstance(mContext)

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val categoryName: TextView = itemView.findViewById(R.id.text_category_name)
        private val arrowImage: ImageView = itemView.findViewById(R.id.img)
        private val dotImage: ImageView = itemView.findViewById(R.id.imgDot)
        private val childRecycler: RecyclerView = itemView.findViewById(R.id.recyclerViewChildItems)
        private val sliderLayout: LinearLayout = itemView.findViewById(R.id.linear_layout_slider) // slider layout
        private val rangeValueText: TextView = itemView.findViewById(R.id.text_view_range_value) // slider text
        private val rangeSlider: RangeSlider = itemView.findViewById(R.id.rangeSlider_items) // slider itself

        // One ChildAdapter per category holder; bind refills it through setItems each time the
        // holder shows a non-slider category.
        private val childAdapter = ChildAdapter()

        init {
            childRecycler.layoutManager = LinearLayoutManager(itemView.context)
            childRecycler.adapter = childAdapter
            childRecycler.itemAnimator = DefaultItemAnimator()

            categoryName.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION (-1) while a change is pending; such a tap
                // is ignored.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) toggleExpanded(bindingAdapterPosition)
            }
        }

        fun bind(categoryModel: FilterModel) {
            categoryName.text = categoryModel.name
            val isExpanded = isExpanded(bindingAdapterPosition)
            val type = categoryModel.type
            // Case-insensitive, so "Slider" or "SLIDER" also selects the slider layout.
            val isSlider = type.equals("slider", true)
            sliderLayout.visibility = if (isExpanded && isSlider) View.VISIBLE else View.GONE
            childRecycler.visibility = if (isExpanded && !isSlider) View.VISIBLE else View.GONE

            arrowImage.setImageResource(
                if (isExpanded) R.drawable.ic_patharr_up
                else R.drawable.ic_path_arrow_dwn
            )
            var rangeChanged = false
            val list = categoryModel.values

            if (isSlider){
                // A slider category needs at least one value; its label holds the bounds as
                // "from,to". For example "10,500" gives rangeFrom 10f and rangeTo 500f, and limit
                // = 2 splits only at the first comma.
                val valueRange = list[0]
                val range = valueRange.label.split(Regex(","), limit = 2).toTypedArray()
                val rangeFrom = range[0].toFloat()
                val rangeTo = range[1].toFloat()

                // Use the stored selection, falling back to the full range
                val valList = categoryModel.selectedValues
                // The first selected value is parsed the same way; with no selected value the
                // array is empty and both ends fall back to the bounds.
                val valStr = valList.getOrNull(0)?.value?.split(Regex(","),limit = 2)?.toTypedArray() ?: emptyArray()

                val valueFrom = valStr.getOrNull(0)?.toFloat() ?: rangeFrom
                val valueTo   = valStr.getOrNull(1)?.toFloat() ?: rangeTo
                rangeValueText.text = "${analytics.formatValue(valueFrom.toString())} - ${analytics.formatValue(valueTo.toString())}"
                // The change listener of an earlier bind is dropped first, so neither this call
                // nor a later drag reports to a category this holder showed before.
                rangeSlider.clearOnChangeListeners()
                rangeSlider.setValues(valueFrom, valueTo)
                rangeSlider.valueFrom = rangeFrom
                rangeSlider.valueTo = rangeTo
                // For a stored selection "50,200" inside bounds 10 to 500 this is true, which
                // later shows the dot; the argument order does not matter because either end
                // differing counts.
                rangeChanged = rangeChanged(rangeFrom,rangeTo,valueFrom,valueTo)
                // Touch listeners are added on every bind and never removed, so a recycled holder
                // accumulates one touch listener per bind; each only rewrites the range text, so
                // repeats are harmless.
                rangeSlider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
                    override fun onStartTrackingTouch(slider: RangeSlider) {
                        showRange(slider.values)
                    }

                    override fun onStopTrackingTouch(slider: RangeSlider) {
                        showRange(slider.values)
                    }

                    private fun showRange(list: List<Float>) {
                        rangeValueText.text = "${analytics.formatValue( list[0].toString() )} - ${analytics.formatValue( list[1].toString() ) }"
                    }

                })
                // Runs for programmatic and user changes alike, since fromUser is not checked.
                rangeSlider.addOnChangeListener { slider, value, fromUser ->
                    // Responds to when slider's value is changed
                    val sliderValues = slider.values
                    println(rangeSlider)
                    // The change is reported only when either end differs from the bounds, unless
                    // the integration type is "shopify_filters" (any case), in which case moving
                    // back to the full range is reported too.
                    if (rangeFrom != sliderValues[0] || rangeTo != sliderValues[1] || (integrationsModel!=null && integrationsModel.type.equals("shopify_filters",true))) {
                        // Writes into values[0].value, leaving its label with the bounds
                        // untouched; Float.toString gives text such as "50.0,200.0".
                        valueRange.value = "${sliderValues[0]},${sliderValues[1]}"
                        callback(categoryModel, valueRange,isSlider,rangeChanged(sliderValues[0],sliderValues[1],rangeFrom,rangeTo))
                    }
                }

            }else{
                childAdapter.setItems(list,categoryModel)
                childRecycler.visibility = if (isExpanded) View.VISIBLE else View.GONE
            }
            // The dot marks an active filter: at least one checked value, or a slider selection
            // narrower than its bounds.
            dotImage.visibility = if (list.any { it.checked } || rangeChanged) View.VISIBLE else View.GONE
        }
    }

    inner class ChildAdapter : RecyclerView.Adapter<ChildAdapter.ChildViewHolder>() {

        /**
         * values and filterModel are set together by setItems; filterModel is lateinit, so it must
         * be set before any click reaches onChildClicked.
         */
        private var values: List<FilterValueModel> = emptyList()
        private lateinit var filterModel: FilterModel
        /**
         * Mirrors the checked flags of values by index, rebuilt on every setItems.
         */
        private val checkedPositions = HashSet<Int>()


        inner class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val label: TextView = itemView.findViewById(R.id.text_child_item)
            val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.checkbox_child_item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_child, parent, false)
            return ChildViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChildViewHolder, position: Int) {
            val childCategory = values[position]
            holder.label.text = childCategory.label
            // The check state comes from checkedPositions and the change listener is cleared;
            // clicks go through an OnClickListener instead.
            holder.checkBox.isChecked = checkedPositions.contains(position)
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.setOnClickListener {
                // The click listener fires after the checkbox has toggled itself, so
                // onChildClicked reads the new state; position is the one captured at bind time.
                onChildClicked(holder, position, childCategory)
            }
        }

        private fun onChildClicked(holder: ChildViewHolder, position: Int, childCategory: FilterValueModel) {

            val isChecked = holder.checkBox.isChecked
            if (isChecked) {
                checkedPositions.add(position)
            } else {
                checkedPositions.remove(position)
            }
            // Writes into the shared value model, so the next setItems from bind rebuilds
            // checkedPositions with this choice.
            childCategory.checked=isChecked

            callback(filterModel,childCategory,false,false)
        }

        override fun getItemCount(): Int = values.size

        fun setItems(list: List<FilterValueModel>,categoryModel: FilterModel) {
            values = list
            filterModel = categoryModel
            // Cleared first so positions from the previous category do not carry over; e.g. values
            // checked at indexes 0 and 2 give {0, 2}.
            checkedPositions.clear()
            for( i in values.indices ) {
                if (values[i].checked) {
                    checkedPositions.add(i)
                }
            }
            // The whole child list is redrawn because values may be a different list of a
            // different length.
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_filter_category, parent, false)
        return CategoryViewHolder(view)
    }

    /**
     * bind reads the holder's bindingAdapterPosition to look up the expanded state rather than
     * taking position as a parameter.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    override fun getItemCount(): Int = categories.size

    private fun isExpanded(position: Int): Boolean {
        return expandedPositions.contains(position)
    }

    /**
     * Flips the position's membership in expandedPositions; the final notifyDataSetChanged makes
     * every row rebind and reread its expanded state.
     */
    private fun toggleExpanded(position: Int) {
        if (isExpanded(position)) {
            expandedPositions.remove(position)
            notifyItemRangeRemoved(position + 1, categories[position].values.size)
        } else {
            expandedPositions.add(position)
            notifyItemRangeInserted(position + 1, categories[position].values.size)
        }
        notifyItemChanged(position)
        notifyDataSetChanged()
    }


    /**
     * The given list is stored by reference and expandedPositions is kept, so indexes expanded
     * before remain expanded in the new list.
     */
    fun updateCategories(filterModelsArrayList: java.util.ArrayList<FilterModel>) {
        this.categories = filterModelsArrayList
        notifyDataSetChanged()
    }

    /**
     * Compares floats exactly and returns true when either end differs; e.g. (50, 500) against
     * (10, 500) is true, and (10, 500) against itself is false.
     */
    private fun rangeChanged(startValue: Float,
                             endValue: Float,
                             initialStart: Float,
                             initialEnd: Float):Boolean{
        return initialEnd != endValue || initialStart != startValue
    }
}
