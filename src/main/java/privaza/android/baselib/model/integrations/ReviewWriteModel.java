/*
 * Gathers a review's text and score, its author, and the product it is about in plain fields, each
 * set one by one through a setter. The class does no checking, so empty, null or out-of-range
 * values pass through unchanged.
 */
package privaza.android.baselib.model.integrations;

/**
 * A review the user writes, with the product it is about, as it is posted.
 */
public class ReviewWriteModel {

    /**
     * The person writing the review: their email and the name shown with the review.
     */
    private String email;
    private String display_name;
    /**
     * appkey and domain can be set, but this class offers no getter for either.
     */
    private String appkey;
    private String domain;
    /**
     * The product's sku, title, description, page link and image link, each held as a string.
     */
    private String sku;
    private String product_title;
    private String product_description;
    private String product_url;
    private String product_image_url;
    /**
     * The review's own body, title and score; review_score is 0 until it is set.
     */
    private String review_content;
    private String review_title;
    private int review_score;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getProduct_title() {
        return product_title;
    }

    public void setProduct_title(String product_title) {
        this.product_title = product_title;
    }

    public String getProduct_description() {
        return product_description;
    }

    public void setProduct_description(String product_description) {
        this.product_description = product_description;
    }

    public String getProduct_url() {
        return product_url;
    }

    public void setProduct_url(String product_url) {
        this.product_url = product_url;
    }

    public String getProduct_image_url() {
        return product_image_url;
    }

    public void setProduct_image_url(String product_image_url) {
        this.product_image_url = product_image_url;
    }

    public String getReview_content() {
        return review_content;
    }

    public void setReview_content(String review_content) {
        this.review_content = review_content;
    }

    public String getReview_title() {
        return review_title;
    }

    public void setReview_title(String review_title) {
        this.review_title = review_title;
    }

    public int getReview_score() {
        return review_score;
    }

    /**
     * Stores the score as given, with no range enforced.
     */
    public void setReview_score(int review_score) {
        this.review_score = review_score;
    }
}
