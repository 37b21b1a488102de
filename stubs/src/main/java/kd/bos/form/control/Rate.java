// Stand-in for the platform class kd.bos.form.control.Rate: a star rating; its score and texts are recorded in the
// view, and the user's rating goes to its listeners (host: FormView.rate).
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.RateListener;

public class Rate extends Control {

    public void setRateScore(Number score) {
        show("rateScore", score);
    }

    public void setRateTexts(List<String> texts) {
        show("rateTexts", texts);
    }

    public void addRateListener(RateListener listener) {
        listen("rate", listener);
    }
}
