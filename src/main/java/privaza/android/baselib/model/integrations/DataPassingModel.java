package privaza.android.baselib.model.integrations;

import java.util.ArrayList;

/**
 * One page of a product's reviews: the page's rows, the review count and average score, the next
 * page to ask for, and whether the list has ended.
 */
public class DataPassingModel {

    private int totalreview;
    private double avgreview;
    /**
     * The field name pagebumber is kept because getPagebumber and setPagebumber are named after
     * it.
     */
    private int pagebumber;
    /**
     * Starts empty, so an unfilled page reads as no rows. The setter replaces the list itself and
     * can set it to null.
     */
    private ArrayList<ReviewlistModel> reviewlistModels = new ArrayList<>();
    private boolean is_end;

    public int getTotalreview() {
        return totalreview;
    }

    public void setTotalreview(int totalreview) {
        this.totalreview = totalreview;
    }

    public double getAvgreview() {
        return avgreview;
    }

    public void setAvgreview(double avgreview) {
        this.avgreview = avgreview;
    }

    public int getPagebumber() {
        return pagebumber;
    }

    public void setPagebumber(int pagebumber) {
        this.pagebumber = pagebumber;
    }

    public ArrayList<ReviewlistModel> getReviewlistModels() {
        return reviewlistModels;
    }

    public void setReviewlistModels(ArrayList<ReviewlistModel> reviewlistModels) {
        this.reviewlistModels = reviewlistModels;
    }

    /**
     * The default false means an unfilled page does not mark the end.
     */
    public boolean getIs_end() {
        return is_end;
    }

    public void setIs_end(boolean is_end) {
        this.is_end = is_end;
    }
}
