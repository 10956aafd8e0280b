package com.prilelix.model;

import b00li.tv.LanguageText;

import org.json.JSONObject;

/**
 * One VIP plan of the price list. Each text is a LanguageText: a {language: text} object or a plain
 * value, so a missing key gives a text that reads "".
 */
public class PlanInfo {
    LanguageText _name;
    LanguageText _price;
    LanguageText _originalPrice;
    LanguageText _discount;

    public PlanInfo(JSONObject plan) {
        this._name = new LanguageText(plan.opt("name"));
        this._price = new LanguageText(plan.opt("price"));
        this._originalPrice = new LanguageText(plan.opt("originalPrice"));
        this._discount = new LanguageText(plan.opt("discount"));
    }

    public LanguageText getName() {
        return this._name;
    }

    public LanguageText getPrice() {
        return this._price;
    }

    public LanguageText getOriginalPrice() {
        return this._originalPrice;
    }

    public LanguageText getDiscount() {
        return this._discount;
    }
}
