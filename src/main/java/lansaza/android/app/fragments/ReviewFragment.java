/*
 * Bottom sheet that lists a product's reviews page by page and lets the user write one.
 * onCreateView reads the product id, review type and product from the arguments, wires the views
 * and starts the first page through loadReviews. A scroll listener asks for the next page when the
 * last visible row is within three of the list's end, guarded by the loading and reachedEnd flags.
 * Each response sets pageNumber, grows the shared reviews list behind a single adapter and
 * refreshes the rating summary. showWriteReviewDialog checks the form and submits through
 * ReviewSubmitter; on success it resets paging and reloads from the first page.
 */
package lansaza.android.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import lansaza.android.app.R;
import lansaza.android.app.adapters.ReviewAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import ecommerce.plobalapps.shopify.reviews.ReviewSubmitter;
import ecommerce.plobalapps.shopify.reviews.ReviewsLoader;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import privaza.android.baselib.callbacks.SuccessCallback;
import privaza.android.baselib.customView.DotProgressBar;
import privaza.android.baselib.customView.PALinearLayoutManager;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.integrations.DataPassingModel;
import privaza.android.baselib.model.integrations.ReviewWriteModel;
import privaza.android.baselib.model.integrations.ReviewlistModel;
import privaza.android.baselib.prefs.AnalyticsTracker;

public class ReviewFragment extends BaseSheetFragment {

    private View rootView;
    private TextView reviewCountText;
    private RecyclerView reviewList;
    private RatingBar ratingBar;
    /**
     * Page sent with the next request: it starts at 1, is replaced by the page number each
     * response reports, and is reset to 1 after a successful submit.
     */
    private int pageNumber = 1;
    /**
     * Taken from the "Product_id" and "type" arguments; they stay null when the arguments lack
     * them.
     */
    private String productId, reviewType;
    /**
     * loading is true from a request's start until a response or error reaches the attached
     * fragment, so scrolling does not start overlapping loads; reachedEnd copies the response's
     * end flag and stops scroll loads.
     */
    private boolean loading = false, reachedEnd = false;
    private PALinearLayoutManager layoutManager;
    /**
     * The first page replaces this list and later pages are added to it in place, so the adapter
     * built on it sees the new rows.
     */
    private List<ReviewlistModel> reviews = new ArrayList<>();
    /**
     * Null until the first page that is not the end; cleared after a successful submit so the
     * reload builds a new one on the fresh list.
     */
    private ReviewAdapter reviewAdapter;
    private DotProgressBar footerProgress, progressBar;
    /**
     * Footer row handed to the adapter; it holds footerProgress, endText and noMoreDivider.
     */
    private View footerView;
    private TextView endText;
    private ProductModel product;
    private RelativeLayout errorScreen;
    LayoutInflater inflater;
    private View noMoreDivider;
    private TextView errorDescription, errorTitle;
    private Button errorRetryButton;
    private ConstraintLayout innerLayout;
    /**
     * Set in onCreateView and used for the loader, submitter, dialogs and resources instead of the
     * base class's activity.
     */
    private FragmentActivity hostActivity;
    protected AnalyticsTracker analytics;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets prefs, internetChecker and fadeAnimation, which the listeners below
        // rely on.
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the footer can be inflated against the list.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_review, container, false);
        hostActivity = getActivity();
        analytics = AnalyticsTracker.getInstance(hostActivity);
        // getDialog() is the sheet's dialog; the window animation and show listener must be set
        // before the dialog is shown.
        getDialog().getWindow().setWindowAnimations(R.style.bottom_dialog_animation);
        // design_bottom_sheet is the Material sheet container; on show it is forced to half
        // expanded instead of its default peek height.
        getDialog().setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });

        ratingBar = rootView.findViewById(R.id.product_review_rt_review);
        TextView write_review_textView = rootView.findViewById(R.id.product_review_tv_write_review);
        reviewCountText = rootView.findViewById(R.id.product_review_textView_reviewcount);
        reviewList = rootView.findViewById(R.id.vertical_scroll_review_recyclerView);
        progressBar = rootView.findViewById(R.id.review_progressBar);
        innerLayout = rootView.findViewById(R.id.review_inner_layout);

        // The form only opens when online; offline taps show a toast.
        write_review_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (internetChecker.isConnected()) {
                    showWriteReviewDialog(reviewType);
                } else {
                    showToast(hostActivity.getResources().getString(R.string.check_internet));
                }
            }
        });

        reviewList = rootView.findViewById(R.id.vertical_scroll_review_recyclerView);
        progressBar = rootView.findViewById(R.id.review_progressBar);
        errorScreen = rootView.findViewById(R.id.error_screen_view);
        errorScreen = rootView.findViewById(R.id.error_screen_view);
        errorTitle = rootView.findViewById(R.id.error_screen_title);
        errorDescription = rootView.findViewById(R.id.error_screen_description);
        errorRetryButton = rootView.findViewById(R.id.error_screen_retry_btn);

        // The RecyclerView's own size does not depend on its contents, so item changes skip a full
        // relayout of it.
        reviewList.setHasFixedSize(true);
        layoutManager = new PALinearLayoutManager(hostActivity);
        reviewList.setLayoutManager(layoutManager);

        // Inflated with the list as parent for layout params but not attached; the adapter places
        // it.
        footerView = this.inflater.inflate(R.layout.home_page_footer, reviewList, false);
        footerProgress = footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        endText = footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
        noMoreDivider = footerView.findViewById(R.id.no_more_product_divider);

        noMoreDivider.setVisibility(View.GONE);

        // Without arguments the ids stay null and the retry button gets no listener.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("Product_id"))
                productId = bundle.getString("Product_id");

            if (bundle.containsKey("type"))
                reviewType = bundle.getString("type");
            if (bundle.containsKey("product")) {
                product = bundle.getParcelable("product");
            }

            // Retry hides the error screen, shows it again if still offline, otherwise reloads
            // using the current pageNumber; the fade plays in both cases.
            errorRetryButton.setOnClickListener(v -> {
                errorScreen.setVisibility(View.GONE);

                if (!internetChecker.isConnected()) {
                    errorScreen.setVisibility(View.VISIBLE);
                } else {
                    loadReviews(reviewType);
                }
                v.startAnimation(fadeAnimation);
            });
        }

        reviewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 10 reviews loaded, a last visible position of 7 gives 7 + 3 >= 10,
                // so the next page loads unless one is already loading or the end was reached;
                // offline, every such scroll event shows a toast.
                int count = layoutManager.findLastVisibleItemPosition();
                if (count + 3 >= reviews.size()) {
                    if (internetChecker.isConnected()) {
                        if (!loading && !reachedEnd) {
                            loadReviews(reviewType);
                        }
                    } else
                        showToast(getString(R.string.check_internet));
                }
            }
        });

        // First page on open, then the screen view is reported to analytics.
        loadReviews(reviewType);
        analytics.trackScreen(getString(R.string.reviews), getActivity());
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Empty override, so results delivered to this fragment are not handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Marks loading and shows the footer spinner before the request, which uses the current
     * productId and pageNumber with the given type.
     */
    public void loadReviews(final String type) {
        footerProgress.setVisibility(View.VISIBLE);
        loading = true;

        // Requests 10 reviews per page. Results are delivered on the main thread; the subscription
        // runs on the io scheduler.
        new ReviewsLoader(productId, pageNumber, 10, hostActivity, type).fetchReviews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DataPassingModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataPassingModel dataPassingModel) {
                        handleResponse(dataPassingModel);
                    }

                    public void handleResponse(DataPassingModel jsonObject) {

                        try {
                            // A response after the sheet was removed leaves its views untouched.
                            if (isAdded()) {
                                loading = false;
                                footerProgress.setVisibility(View.GONE);
                                reviewList.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                // The next request uses whatever page the response reports, so
                                // moving forward depends on the loader's value.
                                pageNumber = jsonObject.getPagebumber();
                                reachedEnd = jsonObject.getIs_end();
                                // The end flag comes with an empty page (ReviewsLoader), which
                                // only shows the end text.
                                if (!jsonObject.getIs_end()) {
                                    // The first page takes over the response's list object; later
                                    // pages are appended to the same list.
                                    if (reviews != null && reviews.size() > 0) {
                                        reviews.addAll(jsonObject.getReviewlistModels());
                                    } else
                                        reviews = jsonObject.getReviewlistModels();
                                    // One adapter for the sheet's life, built on the first page;
                                    // after that only a data-changed notice is needed, since it
                                    // shares the reviews list.
                                    if (reviewAdapter == null) {
                                        reviewAdapter = new ReviewAdapter(footerView, hostActivity, reviews, 1, false);
                                        reviewList.setAdapter(reviewAdapter);
                                    } else {
                                        reviewAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // An end response adds no rows and shows the no-more-reviews
                                    // text in the footer.
                                    endText.setVisibility(View.VISIBLE);
                                    endText.setText(getString(R.string.no_more_review));
                                }

                                // The summary is refreshed on every response, including the end
                                // page.
                                updateRatingSummary(jsonObject);
                            }
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clears loading and hides the full-screen progress so a later scroll can
                        // try again; the list is swapped for the error screen only when offline,
                        // while other errors keep the list.
                        if (isAdded()) {
                            loading = false;
                            progressBar.setVisibility(View.GONE);
                            if (!internetChecker.isConnected()) {
                                reviewList.setVisibility(View.GONE);
                                errorScreen.setVisibility(View.VISIBLE);
                                errorDescription.setText(getString(R.string.check_internet));
                            }

                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Only a response with at least one review changes the summary, so an empty end page keeps the
     * previous values. The average goes to the bar through its string form, and only a total of
     * exactly 1 is singular: 1 gives "1 review", 5 gives "5 reviews". Any exception is ignored.
     */
    private void updateRatingSummary(DataPassingModel jsonObject) {
        try {
            if (jsonObject.getReviewlistModels().size() > 0) {
                List<ReviewlistModel> list = new ArrayList<ReviewlistModel>();
                ratingBar.setVisibility(View.VISIBLE);
                list.addAll(jsonObject.getReviewlistModels());
                ratingBar.setRating(Float.parseFloat(String.valueOf(jsonObject.getAvgreview())));
                if (jsonObject.getTotalreview() == 1) {
                    reviewCountText.setText(jsonObject.getTotalreview() + " review");
                } else
                    reviewCountText.setText(jsonObject.getTotalreview() + " reviews");
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds a plain titleless Dialog from dialog_rating; each submit builds a new
     * ReviewWriteModel from the current fields.
     */
    private void showWriteReviewDialog(final String type) {
        final Dialog dialog = new Dialog(hostActivity);
        final TextView submitButton;
        final RatingBar dialogRatingBar;
        final EditText titleInput, emailInput, review, displayNameInput;
        TextInputLayout emailLayout, displayNameLayout;
        final DotProgressBar submitProgress;
        final Utility utility = Utility.getInstance(hostActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rating);
        dialog.setTitle(getString(R.string.writeareview));
        dialog.setCancelable(true);
        dialogRatingBar = dialog.findViewById(R.id.dialog_ratingbar);
        titleInput = dialog.findViewById(R.id.editText_title);
        emailInput = dialog.findViewById(R.id.product_editText_email);
        displayNameInput = dialog.findViewById(R.id.editText_display_name);
        submitProgress = dialog.findViewById(R.id.review_progressBar);
        review = dialog.findViewById(R.id.editText_review);
        emailLayout = dialog.findViewById(R.id.inputLayout_email);
        displayNameLayout = dialog.findViewById(R.id.inputLayout_display_name);
        // Starts with no stars, so the rating check fails until the user picks one.
        dialogRatingBar.setRating(0);
        submitButton = dialog.findViewById(R.id.rating_dialog_button);


        // A logged-in user with a customer record does not type an email or name; they come from
        // the customer on submit.
        if (utility.IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
            emailLayout.setVisibility(View.GONE);
            displayNameLayout.setVisibility(View.GONE);
        }


        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Holds the text of the first check that fails; only that one is shown.
                String message = "";
                boolean isDataValid = true;

                final ReviewWriteModel data = new ReviewWriteModel();
                if (utility.IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                    data.setEmail(SDKUtility.getCustomer().email);
                    // The display name is the first name, a space and the last name.
                    data.setDisplay_name(SDKUtility.getCustomer().firstName + " " + SDKUtility.getCustomer().lastName);
                } else {
                    String emailId = emailInput.getText().toString();
                    String displayName = displayNameInput.getText().toString();
                    //Checking if name is empty or email is invalid
                    if (TextUtils.isEmpty(displayName)) {
                        message = getString(R.string.please_enter_valid_name);
                        isDataValid = false;
                    } else if (TextUtils.isEmpty(displayName) || !analytics.isValidEmail(emailId)) {
                        message = getString(R.string.please_enter_valid_email);
                        isDataValid = false;
                    }
                    data.setEmail(emailInput.getText().toString());
                    data.setDisplay_name(displayNameInput.getText().toString());
                }

                // Rating, title and review text are checked only when identity passed, in that
                // order.
                if (isDataValid) {
                    // A progress of zero means no star was chosen.
                    if (!(dialogRatingBar.getProgress() > 0)) {
                        message = getString(R.string.rate_product);
                        isDataValid = false;
                    } else if (TextUtils.isEmpty(titleInput.getText().toString())) {
                        message = getString(R.string.enter_title);
                        isDataValid = false;
                    } else if (TextUtils.isEmpty(review.getText().toString())) {
                        message = getString(R.string.enter_review);
                        isDataValid = false;
                    }
                }

                if (isDataValid) {
                    // Disabled while the request runs so a second tap cannot submit twice; onError
                    // enables it again.
                    submitButton.setEnabled(false);
                    submitProgress.setVisibility(View.VISIBLE);
                    data.setAppkey("");
                    data.setDomain("");
                    // Needs the "product" argument: the product's id, title, description and URL
                    // fill the request.
                    data.setSku(product.getProduct_id());
                    data.setProduct_title(product.getTitle());
                    data.setProduct_description(product.getDescription());
                    data.setProduct_url(product.getProductURL());
                    // Only the first image's original source is sent, and only when the product
                    // has images.
                    if (product.getImageInfoList() != null && product.getImageInfoList().size() > 0) {
                        data.setProduct_image_url(product.getImageInfoList().get(0).getOriginalSrc());
                    }
                    data.setReview_content(review.getText().toString());
                    data.setReview_title(titleInput.getText().toString());
                    data.setReview_score(dialogRatingBar.getProgress());
                    // Submits on the io scheduler and handles the result on the main thread.
                    new ReviewSubmitter(data, hostActivity, type).submitReview()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(Boolean aBoolean) {
                                    handleSubmitResult(aBoolean);
                                }

                                public void handleSubmitResult(Boolean isSuccess) {
                                    // On success the list is read again from its first page, so
                                    // it holds the new review and each earlier one once.
                                    // Nothing is shown once the sheet has been dismissed.
                                    if (isSuccess && isAdded()) {
                                        pageNumber = 1;
                                        reachedEnd = false;
                                        reviews = new ArrayList<>();
                                        reviewAdapter = null;
                                        endText.setVisibility(View.GONE);
                                        loadReviews(type);
                                        // Non-cancelable confirmation with no callback, using this
                                        // class's own dialog builder.
                                        showMessageDialog(getString(R.string.review_success_message), false, null);
                                        submitProgress.setVisibility(View.GONE);
                                        dialog.dismiss();
                                        // Insertion order is kept for the "Review Added" event
                                        // properties.
                                        LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
                                        properties.put("Type", type);
                                        properties.put("Product Id", product.getProduct_id());
                                        properties.put("Product Title", product.getTitle());
                                        properties.put("Rating", data.getReview_score());
                                        analytics.trackEvent("Review Added", properties);
                                    }
                                }


                                @Override
                                public void onError(Throwable e) {
                                    // The dialog stays open with what was typed, so the review
                                    // can be sent again.
                                    if (isAdded()) {
                                        submitProgress.setVisibility(View.GONE);
                                        submitButton.setEnabled(true);
                                        showToast(getString(R.string.base_url_failure));
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // A normal end of the stream closes the form whatever Boolean
                                    // onNext received.
                                    if (isAdded()) {
                                        dialog.dismiss();
                                        submitProgress.setVisibility(View.GONE);
                                    }
                                }
                            });
                } else {
                    // A failed check only shows its message; the form keeps what was typed.
                    showToast(message);
                }
            }
        });

        dialog.show();
    }

    /**
     * Same as the base version, but builds the dialog with hostActivity.
     */
    protected void showMessageDialog(String message, boolean hasOption, final SuccessCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostActivity);
        alertDialogBuilder.setMessage(Html.fromHtml(message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onSuccess();
                }
                dialog.dismiss();
            }
        });
        // With hasOption, back and outside taps can cancel and a Cancel button is added; otherwise
        // only OK closes the dialog.
        if (hasOption) {
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


}
