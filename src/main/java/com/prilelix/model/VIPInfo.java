package com.prilelix.model;

import b00li.tv.LanguageText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the price link (ProductConfig.getPriceLink) tells: the plans, the promotion poster, and the
 * messages for trial and VIP accounts. The reply is
 * {"plans": [{"name", "price", "originalPrice", "discount"}, ...], "discountPoster": url,
 *  "trialMsg": text, "vipMsg": text}, each text a {language: text} object or a plain value. The VIP
 * message may hold "$expireAt", which the purchase page replaces with the expiry time.
 */
public class VIPInfo {
    List<PlanInfo> _plans = new ArrayList<>();
    String _discountPoster = "";
    LanguageText _trialMsg = new LanguageText();
    LanguageText _vipMsg = new LanguageText();

    /**
     * Replaces everything parsed before. Entries of "plans" that are not objects are skipped.
     */
    public void parse(JSONObject root) {
        this._plans = new ArrayList<>();
        JSONArray plans = root.optJSONArray("plans");
        if (plans != null) {
            for (int i = 0; i < plans.length(); ++i) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan != null) {
                    this._plans.add(new PlanInfo(plan));
                }
            }
        }
        this._discountPoster = root.optString("discountPoster", "");
        this._trialMsg = new LanguageText(root.opt("trialMsg"));
        this._vipMsg = new LanguageText(root.opt("vipMsg"));
    }

    public List<PlanInfo> getPlans() {
        return this._plans;
    }

    public String getDiscountPoster() {
        return this._discountPoster;
    }

    public LanguageText getTrialMsg() {
        return this._trialMsg;
    }

    public LanguageText getVIPMsg() {
        return this._vipMsg;
    }
}
