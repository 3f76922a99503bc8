/*
 * Shows a paged list of pull notifications and opens the screen a tapped notification points to.
 * onCreateView builds the list and starts the first request. Each page arrives in
 * loadNotifications' observer, which appends items and moves the lastNotificationId cursor. The
 * scroll listener requests further pages through the same method, guarded by isLoading and
 * hasNextPage. When a page has loaded and the fragment is shown, or it sits in a container
 * activity, markNotificationsSeen clears the global unread count and stores a timestamp.
 */
package lansaza.android.app.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import lansaza.android.app.MainMenuTypeSeven
import lansaza.android.app.R
import lansaza.android.app.adapter2.NotificationAdapter
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.ProductActivity
import lansaza.android.app.activities.ProductDetailsActivity
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.common.PaginationScrollListener
import lansaza.android.app.databinding.FragmentPullNotificationsBinding
import ecommerce.plobalapps.shopify.data.notifications.PullNotificationsApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import privaza.android.baselib.NotificationModel
import privaza.android.baselib.customView.PALinearLayoutManager
import privaza.android.baselib.listeners.RecyclerViewClickListener
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.utils.AppGlobals
import privaza.android.baselib.prefs.ErrorReportConstants
import privaza.android.baselib.prefs.ErrorReporter
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class PullNotificationsFragment : BaseAppFragment() {

    /**
     * Set before a request starts and cleared in both onNext and onError; the scroll listener
     * reads it so that only one page request runs at a time.
     */
    private var isLoading: Boolean = false
    /**
     * Becomes false once a request returns an empty list, which stops the scroll listener from
     * asking for more pages.
     */
    private var hasNextPage: Boolean = true

    private var adapter: NotificationAdapter? = null
    private var binding: FragmentPullNotificationsBinding? = null
    private var communication: ActivityCallback? = null
    /**
     * Also overwritten by openNotification for feature links, so the retry button's behaviour
     * afterwards follows the last opened feature.
     */
    private var isMainContainer: Boolean = false
    private var appConfig: AppConfig? = null
    private var isVisibleToUser: Boolean = false
    /**
     * True once any non-empty page has been added; onShownToUser then marks notifications as seen.
     */
    private var isPendingLoad: Boolean = false
    /**
     * Holds the state passed to showErrorState: -1 for no connection, 0 for a request failure, 1
     * for an empty list. 2 means no special case, so a retry simply reloads.
     */
    private var errorState: Int = 2

    /**
     * Paging cursor: empty means the next response is the first page, otherwise it holds the id of
     * the last notification already shown.
     */
    private var lastNotificationId: String = ""
    /** The notifications request in flight, disposed with the view. */
    private var request: Disposable? = null

    var viewCache: MutableMap<Int, View> = LinkedHashMap()


    override fun onCreateView(mInflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {

        AnalyticsTracker.log(logTag + "onCreateView")

        binding = DataBindingUtil.inflate(mInflater, R.layout.fragment_pull_notifications, group, false)

        val linearLayoutManager: PALinearLayoutManager = PALinearLayoutManager(fragmentActivity)
        val view = binding!!.root
        // Throws ClassCastException if the hosting activity does not implement ActivityCallback.
        communication = fragmentActivity as ActivityCallback
        appConfig = AppConfig.getInstance()

        binding!!.recyclerView.layoutManager = linearLayoutManager
        binding!!.recyclerView.setHasFixedSize(true)

        // Add item separator
        val context = binding!!.recyclerView.context
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(fragmentActivity.baseContext, R.drawable.recylerview_gray_divider)
        divider.setDrawable(drawable!!)
        binding!!.recyclerView.addItemDecoration(divider)

        // A tap looks up the model at the tapped position; a null model, such as a footer row, is
        // ignored.
        adapter = NotificationAdapter(fragmentActivity,
                RecyclerViewClickListener { _, position ->
                    val model = adapter!!.getNotification(position)
                    if (model != null) {
                        openNotification(model)
                    }
                })

        // Resetting the cursor makes the next load start again from the first page.
        lastNotificationId = ""
        binding!!.recyclerView.adapter = adapter

        // Loads only when the list is empty; otherwise it just reveals the existing items and
        // hides the spinner.
        if (adapter!!.itemCount == 0) {
            loadNotifications()
        } else {
            if (binding!!.progressLayout.visibility == View.VISIBLE) {
                binding!!.progressLayout.visibility = View.GONE
            }
            binding!!.recyclerView.visibility = View.VISIBLE
        }

        val scrollListener = PullNotificationsScrollListener(linearLayoutManager)
        binding!!.recyclerView.addOnScrollListener(scrollListener)

        // Set as true if its a container
        if (fragmentActivity.javaClass.simpleName == MainActivityContainer::class.java.simpleName ||
                fragmentActivity.javaClass.simpleName == MainMenuTypeSeven::class.java.simpleName) {
            isMainContainer = true
        }

        // Set error action
        binding!!.errorButton.setOnClickListener { view ->
            AnalyticsTracker.log(logTag + "error_screen_retry_btn")

            binding!!.errorLayout.visibility = View.GONE
            if (internetChecker.isConnected()) {
                if (errorState == 1) {
                    if (isMainContainer) {
                        fragmentActivity.finish()
                    } else {
                        communication!!.navigateToTab(fragmentActivity.getString(R.string.config_shop_home), "change_tab_to_home")
                    }
                } else {
                    binding!!.progressLayout.visibility = View.VISIBLE
                    loadNotifications()
                }
                errorState = 2
            } else {
                errorState = 2
                binding!!.progressLayout.visibility = View.GONE
                val msg = getString(R.string.check_internet)
                showErrorState(-1, msg)
            }
            view.startAnimation(fadeAnimation)
        }

        settings.trackScreen(getString(R.string.source_screen_pull_notifications), activity)
        return view
    }

    /**
     * Only logs the request code; no result is acted on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            AnalyticsTracker.log(logTag + "onActivityResult-requestCode-" + requestCode)

        } catch (e: Exception) {
            ErrorReporter(fragmentActivity, e,
                    ErrorReportConstants.CATEGORY,
                    ErrorReportConstants.SUBCATEGORY,
                    javaClass.getSimpleName()).execute()
        }

    }

    override fun onResume() {

        AnalyticsTracker.log(logTag + "onResume")

        super.onResume()

    }

    /**
     * Offline with items already listed, only the loading footer is dropped, so the list stays
     * usable. Offline with an empty list, the no-internet error is shown.
     */
    fun loadNotifications() {
        if (!internetChecker.isConnected()) {
            // Display error if there is no data to display
            if (adapter!!.itemCount == 0) {
                showErrorState(-1, getString(R.string.check_internet))
            } else {
                adapter!!.removeFooter()
            }
            return
        }

        isLoading = true
        val api = PullNotificationsApi(fragmentActivity.applicationContext, "")
        // The request runs on the io scheduler and delivers on the main thread. The Disposable is
        // kept so that onDestroyView can cancel it.
        request = api.getNotifications(lastNotificationId).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : DisposableObserver<Any>() {

                    // Later pages only remove the loading footer, while the first page hides the
                    // full-screen spinner. The footer is removed before new items are appended so
                    // that the last position afterwards is the newest notification, whose id
                    // becomes the next cursor.
                    override fun onNext(o: Any) {

                        val list: ArrayList<NotificationModel> = o as ArrayList<NotificationModel>
                        if (!TextUtils.isEmpty(lastNotificationId)) {
                            adapter!!.removeFooter()
                        } else {
                            if (binding!!.progressLayout.visibility == View.VISIBLE) {
                                binding!!.progressLayout.visibility = View.GONE
                            }
                        }

                        if (list.size > 0) {
                            adapter!!.addNotifications(list)
                            isPendingLoad = true
                            // Example: after appending 10 items to an empty list, position 9 is
                            // read and its id becomes lastNotificationId.
                            val lastItem = adapter!!.getNotification(adapter!!.itemCount - 1)
                            val id = lastItem.notificationId

                            // In this flow, if lastNotificationId is empty then list is refreshed,
                            // mark all notifications as seen
                            if (TextUtils.isEmpty(lastNotificationId) && (isVisibleToUser || isMainContainer)) {
                                markNotificationsSeen()
                            }
                            lastNotificationId = id
                        } else {
                            // An empty page ends paging; with items already listed, an end footer
                            // replaces the loading one. With nothing listed at all, the code below
                            // shows the "no notifications" error (state 1).
                            if (adapter!!.itemCount > 0) {
                                adapter!!.showEndFooter()
                            }
                            hasNextPage = false
                        }

                        isLoading = false
                        if (adapter!!.itemCount > 0) {
                            binding!!.recyclerView.visibility = View.VISIBLE
                        } else {
                            showErrorState(1, getString(R.string.no_notifications))
                        }
                    }

                    // Clears isLoading so that scrolling can retry. The full error screen is used
                    // only when the list is empty, and the connection check chooses between the
                    // request-failure and no-internet messages.
                    override fun onError(e: Throwable) {

                        isLoading = false

                        // Display error if there is no data to display
                        if (adapter!!.itemCount == 0) {
                            if (internetChecker.isConnected()) {
                                showErrorState(0, getString(R.string.base_url_failure))
                            } else {
                                showErrorState(-1, getString(R.string.check_internet))
                            }
                        } else {
                            adapter!!.removeFooter()
                        }
                    }

                    override fun onComplete() {
                        // Completed no action required
                    }
                })
    }

    /**
     * state < 1 (a failure) shows a try-again button without the image, and state ≥ 1 shows the
     * image with a continue-shopping button. An empty message keeps the previous error text.
     */
    private fun showErrorState(state: Int, message: String) {

        errorState = state
        binding!!.progressLayout.visibility = View.GONE
        binding!!.errorLayout.visibility = View.VISIBLE
        if (!TextUtils.isEmpty(message)) {
            binding!!.errorText.text = message
        }
        if (state < 1) {
            binding!!.errorButton.text = getString(R.string.tryagain)
            binding!!.errorImage.visibility = View.INVISIBLE
        } else {
            binding!!.errorImage.visibility = View.VISIBLE
            binding!!.errorButton.text = getString(R.string.continue_shopping)
        }
    }

    /**
     * Dispatches on actionType; an unknown type does nothing. Collections open the product list
     * with a CategoryModel, products open the detail screen with a ProductModel, and both use
     * actionValue as the id and title as the name.
     */
    private fun openNotification(notificationModel: NotificationModel) {

        // Ignore if data is missing
        if (TextUtils.isEmpty(notificationModel.actionType)) {
            return
        }

        when (notificationModel.actionType) {
            "collections" -> {
                val prodIntent = Intent(fragmentActivity, ProductActivity::class.java)
                prodIntent.putExtra("", notificationModel.actionValue)
                prodIntent.putExtra(getString(R.string.title), notificationModel.title)

                val cmodel = CategoryModel()
                cmodel.setCategory_id(notificationModel.actionValue)
                cmodel.setCategory_name(notificationModel.title)
                prodIntent.putExtra(getString(R.string.categorymodel), cmodel)

                startActivity(prodIntent)
            }

            "products" -> {
                val prodDetailsIntent = Intent(fragmentActivity, ProductDetailsActivity::class.java)
                val productModel = ProductModel()
                productModel.setProduct_id(notificationModel.actionValue)
                productModel.setTitle(notificationModel.title)
                prodDetailsIntent.putExtra("TAG", productModel)
                prodDetailsIntent.putExtra("", 0)
                startActivity(prodDetailsIntent)
            }

            // The case label is a string resource read at call time, not a literal.
            getString(R.string.external_webview) -> {
                openInChrome(notificationModel.actionValue)
            }

            "feature_link" -> {
                // Open the feature in container
                if (!TextUtils.isEmpty(notificationModel.actionValue)) {
                    // The feature link JSON comes from settings and must contain app_feature_id,
                    // feature_id and feature_name. These JSON reads run outside any try block, so
                    // a missing key or malformed JSON throws here.
                    val json = settings.getFeatureLinkJson(notificationModel.actionValue)
                    if (!TextUtils.isEmpty(json)) {
                        val jsonObject = JSONObject(json)
                        val appFeatureId: String = jsonObject.getString("app_feature_id")
                        val featureId: String = jsonObject.getString("feature_id")
                        val featureName: String = jsonObject.getString("feature_name")

                        // Re-evaluated per feature, which decides below whether a new container
                        // activity is started or the host activity opens the feature.
                        isMainContainer = settings.isContainerFeature(appFeatureId)
                        openFeatureLink(jsonObject, featureId, appFeatureId, featureName)
                    }
                }
            }
        }// Do nothing as of now
    }

    /**
     * feature_id is matched case-insensitively against the configured ids, and the first match
     * writes container_id into jsonObject. When nothing matches, the JSON is left unchanged. Every
     * exception in this method, including from logging, is swallowed, so a failed open does
     * nothing visible.
     */
    fun openFeatureLink(jsonObject: JSONObject, feature_id: String, app_feature_id: String, feature_name: String) {

        try {
            if (getString(R.string.config_shop_more).equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "7")
            } else if (getString(R.string.config_shop_profile).equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "5")
            } else if (getString(R.string.config_shop_cart).equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "2")
            } else if (getString(R.string.config_shop_categories).equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "CONTAINER_CATEGORY")
            } else if (getString(R.string.config_shop_home).equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "8")
            } else if (getString(R.string.config_shop_image_gallery).equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "CONTAINER_IMAGES_GRID")
            } else if ("".equals(feature_id, ignoreCase = true)) {
                jsonObject.put("container_id", "31")
            }

            // Use container details tab if its main container
            if (isMainContainer) {
                val selectedContainerBundle = Bundle()
                selectedContainerBundle.putString("app_details", appConfig!!.getAppDetails(fragmentActivity).toString())

                selectedContainerBundle.putString("feature_details", jsonObject.toString())
                selectedContainerBundle.putString("app_feature_id", app_feature_id)
                val openFeatureIntent = Intent(fragmentActivity,
                        MainActivityContainer::class.java)
                openFeatureIntent.putExtra("feature_details", jsonObject.toString())
                fragmentActivity.startActivity(openFeatureIntent)
            } else {
                val configModel = ConfigModel()
                communication!!.openFeature(app_feature_id, "more_page", configModel)
            }

            // Log the event
            eventLogger.sendFeatureLinkedEvent(fragmentActivity, app_feature_id, feature_name,
                    getString(R.string.source_screen_pull_notifications))
        } catch (e: Exception) {
            // Action not required
        }

    }

    /**
     * Called by the host when this fragment becomes visible. The visible flag lets later
     * first-page loads mark notifications seen at once, and any already-loaded data is marked seen
     * now.
     */
    fun onShownToUser() {
        isVisibleToUser = true
        if (isPendingLoad) {
            markNotificationsSeen()
        }
    }

    /**
     * The broadcast is sent only when the global unread count was non-zero, so repeated calls do
     * not spam listeners. The stored value is the current time in whole seconds, not a
     * notification id; for example, 90,500 ms is stored as 90.
     */
    fun markNotificationsSeen() {

        if (AppGlobals.unreadNotificationCount != 0) {
            AppGlobals.unreadNotificationCount = 0
            val intent = Intent("pull_notifications_update_broadcast")
            LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(intent)
        }

        // Mark as seen
        val date = Date()
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        prefs.putLong("last_visited_notification_id", TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis()))


    }

    override fun onDestroy() {
        super.onDestroy()
        isVisibleToUser = false
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Disposing the request here keeps a late response from reaching the observer after the view
     * is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        request?.dispose()
        clearViewCache()
    }

    companion object {
        private val logTag: String = "PullNoti-"
        private val requestCode: Int = 201
        private val pageSize: Int = 10
    }

    /**
     * Answers the pagination base class from the fragment's own flags. Each next page first shows
     * a loading footer, which onNext or onError later removes.
     */
    private inner class PullNotificationsScrollListener(linearLayoutManager: PALinearLayoutManager) : PaginationScrollListener(linearLayoutManager) {

        override fun hasMorePages(): Boolean {
            return hasNextPage
        }

        override fun isLoading(): Boolean {
            return isLoading
        }

        override fun loadNextPage() {
            adapter!!.showLoadingFooter()
            loadNotifications()
        }

    }

}
